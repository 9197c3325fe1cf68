/*
 * Turns questionnaire answers stored per access code into Holland interest codes, subject
 * recommendations, CSV report lines and HTML chart and table fragments. Each participant's
 * activity and occupation answers are merged, tallied per letter into like-ratios, sorted by ratio
 * and cut to at most three letters, while questions coded 'Ac' are scored apart as an academic
 * score. getParticipantResults walks every recorded access code, applies the institution, date and
 * no-response filters, and passes the shared values to a pupil or student factory that adds its
 * own fields. Static helpers then turn those results into percentage distributions, Chart.js radar
 * scripts and CSV lines whose column order must match the header builders.
 */
package uk.ac.ixvania.cs.subject_choice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Application {

    /**
     * Maximum number of letters kept in an interest code; it is also how many leading entries are
     * read from a sorted ratio map, and the length at which a code is split into letter pairs.
     */
    public static final int INTEREST_CODE_LENGTH = 3;
    /**
     * Format of dates passed as request parameters, day-month-year joined by hyphens; it also
     * parses EARLIEST_DATE_STRING and is the format parseDate expects.
     */
    public static final DateTimeFormatter URL_PARAMETER_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Parses the timestamp property stored with a participant's details, a text form with weekday,
     * month name, time, zone and year, not the hyphenated request form.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyy");
    public static final String EARLIEST_DATE_STRING = "01-01-1999";
    /**
     * Date used when a participant has no details or no timestamp, so such participants count as
     * dated on this day; prettyPrintReportingPeriod also treats a start equal to it as no start at
     * all.
     */
    private static final LocalDate EARLIEST_POSSIBLE_TIMESTAMP = LocalDate.parse(EARLIEST_DATE_STRING, URL_PARAMETER_DATE_FORMATTER);
    private static final String ENCODING = StandardCharsets.UTF_8.name();

    /**
     * Prefixes of per-subject properties in a participant's details; the current prefix is looked
     * up first and the legacy one only when the current property is absent.
     */
    private static final String LEGACY_SUBJECTS_PROPERTY_NAME_PREFIX = "grades_";
    private static final String LEGACY_SUBJECT_NOT_TAKEN = "not taken";
    private static final String SUBJECTS_PROPERTY_NAME_PREFIX = "subject_";
    /**
     * Y/N values written into the 'Actual Degree Suggested' column; 'N' is also the default class
     * reported for a pupil without one.
     */
    private static final String ACTUAL_DEGREE_NOT_SUGGESTED = "N";
    private static final String ACTUAL_DEGREE_SUGGESTED = "Y";
    private static final String SUBJECTS_OTHER = "Other";
    /**
     * When the degree property holds DEGREE_NOT_SELECTED, the free-text value stored under
     * DEGREE_OTHER is reported instead.
     */
    private static final String DEGREE_NOT_SELECTED = "not_selected";
    private static final String DEGREE_OTHER = "other_programme";
    private static final String INSTITUTION_NONE = "NONE";
    /**
     * Question code of the academic items; they are kept out of the Holland letter tallies and
     * scored separately by getAcademicCodeRatio.
     */
    private static final String ACADEMIC_CODE = "Ac";
    private static final String PROSPECTS_JOBS_URL = "https://www.prospects.ac.uk/graduate-jobs-results";
    /**
     * The empty string is a stop word because splitting on each comma or space yields an empty
     * token wherever a comma is followed by a space.
     */
    private static final List<String> STOP_WORDS = Arrays.asList("", "and");
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    /**
     * Fixed R, I, A, S, E, C order shared by the six score columns, the splitting of score strings
     * in getScoreDistributions and the chart labels; reordering it would misalign all three.
     */
    private static final String[] INTEREST_CODES = new String[] {"R", "I", "A", "S", "E", "C"};



    /**
     * Strips commas and spaces so a subject name can form a property key, for example 'Art,
     * Design' becomes 'ArtDesign'.
     */
    public static String compactString(final String s) {
        return SPACE_PATTERN.matcher(COMMA_PATTERN.matcher(s).replaceAll("")).replaceAll("");
    }

    /**
     * Results is built from this configuration in the constructor; the configuration field
     * initialiser runs before the constructor body, so it is already set when Results receives it.
     */
    private Results results;
    private Configuration configuration = new Configuration();

    public Application() throws IOException {
        results = new Results(configuration);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Results getResults() {
        return results;
    }

    public List<String> getSchools() {
        return configuration.getSchools();
    }

    public List<String> getUniversities() {
        return configuration.getUniversities();
    }

    public Map<String, String> getJACSDetailedSubjectCodes() {
        return configuration.getJACSDetailedSubjectCodes();
    }

    public Map<String, List<String>> getJACSSubjectAreaCodes() {
        return configuration.getJACSSubjectAreaCodes();
    }

    public Map<String, List<String>> getJACSPrincipalSubjectCodes() {
        return configuration.getJACSPrincipalSubjectCodes();
    }

    /**
     * @return sorted interest code for user (NB code length can be < {@link #INTEREST_CODE_LENGTH} if fewer codes have positive scores)
     */
    public String getSortedInterestCode(final String access_code, int no_response_weighting) {
        // A null ratio map means the responses could not be loaded, and null is passed through.
        // Otherwise the top letters are joined in popularity order and then sorted, so ratios S
        // 0.8, I 0.6, A 0.5 give 'SIA' and then 'AIS'.
        final var popular_codes = getCodeRatios(access_code, no_response_weighting);
        return popular_codes != null ? sortString(concatenateMostPopularCodes(popular_codes)) : null;
    }

    public List<String> getHollandCodeDescriptions(final String interest_code) {
        // One description per letter, in the code's own order; a letter with no configured
        // description adds a null entry, as Map.get returns null for an absent key.
        var descriptions = new ArrayList<String>();
        final var code_descriptions = configuration.getHollandCodeDescriptions();
        for( int i =0 ; i< interest_code.length(); ++i) {
            descriptions.add(code_descriptions.get(interest_code.substring(i, i + 1)));
        }
        return descriptions;
    }

    public Map<String, List<String>> getRecommendationsForInterestCode(final String interest_code) {
        // For a three-letter code such as 'SIA' the pairs are 'SI', 'IA' and 'SA'; they are
        // compared as exact strings, so 'SI' does not match a mapping that lists 'IS'.
        final List<String> two_letter_codes = getOrderedTwoLetterCodes(interest_code);

        // Keyed by subject area code in the order areas are first met while walking the configured
        // mapping; each area lists a principal subject once, even when several of its Holland
        // codes match.
        final Map<String, List<String>> recommended_subjects = new LinkedHashMap<>();
        for (final Map.Entry<String, List<String>> entry : configuration.getJACSPrincipalSubjectToHollandCodesMapping().entrySet()) {
            for (final String code : entry.getValue()) {
                if (two_letter_codes.contains(code)) {
                    final String principal_subject = entry.getKey();
                    final String subject_area_code = getSubjectAreaCode(principal_subject);
                    if (!recommended_subjects.containsKey(subject_area_code)) {
                        recommended_subjects.put(subject_area_code, new ArrayList<>());
                    }
                    final List<String> recommended_principal_subjects = recommended_subjects.get(subject_area_code);
                    if (!recommended_principal_subjects.contains(principal_subject)) {
                        recommended_principal_subjects.add(principal_subject);
                    }
                }
            }
        }
        return recommended_subjects;
    }

    private String getSubjectAreaCode(String principal_subject) {
        // Element 1 of a principal subject's configured details is its subject area code; element
        // 0 is its name, as read in getURLEncodedKeywords.
        return configuration.getJACSPrincipalSubjectCodes().get(principal_subject).get(1);
    }

    public String getGenericCareersLink(final String jacs_principal_subject_code) {
        // Null means the code has no entry among the principal subjects, and plain text is
        // returned instead of a link.
        final String keywords_for_principal_subject = getURLEncodedKeywords(jacs_principal_subject_code);
        if (keywords_for_principal_subject == null) {
            return "no generic careers link found for " + jacs_principal_subject_code;
        }

        // The keywords are already URL-encoded, so spaces arrive as '+' and can be placed in the
        // query string unchanged.
        return "<a href = \"" + PROSPECTS_JOBS_URL + "?keyword=" + keywords_for_principal_subject + "\">Job search on Prospects.ac.uk</a>";
    }

    public List<String> getSubjectLinks(final String institution, final String jacs_code) {
        return getSubjectLinks(institution, jacs_code, configuration);
    }

    public Map<String, List<PupilResult>> getPupilResults(final LocalDate reporting_period_start, final LocalDate reporting_period_end, int max_no_response_percentage, int no_response_weighting) {

        // One entry per configured school, including schools with no matching pupils, which map to
        // an empty list; countSchools relies on this and counts only the non-empty ones.
        final Map<String, List<PupilResult>> results = new HashMap<>();

        final List<String> schools = getSchools();

        for (String school : schools) {
            results.put(school, getPupilResults(school, reporting_period_start, reporting_period_end, max_no_response_percentage, no_response_weighting));
        }
        return results;
    }

    public Map<String, List<StudentResult>> getStudentResults(final LocalDate reporting_period_start, final LocalDate reporting_period_end, int max_no_response_percentage, int no_response_weighting) {

        final Map<String, List<StudentResult>> results = new HashMap<>();

        final List<String> universities = getUniversities();

        for (String university : universities) {
            results.put(university, getStudentResults(university, reporting_period_start, reporting_period_end, max_no_response_percentage, no_response_weighting));
        }
        return results;
    }

    /**
     * Falls back to default_value both when the text is not an integer, null included, and when it
     * lies outside the inclusive range, so parseInt("150", 0, 100, 50) gives 50.
     */
    public static int parseInt(final String int_param, int min, int max, int default_value) {
        try {
            final int i = Integer.parseInt(int_param);
            if (i < min || i > max) {
                return default_value;
            }
            return i;
        } catch (final NumberFormatException e) {
            return default_value;
        }
    }

    /**
     * Sorts characters by code point, which for upper-case letters is alphabetical; map keys for
     * multi-letter codes are kept in this sorted form.
     */
    private static String sortString(final String s) {
        if (s == null) {
            return null;
        }
        final char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return String.valueOf(chars);
    }

    /**
     * @return mapping of codes to ratios in descending order of popularity, or null if the responses cannot be loaded
     */
    private Map<String, Double> getCodeRatios(final String access_code, int no_response_weighting) {
        // An IOException from either response file makes the whole result null, which callers
        // treat as a reason to skip the participant.
        try {
            final Map<Integer, QuestionResponse> responses = loadResponses(access_code);
            return getCodeRatios(responses, no_response_weighting);

        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * On a load failure this reports no blank answers, so the no-response filter does not exclude
     * the participant.
     */
    private double getProportionOfNoResponses(final String access_code) {
        try {
            final Map<Integer, QuestionResponse> responses = loadResponses(access_code);
            return getProportionOfNoResponses(responses);

        } catch (final IOException e) {
            return 0.0;
        }
    }

    /**
     * Academic like-ratio between 0 and 1, or 0.0 when the responses cannot be loaded.
     */
    private double getAcademicScore(final String access_code) {
        try {
            final Map<Integer, QuestionResponse> responses = loadResponses(access_code);
            return getAcademicCodeRatio(responses);

        } catch (final IOException e) {
            return 0.0;
        }
    }

    private Map<Integer, QuestionResponse> loadResponses(String access_code) throws IOException {
        // Answers from both files are keyed by question number and merged; if both files use the
        // same number, the occupation answer replaces the activity one.
        Map<Integer, QuestionResponse> activity_responses = results.loadResponses(access_code, "activities.csv");
        Map<Integer, QuestionResponse> occupation_responses = results.loadResponses(access_code, "occupations.csv");
        return combineResponses(activity_responses, occupation_responses);
    }

    private static int toPercentage(double d) {
        // Rounds to the nearest whole percent, for example 0.666 gives 67 and 0.125 gives 13.
        return Math.round((float) d * 100F);
    }

    private static String getAllTwoLetterCodes(final String three_letter_code) {
        // Codes shorter than INTEREST_CODE_LENGTH are returned whole inside quotes instead of
        // being split into pairs.
        String delimiter = QUOTE;
        if (three_letter_code.length() < INTEREST_CODE_LENGTH) {
            return delimiter + three_letter_code + delimiter;
        }
        // For three letters every ordered pair of the sorted letters is listed: 'SIA' sorts to A,
        // I, S and yields "AI,IA,AS,SA,IS,SI" with the quotes kept, so its commas stay inside one
        // CSV cell.
        final char[] chars = three_letter_code.toCharArray();
        Arrays.sort(chars);

        return delimiter + chars[0] + chars[1] + SEPARATOR + chars[1] + chars[0] + SEPARATOR +
                chars[0] + chars[2] + SEPARATOR + chars[2] + chars[0] + SEPARATOR +
                chars[1] + chars[2] + SEPARATOR + chars[2] + chars[1] +
                delimiter;
    }

    private static List<String> getOrderedTwoLetterCodes(final String three_letter_code) {
        // A shorter code, even a single letter or an empty string, becomes the only entry in the
        // list.
        if (three_letter_code.length() < INTEREST_CODE_LENGTH) {
            return Arrays.asList(three_letter_code);
        }
        // Pairs keep the popularity order of the letters: first with second, second with third,
        // then first with third.
        return Arrays.asList(
                three_letter_code.substring(0, 2),
                three_letter_code.substring(1, 3),
                three_letter_code.substring(0, 1) + three_letter_code.substring(2, 3));
    }

    /**
     * @return string of up to three most popular codes with positive scores, in descending order of popularity
     */
    private static String concatenateMostPopularCodes(final Map<String, Double> code_ratios) {
        // Only the first three entries are examined, so a letter with a zero ratio among them is
        // dropped rather than replaced by a later one, and the result can be shorter than three
        // letters.
        final List<String> codes = new ArrayList<>();
        int count = 0;
        for (final Map.Entry<String, Double> entry : code_ratios.entrySet()) {
            if (entry.getValue() > 0) { // non-participating codes appear last
                codes.add(entry.getKey());
            }
            if (++count == INTEREST_CODE_LENGTH) {
                break;
            }
        }
        // Joins the kept letters in popularity order, for example S, I, A gives 'SIA'.
        return codes.stream().reduce("", String::concat);
    }

    private static List<Double> getAllCodeScores(final Map<String, Double> code_ratios) {
        // Scores follow INTEREST_CODES order rather than popularity, so the six values line up
        // with the R to C header columns; a letter absent from the map adds null.
        List<Double> scores = new ArrayList<>();
        for (String code : INTEREST_CODES) {
            scores.add(code_ratios.get(code));
        }
        return scores;
    }

    private static List<Double> getMostPopularCodeScores(final Map<String, Double> code_ratios) {
        // Unlike concatenateMostPopularCodes, zero ratios are kept, so the list has three values
        // whenever the map holds at least three letters.
        final List<Double> scores = new ArrayList<>();
        int count = 0;
        for (final Map.Entry<String, Double> entry : code_ratios.entrySet()) {
            scores.add(entry.getValue());
            if (++count == INTEREST_CODE_LENGTH) {
                break;
            }
        }
        return scores;
    }

    private static Map<Integer, QuestionResponse> combineResponses(Map<Integer, QuestionResponse> map1, Map<Integer, QuestionResponse> map2) {
        // Entries of map2 overwrite those of map1 that share a question number.
        Map<Integer, QuestionResponse> result = new HashMap<>();
        result.putAll(map1);
        result.putAll(map2);
        return result;
    }

    private Map<String, Double> getCodeRatios(final Map<Integer, QuestionResponse> responses, int no_response_weighting) {
        // Both maps start at 0.0 for every configured Holland letter, so the accumulation step can
        // add to existing values.
        final Map<String, Double> positive_counts = new HashMap<>();
        final Map<String, Double> negative_counts = new HashMap<>();

        initialiseHollandCodeCounts(positive_counts, negative_counts);
        accumulateHollandCodeResponseCounts(responses, positive_counts, negative_counts, no_response_weighting);

        // Ratios are first gathered unordered and only then sorted descending into an
        // insertion-ordered map, which is what callers read the top letters from.
        return mapReverseSortedByValues(getHollandCodePopularityRatios(positive_counts, negative_counts));
    }

    private void initialiseHollandCodeCounts(final Map<String, Double> positive_counts, final Map<String, Double> negative_counts) {
        for (final String code : configuration.getHollandCodeDescriptions().keySet()) {
            positive_counts.put(code, 0.0);
            negative_counts.put(code, 0.0);
        }
    }

    private void accumulateHollandCodeResponseCounts(final Map<Integer, QuestionResponse> responses, final Map<String, Double> positive_counts, final Map<String, Double> negative_counts, int no_response_weighting) {

        for (final Map.Entry<Integer, QuestionResponse> entry : responses.entrySet()) {

            final int question_number = entry.getKey();
            final Question question = configuration.getQuestion(question_number);
            // The question's code decides which letter's tally this answer feeds; academic
            // questions are skipped here.
            final String code = question.getCode();
            if (code.equals(ACADEMIC_CODE)) {
                continue;
            }
            final QuestionResponse response = entry.getValue();

            // LIKE adds one to the letter's positives and DONT_LIKE one to its negatives; with
            // weighting 50 each other answer counts as half a dislike, so 3 likes, 1 dislike and 2
            // blanks give 3 / (3 + 1 + 1.0) = 0.6.
            switch (response) {

                case LIKE:
                    positive_counts.put(code, positive_counts.get(code) + 1.0);
                    break;

                case DONT_LIKE:
                    negative_counts.put(code, negative_counts.get(code) + 1.0);
                    break;

                default:
                    // any other response is counted as a weighted fraction of a full negative
                    negative_counts.put(code, negative_counts.get(code) + (no_response_weighting / 100.0));
                    break;

            }
        }

    }

    private Map<String, Double> getHollandCodePopularityRatios(final Map<String, Double> positive_counts, final Map<String, Double> negative_counts) {
        final Map<String, Double> ratios = new HashMap<>();

        // Each letter's ratio is positives over positives plus negatives, or 0.0 when it got no
        // counted answers.
        for (final String Holland_code : configuration.getHollandCodeDescriptions().keySet()) {
            final double positive = positive_counts.get(Holland_code);
            final double negative = negative_counts.get(Holland_code);
            ratios.put(Holland_code, getRatioToTotal(positive, negative));
        }
        return ratios;
    }

    private Double getAcademicCodeRatio(final Map<Integer, QuestionResponse> responses) {
        int positive_count = 0;
        int negative_count = 0;
        // Only answers to Ac questions count, and blanks are ignored here rather than weighted, so
        // 2 likes, 2 dislikes and any number of blanks give 0.5.
        for (final Map.Entry<Integer, QuestionResponse> entry : responses.entrySet()) {

            final int question_number = entry.getKey();
            final Question question = configuration.getQuestion(question_number);
            final String code = question.getCode();
            if (code.equals(ACADEMIC_CODE)) {
                final QuestionResponse response = entry.getValue();
                if (response.equals(QuestionResponse.LIKE)) {
                    positive_count++;
                }
                if (response.equals(QuestionResponse.DONT_LIKE)) {
                    negative_count++;
                }
            }
        }
        return getRatioToTotal(positive_count, negative_count);
    }

    private static Double getProportionOfNoResponses(final Map<Integer, QuestionResponse> responses) {
        int response_count = 0;
        int no_response_count = 0;
        // Every answer that is neither LIKE nor DONT_LIKE counts as no response, across both files
        // and including Ac questions; 2 such answers out of 10 give 0.2.
        for (final Map.Entry<Integer, QuestionResponse> entry : responses.entrySet()) {

            final QuestionResponse response = entry.getValue();
            if (response == QuestionResponse.LIKE || response == QuestionResponse.DONT_LIKE) {
                response_count++;
            } else {
                no_response_count++;
            }
        }
        return getRatioToTotal(no_response_count, response_count);
    }

    private List<String> getRecordedAccessCodes() {
        return results.getRecordedAccessCodes();
    }

    private String getInstitution(final String access_code) {
        // Access codes the configuration cannot place belong to the NONE institution, so they
        // match only a request for that name.
        final String institution = configuration.getInstitution(access_code);
        return institution != null ? institution : INSTITUTION_NONE;
    }

    private Properties loadUserDetails(final String access_code) {
        return results.loadUserDetails(access_code);
    }

    private String getGender(final String access_code) {
        // Missing details or a missing gender property give null, which the gender counters treat
        // as unknown.
        final Properties properties = loadUserDetails(access_code);
        return properties != null ? properties.getProperty("gender") : null;
    }

    private String getComments(final String access_code) {
        return results.loadUserComments(access_code);
    }

    private String getDegree(final String access_code) {
        final Properties properties = loadUserDetails(access_code);
        if (properties == null) {
            return null;
        }
        final String degree = properties.getProperty("degree");

        // An unset degree selector means the participant typed a programme, so the free-text
        // property is reported; any other value is returned as chosen.
        return !degree.equals(DEGREE_NOT_SELECTED) ? degree : properties.getProperty(DEGREE_OTHER);
    }

    private String getPupilClass(final String access_code) {
        final Properties properties = loadUserDetails(access_code);
        if (properties == null) {
            return null;
        }
        // A pupil without a class property is reported as 'N'.
        return properties.getProperty("class", ACTUAL_DEGREE_NOT_SUGGESTED);
    }

    private String getSchoolSubjects(final String access_code) {
        final Properties properties = loadUserDetails(access_code);
        if (properties == null) {
            return null;
        }
        final StringBuilder school_subjects = new StringBuilder();
        // Subjects come from the participant's own institution and match the subject columns
        // getPupilResultsHeader lists for a school; each gives 1 when a value is recorded that is
        // not the legacy 'not taken' marker, otherwise 0.
        for (final String subject : configuration.getSchoolSubjects(getInstitution(access_code))) {
            final String subject_taken = getSchoolSubjectTaken(compactString(subject), properties);
            school_subjects.append(subject_taken != null && !subject_taken.equals(LEGACY_SUBJECT_NOT_TAKEN) ? "1" : "0");
            school_subjects.append(Application.SEPARATOR);
        }
        // The free-text 'Other' answer is quoted with inner quotes doubled so commas in it stay in
        // one cell; the last flag is 1 when a subject_n property exists.
        school_subjects.append(escapeQuotesForCSV(getSchoolSubjectTaken(SUBJECTS_OTHER, properties)));
        school_subjects.append(Application.SEPARATOR);
        school_subjects.append(properties.getProperty("subject_n") == null ? "0" : "1");
        return school_subjects.toString();
    }

    private static String getSchoolSubjectTaken(final String subject, final Properties properties) {
        // Looks up subject_ plus the compacted name, falling back to grades_ with the same name
        // for older records.
        final String subject_taken = properties.getProperty(SUBJECTS_PROPERTY_NAME_PREFIX + subject);
        final String key = LEGACY_SUBJECTS_PROPERTY_NAME_PREFIX + subject; // for legacy properties
        final String property = properties.getProperty(key);
        return subject_taken != null ? subject_taken : property;
    }

    private String getRecommendationsForParticipant(final String access_code) throws IOException {
        // An IOException here propagates through the factory to getParticipantResults, which then
        // leaves this participant out.
        List<String> recommended_principal_subjects = results.loadRecommendations(access_code);

        final Properties properties = loadUserDetails(access_code);
        if (properties == null) {
            return null;
        }

        // Recommended principal subjects are mapped to their subject areas through element 1 of
        // their configured details; the set keeps each area once.
        final Set<String> recommended_subject_areas = new HashSet<>();
        for (final String JACS_principal_subject_code : recommended_principal_subjects) {
            recommended_subject_areas.add(configuration.getJACSPrincipalSubjectCodes().get(JACS_principal_subject_code).get(1));
        }
        final StringBuilder result = new StringBuilder();

        // One flag per subject area, then one per principal subject, both in the configuration's
        // key order as in appendSubjectHeaders; only the first flag lacks a leading comma.
        for (final String JACS_subject_area_code : configuration.getJACSSubjectAreaCodes().keySet()) {
            if (result.length() > 0) {
                result.append(Application.SEPARATOR);
            }
            result.append(recommended_subject_areas.contains(JACS_subject_area_code) ? "1" : "0");
        }
        for (String JACS_principal_subject_code : configuration.getJACSPrincipalSubjectCodes().keySet()) {
            result.append(Application.SEPARATOR);
            result.append(recommended_principal_subjects.contains(JACS_principal_subject_code) ? "1" : "0");
        }
        return result.toString();
    }

    private LocalDate getTimestamp(final String access_code) {
        final Properties properties = loadUserDetails(access_code);
        if (properties == null) {
            return EARLIEST_POSSIBLE_TIMESTAMP;
        }
        final String timestamp_string = properties.getProperty("timestamp");
        // A missing timestamp gives EARLIEST_POSSIBLE_TIMESTAMP, so the participant falls inside
        // any period that starts on that date.
        return timestamp_string == null ? EARLIEST_POSSIBLE_TIMESTAMP : LocalDate.parse(timestamp_string, DATE_TIME_FORMATTER);
    }

    private static double getRatioToTotal(final double main, final double alternative) {
        // Share of main in the total, for example (3, 1) gives 0.75; when both are zero the result
        // is 0.0 instead of NaN.
        final double total = main + alternative;
        return total > 0 ? main / total : 0.0;
    }

    /**
     * Sorts a map's entries in descending order of values
     *
     * @return map with entries in descending order of values
     */
    private static Map<String, Double> mapReverseSortedByValues(Map<String, Double> ratios) {
        // Ties keep the source map's iteration order, which for the HashMap built in
        // getHollandCodePopularityRatios is unspecified; the merge function never runs because
        // keys are already unique.
        return ratios
                .entrySet()
                .stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (e1, e2) -> e1,
                                LinkedHashMap::new
                        )
                );
    }

    private static boolean stopWord(final String word) {
        return STOP_WORDS.contains(word);
    }

    private String getURLEncodedKeywords(final String jacs_code) {
        try {
            final List<String> principal_subject_code_details = configuration.getJACSPrincipalSubjectCodes().get(jacs_code);
            if (principal_subject_code_details == null) {
                return null; // no link found for code
            }
            // Element 0 of the details is the principal subject name; it is cleaned of commas and
            // stop words and form-encoded, so 'Art and Design' becomes 'Art+Design'.
            final String principal_subject = principal_subject_code_details.get(0);
            return URLEncoder.encode(clean(principal_subject), ENCODING);

        } catch (final UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private static String clean(final String principal_subject) {
        final StringBuilder builder = new StringBuilder();
        // Splitting on each comma or space alone yields an empty token inside ', ', which the
        // stop-word check drops; 'Maths, Stats' gives 'Maths Stats'.
        for (final String word : principal_subject.split("[, ]")) {
            if (!stopWord(word)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(word);
            }
        }
        return builder.toString();
    }

    private static List<String> getSubjectLinks(final String institution, final String jacs_code, final Configuration configuration) {
        // Returns the links configured for the code, or a new empty list when the institution
        // lists none for it.
        final Map<String, List<String>> links_for_institution = configuration.getSubjectLinks().get(institution);
        return links_for_institution.containsKey(jacs_code) ? links_for_institution.get(jacs_code) : new ArrayList<>();
    }

    /**
     * Plain mean of the given scores; callers pass the top three ratios, so 0.8, 0.6 and 0.5 give
     * about 0.633, reported as 63 percent.
     */
    private static double getAverageCodeScore(final List<Double> scores) {
        double total = 0;
        for (final double score : scores) {
            total += score;
        }
        return total / scores.size();
    }

    private String actualDegreeSuggested(final String access_code) {
        // Y when any principal subject behind the participant's degree is among the stored
        // recommendations; N when none is or the recommendations cannot be loaded.
        final String actual_degree = getDegree(access_code);
        final List<String> recommendations;
        try {
            recommendations = results.loadRecommendations(access_code);
        } catch (final IOException e) {
            return ACTUAL_DEGREE_NOT_SUGGESTED;
        }

        // The degree title is looked up among the degrees configured for the participant's
        // institution, and each detailed subject code is cut to its first two characters.
        final List<String> matching_subjects = getPrincipalSubjectCodesForDegree(access_code, actual_degree);
        for (final String matching_subject : matching_subjects) {
            if (recommendations.contains(matching_subject)) {
                return ACTUAL_DEGREE_SUGGESTED;
            }
        }
        return ACTUAL_DEGREE_NOT_SUGGESTED;
    }

    // ----------------------------------------------------------- Code distributions for charts ----------------------------------------------------------------------------

    static int diagram_counter = 0;
    /**
     * Width and height in pixels of every radar chart canvas.
     */
    public static final int RADAR_DIAGRAM_SIZE = 300;

    public static String getCodeDistributions(final List<PupilResult> results, final String title) {
        // One radar chart of first-letter percentages, with its axis up to 50, followed by tables
        // for one, two and three letters; the three-letter table appears once in the alternative
        // order and once in sorted order.
        final int number_of_significant_letters = 1;
        final Map<String, Integer> map = getCodeDistributionMap(results, number_of_significant_letters);

        final var data = new ArrayList<Map<String, Integer>>();
        data.add(map);
        final var diagram = generateDiagram(data, title, "blue", "rgba(150,150,255,0.4)", RADAR_DIAGRAM_SIZE, 50);

        final var one_letter_codes = getCodeDistribution(results, 1, false);
        final var two_letter_codes = getCodeDistribution(results, 2, false);
        final var three_letter_codes = getCodeDistribution(results, 3, false);
        final var overridden_three_letter_codes = getCodeDistribution(results, 3, true);

        return "<p>" + diagram + one_letter_codes + "</p><p>" + two_letter_codes + "</p><p>" + overridden_three_letter_codes + "</p><p>" + three_letter_codes + "</p>";
    }

    public static String getScoreDistributions(final List<PupilResult> results, final String title) {
        // The list holds averages, upper band and lower band in that order, and the axis runs to
        // 100 because these are percentage scores.
        final List<Map<String, Integer>> data = getScoreDistributions(results);
        final var diagram = generateDiagram(data, title, "green", "rgba(150,255,150,0.4)", Application.RADAR_DIAGRAM_SIZE, 100);
        return "<p>" + diagram + "</p>";
    }

    public static String getCodeDistributionsForVariousThresholds(final List<PupilResult> results) {
        final int number_of_significant_letters = 1;
        final List<String> codes_in_order = getCodesInOrder(number_of_significant_letters);

        final StringBuilder header = new StringBuilder();
        header.append("threshold");
        for (final String code : codes_in_order) {
            header.append(Application.SEPARATOR);
            header.append(code);
        }

        final StringBuilder values = new StringBuilder();
        int min_academic_score;
        // Thresholds run 0, 11, 21, up to 91, matching the lower bounds of the bands in
        // getAcademicScoreDistribution; each row gives first-letter percentages among results
        // whose academic score reaches the threshold.
        for (int i = 0; i < 100; i += 10) {
            min_academic_score = i == 0 ? 0 : (i + 1);
            final Map<String, Integer> distribution = getCodeDistributionMap(results, number_of_significant_letters, min_academic_score);
            values.append(min_academic_score);

            for (final String code : codes_in_order) {
                values.append(Application.SEPARATOR);
                values.append(distribution.get(code));
            }

            values.append("<br/>");
        }

        return header.append("<br/>").append(values).toString();
    }

    private static StringBuilder getCodeDistribution(final List<PupilResult> results, final int number_of_significant_letters, final boolean override_codes) {
        // Codes come either from getCodesInOrder or from the alternative display order; values are
        // read through sortString because the distribution map is keyed by sorted letters, so
        // 'RIA' reads the entry 'AIR'.
        final List<String> codes_in_order = override_codes ? getOverriddenCodes() : getCodesInOrder(number_of_significant_letters);

        final Map<String, Integer> distribution = getCodeDistributionMap(results, number_of_significant_letters);

        final StringBuilder header = new StringBuilder();

        for (final String code : codes_in_order) {
            if (header.length() > 0) {
                header.append(Application.SEPARATOR);
            }
            header.append(code);
        }

        final StringBuilder values = new StringBuilder();
        for (final String code : codes_in_order) {
            if (values.length() > 0) {
                values.append(Application.SEPARATOR);
            }
            values.append(distribution.get(sortString(code)));
        }

        // Header row and value row are split by an HTML line break, forming a two-row
        // comma-separated block.
        return header.append("<br/>").append(values);
    }

    /**
     * Alternative display order for the three-letter codes.
     */
    private static List<String> getOverriddenCodes() {
        return Arrays.asList("RIA", "RIS", "RIE", "RIC", "IAS", "IAE", "IAC", "ASE", "ASC", "SEC",
                             "RAS", "RAE", "RAC", "RSE", "RSC", "REC",
                             "ISE", "ISC", "IEC",
                             "AEC");
    }

    // this is only used for sets of codes of length one, two or three
    private static List<String> getCodesInOrder(final int number_of_significant_letters) {
        // Single letters keep the R, I, A, S, E, C order; longer codes are sorted alphabetically
        // afterwards.
        if (number_of_significant_letters == 1) {
            return RIASEC_LETTERS;
        }

        final List<String> result = new ArrayList<>();
        for (int i = 0; i < RIASEC_LETTERS.size(); i++) {
            for (int j = i + 1; j < RIASEC_LETTERS.size(); j++) {
                // For two letters the limit j + 2 runs the k loop exactly once, so each pair i < j
                // appears once, 15 pairs in all; for three letters k covers every later letter,
                // giving 20 triples.
                int limit = number_of_significant_letters == 3 ? RIASEC_LETTERS.size() : j + 2;
                for (int k = j + 1; k < limit; k++) {
                    final List<String> letters = new ArrayList<>();
                    letters.add(RIASEC_LETTERS.get(i));
                    letters.add(RIASEC_LETTERS.get(j));
                    if (number_of_significant_letters == 3) // obtain two-letter code case by ignoring k
                        letters.add(RIASEC_LETTERS.get(k));
                    // Letters within a code are sorted so 'RI' is stored as 'IR', the same form
                    // getCodeDistributionMap builds from a participant's code.
                    letters.sort(String::compareTo);
                    result.add(String.join("", letters));
                }
            }
        }
        result.sort(String::compareTo);
        return result;
    }

    /**
     * Generates a radar chart canvas and script, with a link for downloading the chart image.
     */
    private static StringBuilder generateDiagram(final List<Map<String, Integer>> data, final String title, final String border_colour, final String background_colour, final int size, final int radius) {
        // The static counter gives each chart on a page its own canvas, anchor and variable names,
        // such as myChart3 and myAnc3; it is never reset, so numbers keep rising across calls.
        diagram_counter++;
        final StringBuilder result = new StringBuilder();

        // The Chart.js script is built as text; when the animation completes, done() turns the
        // chart into a base64 image and sets it as the download anchor's href.
        result.append("<p><canvas id=\"myChart").append(diagram_counter).append("\" width=\"" + size + "px\" height=\"" + size + "px\"></canvas>")
                .append("<a id=\"myAnc").append(diagram_counter).append("\" />download</a></p>")
                .append("<script>")
                .append("    var ctx").append(diagram_counter).append(" = document.getElementById(\"myChart").append(diagram_counter).append("\");")
                .append("    var myChart").append(diagram_counter).append(" = new Chart(ctx").append(diagram_counter).append(", {")
                .append("        type: 'radar',")
                .append("        data: {")
                .append("            labels: ['R', 'I', 'A', 'S', 'E', 'C'],")
                .append(getDatasets(data, border_colour, background_colour))
                .append("        ,")
                .append("        },")
                .append("        options: {")
                .append("            responsive: false,")
                .append("            title: {")
                .append("                text: '").append(title).append("',")
                .append("                fontSize: 16,")
                .append("                display: true")
                .append("            },")
                .append("            legend: {")
                .append("                display: false")
                .append("            },")
                .append("            scale: {")
                .append("                ticks: {")
                .append("                    min: 0,")
                .append("max: ").append(radius).append(",")
                .append("                    stepSize: 25")
                .append("                },")
                .append("                pointLabels:{")
                .append("                    fontSize: 16,")
                .append("                    fontColor: 'black'")
                .append("                }")
                .append("            },")
                .append("            animation: {")
                .append("                onComplete: done")
                .append("            }")
                .append("        }")
                .append("    });")
                .append("    function done() {")
                .append("        var url").append(diagram_counter).append(" = myChart").append(diagram_counter).append(".toBase64Image();")
                .append("        document.getElementById(\"myAnc").append(diagram_counter).append("\").href=url").append(diagram_counter).append(";")
                .append("    }")
                .append("</script>");
        return result;
    }

    private static StringBuilder getDatasets(final List<Map<String, Integer>> data, final String border_colour, final String background_colour) {
        final StringBuilder result = new StringBuilder();
        result.append("datasets: [");
        // The first map is the main series, drawn solid and thicker; with three maps, the second
        // and third are drawn dashed as outer and inner bands around it.
        final StringBuilder main_data = getData(data.get(0), border_colour, 3, "[]", background_colour, false);

        if (data.size() > 1) {
            final StringBuilder outer_data = getData(data.get(1), border_colour, 1, "[2, 2]", background_colour, true);
            final StringBuilder inner_data = getData(data.get(2), border_colour, 1, "[2, 2]", background_colour, true);
            // Datasets are ordered outer, main, inner, so the inner band is dataset index 2, the
            // index named by getData's fill setting.
            result.append(outer_data);
            result.append(",");
            result.append(main_data);
            result.append(",");
            result.append(inner_data);
        } else {
            result.append(main_data);
        }

        result.append("]");
        return result;
    }

    private static StringBuilder getData(final Map<String, Integer> data, final String border_colour, final int border_width, final String border_dash, final String background_colour, final boolean outer) {
        final StringBuilder result = new StringBuilder();
        result.append("    {")
                .append("        data: [").append(data.get("R")).append(",").append(data.get("I")).append(",").append(data.get("A")).append(",").append(data.get("S")).append(",").append(data.get("E")).append(",").append(data.get("C"))
                .append("        ],")
                .append("        borderColor: \"").append(border_colour).append("\",")
                .append("        borderWidth:  ").append(border_width).append(",")
                .append("        borderDash:  ").append(border_dash).append(",")
                .append("        backgroundColor:  \"").append(background_colour).append("\"");
        // In Chart.js a numeric fill names the dataset to fill towards; index 2 is the inner band
        // in getDatasets' order, so the area between the bands is shaded.
        if (outer) {
            result.append(",fill:2");
        }
        result.append("    }");
        return result;
    }

    private static Map<String, Integer> getCodeDistributionMap(final List<PupilResult> results, final int number_of_significant_letters, final int min_academic_score) {
        // percentages of results whose leading codes of the given length (1, 2 or 3 letters) match each sorted code
        final List<String> codes_in_order = getCodesInOrder(number_of_significant_letters);
        final Map<String, Integer> counts = new HashMap<>();
        for (final String code : codes_in_order) {
            counts.put(code, 0);
        }
        int number_of_results_counted = 0;

        for (final PupilResult result : results) {
            // Results below the academic threshold or with codes shorter than the requested length
            // are skipped and left out of the denominator.
            if (result.getAcademicScore() >= min_academic_score && result.getInterestCode().length() >= number_of_significant_letters) {
                final String most_popular_code = result.getInterestCode().substring(0, number_of_significant_letters);
                // The leading letters are sorted, so 'SI' and 'IS' both count under 'IS'.
                final String sorted = Stream.of(most_popular_code.split("")).sorted().collect(Collectors.joining());
                counts.put(sorted, counts.get(sorted) + 1);
                number_of_results_counted++;
            }
        }
        final Map<String, Integer> result = new HashMap<>();
        for (final String code : codes_in_order) {
            result.put(code, (int) Math.round(((double) counts.get(code) / number_of_results_counted * 100.0)));
        }
        return result;
    }

    private static Map<String, Integer> getCodeDistributionMap(final List<PupilResult> results, final int number_of_significant_letters) {
        return getCodeDistributionMap(results, number_of_significant_letters, 0);
    }

    private static List<Map<String, Integer>> getScoreDistributions(final List<PupilResult> results) {
        // Each score string holds six comma-separated percentages in R, I, A, S, E, C order, so
        // index i maps to the i-th letter here.
        final List<String> codes_in_order = getCodesInOrder(1);

        final Map<String, Integer> sums = new HashMap<>();
        for (final String code : codes_in_order) {
            sums.put(code, 0);
        }
        int number_of_results_counted = 0;

        final Map<String, Integer> sums_of_squares = new HashMap<>();
        for (final String code : codes_in_order) {
            sums_of_squares.put(code, 0);
        }

        final Map<String, Double> standard_deviations = new HashMap<>();
        for (final String code : codes_in_order) {
            standard_deviations.put(code, 0D);
        }

        for (final PupilResult result : results) {
            final String[] scores = result.getAllScoresString().split(Application.SEPARATOR);
            number_of_results_counted++;
            for (int i = 0; i < scores.length; ++i) {
                int score = Integer.parseInt(scores[i]);
                final String code = codes_in_order.get(i);
                sums.put(code, sums.get(code) + score);
                sums_of_squares.put(code, sums_of_squares.get(code) + score * score);

                // use usual simplification for sums of standard deviation Var = SumOfSquares/N - AverageSquared
                final int sum = sums.get(code);
                final int sum_of_squares = sums_of_squares.get(code);
                //Standard Deviation = sqrt(n*sum(y*y)-sum(y)*sum(y))/n
                final double standard_deviation = Math.sqrt((double) number_of_results_counted * sum_of_squares - (double) sum * sum) / number_of_results_counted;
                standard_deviations.put(code, standard_deviation);
            }
        }

        final Map<String, Integer> averages = new HashMap<>();
        for (final String code : codes_in_order) {
            // Averages use integer division, so the mean is truncated, for example 101 / 2 gives
            // 50.
            averages.put(code, number_of_results_counted > 0 ? sums.get(code) / number_of_results_counted : 0);
        }

        final Map<String, Integer> lower = new HashMap<>();
        for (final String code : codes_in_order) {
            // The lower band is the average minus one deviation, truncated and floored at 0; the
            // upper band is the average plus one, truncated, with no ceiling. Average 50 and
            // deviation 10 give 40 and 60.
            lower.put(code, Math.max(0, (int) (averages.get(code) - standard_deviations.get(code))));
        }

        final Map<String, Integer> upper = new HashMap<>();
        for (final String code : codes_in_order) {
            upper.put(code, (int) (averages.get(code) + standard_deviations.get(code)));
        }

        return Arrays.asList(averages, upper, lower);
    }

    public static String getAcademicScoreDistribution(final List<PupilResult> results) {
        final Map<Integer, Integer> academic_score_counts = new HashMap<>();

        for (int i = 0; i < 10; ++i) {
            academic_score_counts.put(i, 0);
        }

        for( PupilResult result : results) {
            final int score = result.getAcademicScore();
            // Scores 0 to 10 fall in band 0, 11 to 20 in band 1 and so on; 100 gives 99 / 10 = 9,
            // the last band, and 25 gives band 2, shown as '21-30'.
            int band = score == 0 ? 0 : (score - 1)/10 ;
            academic_score_counts.put(band, academic_score_counts.get(band) + 1);
        }

        final StringBuilder builder = new StringBuilder();

        // 0-10, 11-20, 21-30 ...
        for (int i = 0; i < 10; ++i) {
            final int lower = i == 0 ? 0 :  i* 10 + 1;
            final int upper = (i+1) * 10;
            // Each band's count is shown as a share of all results, rounded to a whole percent.
            double proportion = ((double) academic_score_counts.get(i)) / results.size();
            builder.append(lower). append("-"). append(upper);
            builder.append("%: ").append(toPercentage(proportion)).append("%");
            builder.append("<br/>");
        }
        return builder.toString();
    }

    // ---------------------------------------- Aggregation of results --------------------------------------------------------------

    public static List<PupilResult> combine(Map<String, List<PupilResult>> result_map) {
        // Flattens the per-school lists into one list, in the map's value order.
        final List<PupilResult> results = new ArrayList<>();
        for (List<PupilResult> school_results : result_map.values()) {
            results.addAll(school_results);
        }
        return results;
    }

    public static int countSchools(Map<String, List<PupilResult>> result_map) {
        int count = 0;
        for (List<PupilResult> school_results : result_map.values()) {
            // Schools with no results are still in the map, so only non-empty lists are counted.
            if (school_results.size() > 0) {
                count++;
            }
        }
        return count;
    }

    public static int countFemale(Map<String, List<PupilResult>> result_map) {
        return countFemale(combine(result_map));
    }

    public static int countFemale(List<PupilResult> results) {
        int count = 0;
        for (PupilResult result : results) {
            if ("F".equals(result.getGender())) {
                count++;
            }
        }
        return count;
    }

    public static int countMale(Map<String, List<PupilResult>> result_map) {
        return countMale(combine(result_map));
    }

    public static int countMale(List<PupilResult> results) {
        int count = 0;
        for (PupilResult result : results) {
            if ("M".equals(result.getGender())) {
                count++;
            }
        }
        return count;
    }

    public static int countUnknownGender(Map<String, List<PupilResult>> result_map) {
        return countUnknownGender(combine(result_map));
    }

    public static int countUnknownGender(List<PupilResult> results) {
        int count = 0;
        for (PupilResult result : results) {
            // Anything other than exactly F or M, null included, counts as unknown.
            if (!"F".equals(result.getGender()) && !"M".equals(result.getGender())) {
                count++;
            }
        }
        return count;
    }

    public static List<PupilResult> filterByGender(final List<PupilResult> results, final String gender) {
        // Results with a null gender never match; the gender argument itself must not be null.
        return results.stream().filter(r -> gender.equals(r.getGender())).collect(Collectors.toList());
    }

    public static List<PupilResult> filterByAcademicScore(final List<PupilResult> results, int min_academic_score, int max_academic_score) {
        // Both bounds are inclusive.
        return results.stream().filter(r -> r.getAcademicScore() >= min_academic_score && r.getAcademicScore() <= max_academic_score).collect(Collectors.toList());
    }

    private List<String> getPrincipalSubjectCodesForDegree(final String access_code, final String degree_title) {
        final List<String> principal_subject_codes = new ArrayList<>();
        final Map<String, List<String>> degrees = configuration.getDegrees(getInstitution(access_code));
        // A degree title not configured for the institution yields an empty list, so the degree is
        // reported as not suggested.
        final List<String> detailed_subject_codes = degrees.get(degree_title);
        if (detailed_subject_codes != null) {
            for (final String detailed_subject_code : detailed_subject_codes) {
                final String principal_subject_code = JACSDetailedSubjectToPrincipalSubjectCode(detailed_subject_code);
                principal_subject_codes.add(principal_subject_code);
            }
        }
        return principal_subject_codes;
    }

    public static LocalDate parseDate(final String date_param, final String default_date_string) {
        try {
            // A null parameter uses the default directly, and one that does not fit dd-MM-yyyy
            // also falls back to it, so the default must itself parse.
            return LocalDate.parse(date_param != null ? date_param : default_date_string, URL_PARAMETER_DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            return LocalDate.parse(default_date_string, URL_PARAMETER_DATE_FORMATTER);
        }
    }

    private boolean inReportingPeriod(String access_code, LocalDate reporting_period_start, LocalDate reporting_period_end) {
        LocalDate timestamp = getTimestamp(access_code);
        // Both ends of the period are inclusive.
        return !timestamp.isBefore(reporting_period_start) && !timestamp.isAfter(reporting_period_end);
    }

    public static final DateTimeFormatter WEB_DISPLAY_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd MMMM yyyy");

    public static String prettyPrintReportingPeriod(final LocalDate reporting_period_start, final LocalDate reporting_period_end) {
        // A start equal to the earliest timestamp means no start was chosen: an end already past
        // gives 'up to' the end, otherwise 'at any time'. With a real start, an end still ahead
        // gives 'after' the start, otherwise 'between' both.
        if (reporting_period_start.isEqual(EARLIEST_POSSIBLE_TIMESTAMP)) {
            if (LocalDate.now().isAfter(reporting_period_end)) {
                return "up to " + reporting_period_end.format(WEB_DISPLAY_DATE_FORMATTER);
            } else {
                return "at any time";
            }
        } else {
            if (LocalDate.now().isBefore(reporting_period_end)) {
                return "after " + reporting_period_start.format(WEB_DISPLAY_DATE_FORMATTER);
            } else {
                return "between " + reporting_period_start.format(WEB_DISPLAY_DATE_FORMATTER) + " and " + reporting_period_end.format(WEB_DISPLAY_DATE_FORMATTER);
            }
        }
    }

    private boolean acceptableNoResponsePercentage(final String access_code, int max_no_response_percentage) {
        // The limit is inclusive: a participant with 20 percent blanks passes when the maximum is
        // 20.
        return toPercentage(getProportionOfNoResponses(access_code)) <= max_no_response_percentage;
    }

    private List<PupilResult> getPupilResults(final String institution, final LocalDate reporting_period_start, final LocalDate reporting_period_end, int max_no_response_percentage, int no_response_weighting) {

        // Both wrappers run the shared loop with their own factory and cast each result back to
        // the concrete type that factory builds.
        return getParticipantResults(institution, reporting_period_start, reporting_period_end, max_no_response_percentage, no_response_weighting, new PupilResultFactory())
                .stream().map(r -> (PupilResult) r).collect(Collectors.toList());
    }

    private List<StudentResult> getStudentResults(final String institution, final LocalDate reporting_period_start, final LocalDate reporting_period_end, int max_no_response_percentage, int no_response_weighting) {

        return getParticipantResults(institution, reporting_period_start, reporting_period_end, max_no_response_percentage, no_response_weighting, new StudentResultFactory())
                .stream().map(r -> (StudentResult) r).collect(Collectors.toList());
    }

    private List<ParticipantResult> getParticipantResults(final String institution, final LocalDate reporting_period_start, final LocalDate reporting_period_end, int max_no_response_percentage, int no_response_weighting, ParticipantResultFactory factory) {

        // The date filter is listed before the no-response filter, and combineFilters stops at the
        // first rejection.
        return getParticipantResults(institution, no_response_weighting, factory, makeDateFilter(reporting_period_start, reporting_period_end), makeNoResponseFilter(max_no_response_percentage));
    }

    private List<ParticipantResult> getParticipantResults(String institution, int no_response_weighting, ParticipantResultFactory factory, ParticipantResultFilter... filters) {

        final List<ParticipantResult> results = new ArrayList<>();

        for (final String access_code : getRecordedAccessCodes()) {

            try {

                // Transient codes and other institutions are ruled out before the filters, which
                // load details and responses.
                if (!getConfiguration().isTransientCode(access_code) && getInstitution(access_code).equals(institution) && combineFilters(access_code, filters)) {

                    // Values built here are common to pupils and students; the interest code keeps
                    // popularity order, unlike getSortedInterestCode, and the two-letter
                    // permutations are derived from it.
                    final Map<String, Double> code_ratios = getCodeRatios(access_code, no_response_weighting);
                    if (code_ratios == null) {
                        continue;
                    }
                    final String gender = getGender(access_code);
                    final String interest_code = concatenateMostPopularCodes(code_ratios);
                    final List<Double> all_code_scores = getAllCodeScores(code_ratios);
                    final String all_scores_string = formatDoublesAsPercentages(all_code_scores);

                    // The top three ratios, kept even when zero, feed both the first, second and
                    // third percent cells and their average, the letter score.
                    final List<Double> most_popular_code_scores = getMostPopularCodeScores(code_ratios);
                    final String most_popular_scores_string = formatDoublesAsPercentages(most_popular_code_scores);
                    final int average_of_most_popular_scores = toPercentage(getAverageCodeScore(most_popular_code_scores));
                    final String two_code_permutations = Application.getAllTwoLetterCodes(interest_code);
                    // The academic and no-response shares each reload the responses and are
                    // rounded to whole percents.
                    final int academic_score = toPercentage(getAcademicScore(access_code));
                    final int percentage_of_no_responses = toPercentage(getProportionOfNoResponses(access_code));

                    final String comments = getComments(access_code);
                    final String activity_responses = getActivityResponses(access_code);
                    final String occupation_responses = getOccupationResponses(access_code);

                    // An IOException from the factory's extra lookups drops only this participant;
                    // the loop goes on with the next access code.
                    results.add(
                            factory.makeParticipantResult(
                                                                        access_code,
                                                                        gender,
                                                                        interest_code,
                                                                        all_scores_string,
                                                                        most_popular_scores_string,
                                                                        average_of_most_popular_scores,
                                                                        two_code_permutations,
                                                                        academic_score,
                                                                        percentage_of_no_responses,
                                                                        comments,
                                                                        activity_responses,
                                                                        occupation_responses));
                }
            } catch (final IOException e) {}
        }

        return results;
    }

    private String getActivityResponses(String access_code) {
        return getResponses(access_code, "activities.csv");
    }

    private String getOccupationResponses(String access_code) {
        return getResponses(access_code, "occupations.csv");
    }

    /**
     * Each answer's text is followed by a comma and the last comma is cut off, giving one cell per
     * question in the loaded map's iteration order; a load failure gives an empty string.
     */
    private String getResponses(String access_code, String file_name) {
        try {
            final Map<Integer, QuestionResponse> question_responses = results.loadResponses(access_code, file_name);
            StringBuilder responses = new StringBuilder();
            for (final QuestionResponse response : question_responses.values()) {
                appendStrings(responses, response.toString());
            }
            String responses_string = responses.toString();
            return responses_string.substring(0, responses_string.length() - 1);
        } catch (final IOException e) {
            return "";
        }
    }

    private static boolean combineFilters(final String access_code, ParticipantResultFilter... filters) {

        // Every filter must accept the participant; with no filters everyone is accepted.
        for (ParticipantResultFilter filter : filters) {
            if (!filter.includeParticipant(access_code)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ratios become whole percents joined by commas, for example 0.5 and 0.25 give '50,25'.
     */
    private static String formatDoublesAsPercentages(List<Double> code_scores) {

        final StringBuilder scores_string = new StringBuilder();
        for (double score : code_scores) {
            if (scores_string.length() > 0) {
                scores_string.append(",");
            }
            scores_string.append(toPercentage(score));
        }
        return scores_string.toString();
    }

    private static String sanitiseForExcel(final String subject) {
        // Commas are removed so a subject name stays one CSV header cell.
        return COMMA_PATTERN.matcher(subject).replaceAll("");
    }

    public static String JACSDetailedSubjectToPrincipalSubjectCode(final String detailed_subject_code) {
        // The principal subject code is the first two characters of a detailed subject code.
        return detailed_subject_code.substring(0, 2);
    }

    private static void appendStrings(final StringBuilder builder, final String... strings) {
        // Every string is followed by SEPARATOR, so builders using this strip one trailing
        // character at the end.
        for (final String s : strings) {
            builder.append(s);
            builder.append(Application.SEPARATOR);
        }
    }

    public static final String QUOTE = "\"";
    public static final String SEPARATOR = ",";

    public static String removeSpaces(final String s) {
        // Removes spaces only, unlike compactString, which also drops commas.
        return s.replaceAll(" ", "");
    }

    /**
     * Fixed-size list view backed by INTEREST_CODES, in the same letter order.
     */
    public static final List<String> RIASEC_LETTERS = Arrays.asList(INTEREST_CODES);

    /**
     * Column order here must match getPupilResultLine and the contents of the subject, score and
     * recommendation strings it copies; adding a column means changing both.
     */
    public String getPupilResultsHeader(final String school) {

        final StringBuilder header = new StringBuilder();

        appendStrings(header, "Id", "Gender", "Class");
        // Subject columns come from the named school's configuration, while each row's flags come
        // from the pupil's own institution, so both line up when a report covers one school.
        for (final String subject : configuration.getSchoolSubjects(school)) {
            appendStrings(header, sanitiseForExcel(subject));
        }

        appendStrings(header, "Other", "Subject Not Given");

        appendStrings(header, INTEREST_CODES);
        appendStrings(header, "3-Codes", "1st %", "2nd %", "3rd %", "Letter Score %", "2-Codes", "Ac%");

        appendSubjectHeaders(header);

        appendStrings(header, "Comments");
        appendActivityHeaders(header);
        appendOccupationHeaders(header);

        final String header_string = header.toString();
        // Drops the trailing separator appendStrings leaves after the last column.
        return header_string.substring(0, header_string.length() - 1);
    }

    private void appendSubjectHeaders(StringBuilder header) {
        for (final String JACS_subject_area_code : configuration.getJACSSubjectAreaCodes().keySet()) {
            appendStrings(header, "Subject Area " + JACS_subject_area_code);
        }
        for (final String JACS_principal_subject_code : configuration.getJACSPrincipalSubjectCodes().keySet()) {
            appendStrings(header, "Principal Subject " + JACS_principal_subject_code);
        }
    }

    /**
     * Activity and occupation columns are numbered from 1 up to the number of configured questions
     * of each kind.
     */
    private void appendActivityHeaders(StringBuilder header) {
        int number_of_activities = configuration.getActivities().size();
        for (int i = 1; i <= number_of_activities; i++) {
            appendStrings(header, "Activity Q" + i);
        }
    }

    private void appendOccupationHeaders(StringBuilder header) {
        int number_of_occupations = configuration.getOccupations().size();
        for (int i = 1; i <= number_of_occupations; i++) {
            appendStrings(header, "Occupation Q" + i);
        }
    }

    public static String getPupilResultLine(final PupilResult pupil_result) {
        final StringBuilder line = new StringBuilder();
        // Several arguments are themselves comma-separated lists (subjects, six scores, top three
        // scores, recommendations, responses), so one argument fills several columns.
        appendStrings(line, pupil_result.getAccessCode(),
                pupil_result.getGender(),
                pupil_result.getPupilClass(),
                pupil_result.getSchoolSubjects(),
                pupil_result.getAllScoresString(),
                pupil_result.getInterestCode(),
                pupil_result.getMostPopularScoresString(),
                String.valueOf(pupil_result.getAverageOfMostPopularScore()),
                pupil_result.getTwoCodePermutations(),
                String.valueOf(pupil_result.getAcademicScore()),
                pupil_result.getRecommendations(),
                escapeQuotesForCSV(pupil_result.getComments()),
                pupil_result.getActivityResponses(),
                pupil_result.getOccupationResponses());

        final String line_string = line.toString();
        return line_string.substring(0, line_string.length() - 1);
    }

    public String getStudentResultsHeader() {

        final StringBuilder header = new StringBuilder();
        appendStrings(header, "Id", "Gender", "Degree");

        appendStrings(header, INTEREST_CODES);
        appendStrings(header, "3-Codes", "1st %", "2nd %", "3rd %", "Letter Score %", "2-Codes", "Ac %", "Actual Degree Suggested", "% No Response");

        appendSubjectHeaders(header);

        // Comments is appended without a trailing separator, so unlike the pupil header nothing
        // has to be removed.
        header.append("Comments");
        return header.toString();
    }

    public static String getStudentResultLine(final StudentResult student_result) {
        final StringBuilder line = new StringBuilder();

        appendStrings(line,
                student_result.getAccessCode(),
                student_result.getGender(),
                "\"" + student_result.getDegree() + "\"",
                student_result.getAllScoresString(),
                student_result.getInterestCode(),
                student_result.getMostPopularScoresString(),
                String.valueOf(student_result.getAverageOfMostPopularScore()),
                student_result.getTwoCodePermutations(),
                String.valueOf(student_result.getAcademicScore()),
                student_result.getDegreeSuggested(),
                String.valueOf(student_result.percentageOfNoResponses()),
                student_result.getRecommendations(),
                escapeQuotesForCSV(student_result.getComments()));

        return line.substring(0, line.length() - 1);
    }

    private static String escapeQuotesForCSV(String comments) {
        // Wraps the text in quotes and doubles each inner quote, so a"b becomes "a""b".
        return "\"" + QUOTE_PATTERN.matcher(comments).replaceAll("\"\"") + "\"";
    }

    /**
     * Lets the shared loop build pupil or student results from the values common to both; each
     * implementation adds its own fields.
     */
    private interface ParticipantResultFactory {

        ParticipantResult makeParticipantResult(final String access_code, String gender, String interest_code, String all_scores_string, String most_popular_scores_string, int average_of_most_popular_scores, String two_code_permutations, int academic_score, int percentage_of_no_responses, String comments, String activity_responses, String occupation_responses) throws IOException;
    }

    /**
     * An inner rather than static class, so it can call this Application's lookups for class,
     * subjects and recommendations.
     */
    private class PupilResultFactory implements ParticipantResultFactory {

        @Override
        public ParticipantResult makeParticipantResult(String access_code, String gender, String interest_code, String all_scores_string, String most_popular_scores_string, int average_of_most_popular_scores, String two_code_permutations, int academic_score, int percentage_of_no_responses, String comments, String activity_responses, String occupation_responses) throws IOException {
            final String pupil_class = getPupilClass(access_code);
            final String school_subjects = getSchoolSubjects(access_code);
            final String recommendations = getRecommendationsForParticipant(access_code);

            return new PupilResult(
                    access_code,
                    gender,
                    pupil_class,
                    school_subjects,
                    interest_code,
                    all_scores_string,
                    most_popular_scores_string,
                    average_of_most_popular_scores,
                    two_code_permutations,
                    academic_score,
                    percentage_of_no_responses,
                    recommendations,
                    comments,
                    activity_responses,
                    occupation_responses);
        }
    }

    /**
     * Adds the degree, whether that degree was among the recommendations, and the recommendation
     * flags.
     */
    private class StudentResultFactory implements ParticipantResultFactory {

        @Override
        public ParticipantResult makeParticipantResult(String access_code, String gender, String interest_code, String all_scores_string, String most_popular_scores_string, int average_of_most_popular_scores, String two_code_permutations, int academic_score, int percentage_of_no_responses, String comments, String activity_responses, String occupation_responses) throws IOException {

            final String degree = getDegree(access_code);
            final String degree_suggested = actualDegreeSuggested(access_code);
            final String recommendations = getRecommendationsForParticipant(access_code);
            return new StudentResult(
                    access_code,
                    gender,
                    degree,
                    interest_code,
                    all_scores_string,
                    most_popular_scores_string,
                    average_of_most_popular_scores,
                    two_code_permutations,
                    academic_score,
                    percentage_of_no_responses,
                    degree_suggested,
                    recommendations,
                    comments,
                    activity_responses,
                    occupation_responses);
        }
    }

    /**
     * A predicate on an access code; the loop includes a participant only when every filter
     * returns true.
     */
    private interface ParticipantResultFilter {
        boolean includeParticipant(String access_code);
    }

    private ParticipantResultFilter makeDateFilter(LocalDate reporting_period_start, LocalDate reporting_period_end) {
        // Captures the period bounds so the same check applies to every access code.
        return access_code -> inReportingPeriod(access_code, reporting_period_start, reporting_period_end);
    }

    private ParticipantResultFilter makeNoResponseFilter(int max_no_response_percentage) {
        // Rejects participants whose share of blank answers, rounded to a whole percent, exceeds
        // the maximum.
        return access_code -> acceptableNoResponsePercentage(access_code, max_no_response_percentage);
    }
}
