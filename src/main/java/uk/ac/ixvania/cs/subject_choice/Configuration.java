/*
 * Loads the questionnaire configuration once, in the constructor, from text files in a directory
 * named by a system property. Each file is read line by line and split on commas into a fixed
 * number of fields, and the fields are stored in insertion-ordered maps and lists. The getters
 * then hand these collections out, almost all as the live objects; getSchools and getUniversities
 * return fresh lists of keys. A missing file makes the constructor throw IOException, and so does
 * an unreadable one. Nothing changes the collections after construction.
 */
package uk.ac.ixvania.cs.subject_choice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The questionnaire's configuration, read from the plain text files of the configuration folder
 * (system property subject_choice.configuration), one record a line, fields separated by commas, the last field free text.
 * Maps keep the order of the files.
 */
public class Configuration {

    private static final String FIELD_SEPARATOR = ",";
    private static final String LIST_SEPARATOR = " ";

    /**
     * Both paths are resolved when the object is built, relative to the working directory unless
     * the properties give absolute paths, so a later change to a property has no effect on an
     * existing instance.
     */
    private final Path configuration_directory = Paths.get(System.getProperty("subject_choice.configuration", "configuration"));
    private final Path results_directory = Paths.get(System.getProperty("subject_choice.results", "results"));

    private final Map<String, String> holland_code_descriptions = new LinkedHashMap<>();
    private final List<Question> activities = new ArrayList<>();
    private final List<Question> occupations = new ArrayList<>();
    private final Map<String, List<String>> jacs_subject_area_codes = new LinkedHashMap<>();
    private final Map<String, List<String>> jacs_principal_subject_codes = new LinkedHashMap<>();
    private final Map<String, String> jacs_detailed_subject_codes = new LinkedHashMap<>();
    private final Map<String, List<String>> jacs_principal_subject_to_holland_codes = new LinkedHashMap<>();
    private final Map<String, List<String>> school_subjects = new LinkedHashMap<>();
    private final Map<String, Map<String, List<String>>> degrees = new LinkedHashMap<>();
    /**
     * This is a HashMap, so its order does not follow the file, but it is only read by key lookup
     * in getInstitution.
     */
    private final Map<String, String> institutions = new HashMap<>();
    private final List<String> transient_codes;
    private final Map<String, Map<String, List<String>>> subject_links = new LinkedHashMap<>();

    public Configuration() throws IOException {
        for (final String[] record : readRecords("holland_codes.txt", 2)) {
            // Uses put, so if a key appears on two lines the later line wins; the same holds for
            // the detailed-subject, Holland-mapping and access-code files.
            holland_code_descriptions.put(record[0], record[1]);
        }
        for (final String[] record : readRecords("activities.txt", 2)) {
            activities.add(new Question(record[0]));
        }
        for (final String[] record : readRecords("occupations.txt", 2)) {
            occupations.add(new Question(record[0]));
        }
        for (final String[] record : readRecords("jacs_subject_areas.txt", 2)) {
            // Wraps the name in a one-element list, so both JACS code maps give a list whose first
            // element is the name.
            jacs_subject_area_codes.put(record[0], List.of(record[1]));
        }
        for (final String[] record : readRecords("jacs_principal_subjects.txt", 3)) {
            // Stores the third field first, giving [name, subject area code]: for example, the
            // line "X1,X,Some name" maps X1 to [Some name, X].
            jacs_principal_subject_codes.put(record[0], List.of(record[2], record[1]));
        }
        for (final String[] record : readRecords("jacs_detailed_subjects.txt", 2)) {
            jacs_detailed_subject_codes.put(record[0], record[1]);
        }
        for (final String[] record : readRecords("jacs_holland_codes.txt", 2)) {
            // Splits on a single space, so two spaces in a row yield an empty code in the list;
            // the list from Arrays.asList cannot grow or shrink.
            jacs_principal_subject_to_holland_codes.put(record[0], Arrays.asList(record[1].split(LIST_SEPARATOR)));
        }
        for (final String[] record : readRecords("schools.txt", 2)) {
            // A school appears on one line per subject and its subjects build up in file order:
            // the lines "S,Maths" and "S,Physics" give S -> [Maths, Physics].
            school_subjects.computeIfAbsent(record[0], school -> new ArrayList<>()).add(record[1]);
        }
        for (final String[] record : readRecords("degrees.txt", 3)) {
            // The fields are university, space-separated detailed codes, and degree title, and the
            // title is the free-text last field. A repeated title under the same university
            // replaces the earlier codes.
            degrees.computeIfAbsent(record[0], university -> new LinkedHashMap<>()).put(record[2], Arrays.asList(record[1].split(LIST_SEPARATOR)));
        }
        for (final String[] record : readRecords("access_codes.txt", 2)) {
            institutions.put(record[0], record[1]);
        }
        // These lines are not split, so each whole line, including any spaces, is one code;
        // isTransientCode matches exact lines only.
        transient_codes = Files.readAllLines(configuration_directory.resolve("transient_codes.txt"));
        for (final String[] record : readRecords("subject_links.txt", 3)) {
            // The fields are institution, JACS code and link. Repeated institution and code pairs
            // collect their links in file order.
            subject_links.computeIfAbsent(record[0], institution -> new LinkedHashMap<>())
                    .computeIfAbsent(record[1], jacs_code -> new ArrayList<>()).add(record[2]);
        }
    }

    /**
     * The limit on split caps the number of fields, and the last field keeps any further commas:
     * "R,Likes tools, machines" with 2 gives [R, Likes tools, machines]. A line with fewer fields,
     * including a blank line, gives a shorter array, so the constructor's indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<String[]> readRecords(final String file_name, final int number_of_fields) throws IOException {
        final List<String[]> records = new ArrayList<>();
        for (final String line : Files.readAllLines(configuration_directory.resolve(file_name))) {
            records.add(line.split(FIELD_SEPARATOR, number_of_fields));
        }
        return records;
    }

    public List<String> getSchools() {
        // Copies the keys, so the caller may change the list without touching the configuration;
        // the order is the order in which the schools first appear.
        return new ArrayList<>(school_subjects.keySet());
    }

    public List<String> getUniversities() {
        return new ArrayList<>(degrees.keySet());
    }

    public List<String> getSchoolSubjects(final String school) {
        // Returns null for a school not in schools.txt.
        return school_subjects.get(school);
    }

    /**
     * @return mapping of degree titles to JACS detailed subject codes
     */
    public Map<String, List<String>> getDegrees(final String university) {
        return degrees.get(university);
    }

    /**
     * @return institution for access code, or null if the code is unknown
     */
    public String getInstitution(final String access_code) {
        return institutions.get(access_code);
    }

    public boolean isTransientCode(final String access_code) {
        return transient_codes.contains(access_code);
    }

    public Map<String, String> getHollandCodeDescriptions() {
        return holland_code_descriptions;
    }

    public List<Question> getActivities() {
        return activities;
    }

    public List<Question> getOccupations() {
        return occupations;
    }

    /**
     * @return question with the given number, counting from 1 through the activities and on through the occupations
     */
    public Question getQuestion(final int question_number) {
        // With 10 activities, question 10 gives activities.get(9) and question 12 gives
        // occupations.get(1). Numbers below 1 or past both lists throw IndexOutOfBoundsException.
        return question_number <= activities.size() ? activities.get(question_number - 1) : occupations.get(question_number - activities.size() - 1);
    }

    /**
     * @return mapping of subject area codes to [name]
     */
    public Map<String, List<String>> getJACSSubjectAreaCodes() {
        return jacs_subject_area_codes;
    }

    /**
     * @return mapping of principal subject codes to [name, subject area code]
     */
    public Map<String, List<String>> getJACSPrincipalSubjectCodes() {
        return jacs_principal_subject_codes;
    }

    public Map<String, String> getJACSDetailedSubjectCodes() {
        return jacs_detailed_subject_codes;
    }

    /**
     * @return mapping of principal subject codes to two-letter Holland codes
     */
    public Map<String, List<String>> getJACSPrincipalSubjectToHollandCodesMapping() {
        return jacs_principal_subject_to_holland_codes;
    }

    /**
     * @return mapping of institutions to mappings of JACS codes to links
     */
    public Map<String, Map<String, List<String>>> getSubjectLinks() {
        return subject_links;
    }

    public Path getResultsDirectory() {
        return results_directory;
    }
}
