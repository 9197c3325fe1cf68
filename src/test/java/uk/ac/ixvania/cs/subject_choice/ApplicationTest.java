/*
 * Exercises the Application against the results files under the test resources folder, checking
 * interest codes, careers recommendations and links, pupil and student CSV lines, chart and table
 * strings, counting and filtering helpers and request-parameter parsing. One Application is built
 * before any test runs and held in a static field, so every test reads the same data. The system
 * property has to be set before that construction.
 */
package uk.ac.ixvania.cs.subject_choice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationTest {

    private static final String SCHOOL = "Ixvania High School";
    private static final String UNIVERSITY = "University of Ixvania";
    /**
     * START is what parseDate gives for a missing date, falling back to the earliest-date string.
     * END is LocalDate.MAX, which prettyPrintReportingPeriod reports as no upper limit.
     */
    private static final LocalDate START = Application.parseDate(null, Application.EARLIEST_DATE_STRING);
    private static final LocalDate END = LocalDate.MAX;

    private static Application application;

    @BeforeAll
    static void createApplication() throws IOException {
        // Set before the constructor call so that the Application constructed below can use the
        // test results folder.
        System.setProperty("subject_choice.results", "src/test/resources/results");
        application = new Application();
    }

    /**
     * Counts the fields in one CSV line, starting at 1 and adding one per comma outside quotes.
     * Each double quote flips the quoted state, so an escaped "" flips twice and leaves it
     * unchanged. For a,"b, ""c""",d the inner comma is skipped and the result is 3. An empty line
     * gives 1.
     */
    private static int countColumns(final String csv_line) {
        int columns = 1;
        boolean quoted = false;
        for (final char c : csv_line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                columns++;
            }
        }
        return columns;
    }

    private static List<String> accessCodes(final List<? extends ParticipantResult> results) {
        return results.stream().map(ParticipantResult::getAccessCode).collect(Collectors.toList());
    }

    /**
     * Returns only SCHOOL's list from the map keyed by institution, or null if that key is absent.
     */
    private static List<PupilResult> pupilResults(final LocalDate start, final int max_no_response_percentage) {
        return application.getPupilResults(start, END, max_no_response_percentage, 0).get(SCHOOL);
    }

    @Test
    void interestCodeIsWeightedByNoResponses() {
        // The same pupil gets a different letter order when the second argument goes from 0 to
        // 100. HS03 gets no code at all at 0.
        assertEquals("AIR", application.getSortedInterestCode("HS01", 0));
        assertEquals("ACI", application.getSortedInterestCode("HS01", 100));
        assertNull(application.getSortedInterestCode("HS03", 0));
    }

    @Test
    void hollandCodeDescriptions() {
        final List<String> descriptions = application.getHollandCodeDescriptions("AIR");
        assertEquals(3, descriptions.size());
        assertTrue(descriptions.get(0).startsWith("Artistic") && descriptions.get(1).startsWith("Investigative") && descriptions.get(2).startsWith("Realistic"));
    }

    @Test
    void recommendationsForInterestCode() {
        assertEquals(Map.of("C", List.of("C1"), "F", List.of("F1", "F3"), "G", List.of("G1"), "H", List.of("H3"), "I", List.of("I1"), "W", List.of("W3")),
                application.getRecommendationsForInterestCode("AIR"));
        // The two-letter code AI yields only the W area, against six areas for AIR.
        assertEquals(Map.of("W", List.of("W3")), application.getRecommendationsForInterestCode("AI"));
    }

    @Test
    void genericCareersLink() {
        assertEquals("<a href = \"https://www.prospects.ac.uk/graduate-jobs-results?keyword=Business+studies\">Job search on Prospects.ac.uk</a>", application.getGenericCareersLink("N1"));
        // An unknown code yields an explanatory string rather than null.
        assertEquals("no generic careers link found for Z9", application.getGenericCareersLink("Z9"));
    }

    @Test
    void subjectLinks() {
        assertEquals(List.of("<a href=\"https://www.ixvania.ac.uk/courses/mathematics\">BSc Mathematics</a>"), application.getSubjectLinks(UNIVERSITY, "G1"));
        assertTrue(application.getSubjectLinks(UNIVERSITY, "C1").isEmpty());
    }

    @Test
    void pupilReportLeavesOutTransientCodesAndMissingAnswers() {
        // A threshold of 100 admits every participant on the no-response test. HS03 is still left
        // out, so its absence is not caused by that filter.
        final List<PupilResult> results = pupilResults(START, 100);
        assertEquals(List.of("HS01", "HS02"), accessCodes(results));

        final String line = Application.getPupilResultLine(results.get(0));
        // Header and data line must have the same column count, counted with quoted commas
        // ignored.
        assertEquals(countColumns(application.getPupilResultsHeader(SCHOOL)), countColumns(line));
        // The quoted field holds a comma and doubled quotes, which is why countColumns tracks
        // quoting.
        assertTrue(line.startsWith("HS01,F,10A,1,1,0,1,0,1,\"Latin, \"\"Greek\"\"\",0,100,100,100,0,33,67,"), line);
        assertTrue(line.endsWith(",\"Music, maybe.\",LIKE,NO_RESPONSE,LIKE,LIKE,LIKE,LIKE,DONT_LIKE,DONT_LIKE,LIKE,DONT_LIKE,LIKE,LIKE,LIKE,DONT_LIKE,NO_RESPONSE,LIKE,LIKE,DONT_LIKE,DONT_LIKE,DONT_LIKE"), line);
        // A pupil with no recorded gender shows the literal text null in the gender column.
        assertTrue(Application.getPupilResultLine(results.get(1)).startsWith("HS02,null,10B,0,0,0,0,0,0,\"\",1,0,0,0,100,67,50,SEC,"));
    }

    @Test
    void pupilReportLeavesOutParticipantsOutsidePeriodOrOverNoResponsePercentage() {
        // Lowering the no-response limit to 20 drops HS02. Moving the start date to 1 June 2026
        // (dd-MM-yyyy) drops HS01.
        assertEquals(List.of("HS01"), accessCodes(pupilResults(START, 20)));
        assertEquals(List.of("HS02"), accessCodes(pupilResults(Application.parseDate("01-06-2026", Application.EARLIEST_DATE_STRING), 100)));
    }

    @Test
    void studentReport() {
        final List<StudentResult> results = application.getStudentResults(START, END, 100, 0).get(UNIVERSITY);
        assertTrue(application.getStudentResultsHeader().startsWith("Id,Gender,Degree,R,I,A,S,E,C,3-Codes,1st %,2nd %,3rd %,Letter Score %,2-Codes,Ac %,Actual Degree Suggested,% No Response,"));
        assertTrue(Application.getStudentResultLine(results.get(0)).startsWith("UI01,F,\"BSc Mathematics\",0,100,0,0,0,0,I,100,0,0,33,\"I\",100,Y,0,"));
        assertTrue(Application.getStudentResultLine(results.get(1)).startsWith("UI02,M,\"BA Philosophy\",0,0,0,0,100,0,E,100,0,0,33,\"E\",0,N,50,"));
    }

    @Test
    void chartsAndTables() {
        final List<PupilResult> results = pupilResults(START, 100);
        final String codes = Application.getCodeDistributions(results, "All pupils");
        assertTrue(codes.contains("text: 'All pupils'"));
        // With two pupils, each code counts 50 percent. HS01's AIR is tallied under RIA, and HS02
        // under SEC.
        assertTrue(codes.contains("RIA,RIS,RIE,RIC,IAS,IAE,IAC,ASE,ASC,SEC,RAS,RAE,RAC,RSE,RSC,REC,ISE,ISC,IEC,AEC<br/>50,0,0,0,0,0,0,0,0,50,0,0,0,0,0,0,0,0,0,0"), codes);
        assertTrue(Application.getScoreDistributions(results, "Scores").contains("data: [50,50,50,50,50,58"));
        final List<PupilResult> many_results = new ArrayList<>();
        // Repeating the two results 500 times gives 1000 entries, which changes some reported
        // percentages from the two-entry case.
        for (int i = 0; i < 500; i++) {
            many_results.addAll(results);
        }
        assertTrue(Application.getScoreDistributions(many_results, "Scores").contains("data: [100,100,100,100,67,66"));
        // An empty list still produces output, with zeros for every bucket.
        assertTrue(Application.getScoreDistributions(List.of(), "No pupils").contains("data: [0,0,0,0,0,0"));
        assertTrue(Application.getCodeDistributionsForVariousThresholds(results).contains("<br/>51,0,0,0,100,0,0<br/>"));
        assertTrue(Application.getAcademicScoreDistribution(results).contains("41-50%: 50%<br/>51-60%: 0%"));
    }

    @Test
    void countingAndFiltering() {
        final Map<String, List<PupilResult>> result_map = application.getPupilResults(START, END, 100, 0);
        final List<PupilResult> results = Application.combine(result_map);
        assertEquals(2, results.size());
        assertEquals(1, Application.countSchools(result_map));
        assertEquals(List.of(1, 0, 1), List.of(Application.countFemale(result_map), Application.countMale(result_map), Application.countUnknownGender(result_map)));
        assertEquals(List.of("HS01"), accessCodes(Application.filterByGender(results, "F")));
        assertEquals(List.of("HS01"), accessCodes(Application.filterByAcademicScore(results, 0, 60)));
    }

    @Test
    void requestParameters() {
        // A value outside 0 to 10, or one that is not a number, falls back to the default 5.
        assertEquals(List.of(7, 5, 5), List.of(Application.parseInt("7", 0, 10, 5), Application.parseInt("11", 0, 10, 5), Application.parseInt("x", 0, 10, 5)));
        assertEquals(LocalDate.of(2026, 3, 2), Application.parseDate("02-03-2026", Application.EARLIEST_DATE_STRING));
        // The ISO yyyy-MM-dd form is not accepted, so it falls back to the earliest date, which
        // equals START.
        assertEquals(START, Application.parseDate("2026-03-02", Application.EARLIEST_DATE_STRING));

        final LocalDate date = LocalDate.of(2000, 1, 1);
        assertEquals("up to 01 January 2000", Application.prettyPrintReportingPeriod(START, date));
        // Both ends unbounded: START and END together read as no restriction.
        assertEquals("at any time", Application.prettyPrintReportingPeriod(START, END));
        assertEquals("after 01 January 2000", Application.prettyPrintReportingPeriod(date, END));
        assertEquals("between 01 January 2000 and 02 January 2000", Application.prettyPrintReportingPeriod(date, date.plusDays(1)));
    }

    @Test
    void listsForThePages() {
        assertEquals(List.of(SCHOOL), application.getSchools());
        assertEquals(List.of(UNIVERSITY), application.getUniversities());
        // The subject-area and principal-subject lookups map codes to lists. The principal code G1
        // maps to its name followed by its area letter G.
        assertEquals(List.of("Creative arts and design"), application.getJACSSubjectAreaCodes().get("W"));
        assertEquals(List.of("Mathematics", "G"), application.getJACSPrincipalSubjectCodes().get("G1"));
        assertEquals("Mathematics", application.getJACSDetailedSubjectCodes().get("G100"));
    }
}
