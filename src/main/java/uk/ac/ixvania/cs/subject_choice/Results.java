package uk.ac.ixvania.cs.subject_choice;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * What the questionnaire recorded: one folder for each access code under the results folder.
 */
public class Results {

    private static final String FIELD_SEPARATOR = ",";

    private final Path results_directory;

    public Results(final Configuration configuration) {
        results_directory = configuration.getResultsDirectory();
    }

    public List<String> getRecordedAccessCodes() {
        // Only subfolders count as access codes. list returns null when the results folder is
        // missing or can't be read.
        final String[] access_codes = results_directory.toFile().list((directory, name) -> new File(directory, name).isDirectory());
        if (access_codes == null) {
            return List.of();
        }
        Arrays.sort(access_codes);
        return Arrays.asList(access_codes);
    }

    /**
     * @return the user's details, or null if there are none
     */
    public Properties loadUserDetails(final String access_code) {
        final Properties properties = new Properties();
        try (final Reader reader = Files.newBufferedReader(getFile(access_code, "details.properties"))) {
            properties.load(reader);
            return properties;
        } catch (final IOException e) {
            // A missing or unreadable details file gives null, not an empty Properties.
            return null;
        }
    }

    public String loadUserComments(final String access_code) {
        try {
            return Files.readString(getFile(access_code, "comments.txt"));
        } catch (final IOException e) {
            // A missing or unreadable comments file reads as no comments.
            return "";
        }
    }

    /**
     * @return the JACS principal subject codes that were recommended
     */
    public List<String> loadRecommendations(final String access_code) throws IOException {
        return Files.readAllLines(getFile(access_code, "recommendations.txt"));
    }

    /**
     * @return mapping of question numbers to responses, in question order
     */
    public Map<Integer, QuestionResponse> loadResponses(final String access_code, final String file_name) throws IOException {
        // A TreeMap keeps the responses in question-number order. If a number appears twice, the
        // later line wins.
        final Map<Integer, QuestionResponse> responses = new TreeMap<>();
        for (final String line : Files.readAllLines(getFile(access_code, file_name))) {
            // The limit of 2 splits only at the first comma, so a response may itself contain
            // commas. Each line must hold a question number, a comma, then the response.
            final String[] fields = line.split(FIELD_SEPARATOR, 2);
            responses.put(Integer.parseInt(fields[0]), toQuestionResponse(fields[1]));
        }
        return responses;
    }

    private static QuestionResponse toQuestionResponse(final String response) {
        if (response.equals(QuestionResponse.LIKE.name())) {
            return QuestionResponse.LIKE;
        }
        // The match is exact and case-sensitive. Any other text, including an empty response,
        // counts as NO_RESPONSE.
        return response.equals(QuestionResponse.DONT_LIKE.name()) ? QuestionResponse.DONT_LIKE : QuestionResponse.NO_RESPONSE;
    }

    private Path getFile(final String access_code, final String file_name) {
        return results_directory.resolve(access_code).resolve(file_name);
    }
}
