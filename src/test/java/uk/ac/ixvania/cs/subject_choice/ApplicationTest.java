package uk.ac.ixvania.cs.subject_choice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationTest {

    private static final String SCHOOL = "Ixvania High School";
    private static final LocalDate START = Application.parseDate(null, Application.EARLIEST_DATE_STRING);
    private static final LocalDate END = LocalDate.MAX;

    private static Application application;

    @BeforeAll
    static void createApplication() throws IOException {
        System.setProperty("subject_choice.results", "src/test/resources/results");
        application = new Application();
    }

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

    @Test
    void interestCode() {
        assertEquals("AIR", application.getSortedInterestCode("HS01", 0));
    }

    @Test
    void pupilReport() {
        final List<PupilResult> results = application.getPupilResults(START, END, 100, 0).get(SCHOOL);
        assertEquals(List.of("HS01", "HS02"), results.stream().map(ParticipantResult::getAccessCode).collect(Collectors.toList()));

        final String line = Application.getPupilResultLine(results.get(0));
        assertEquals(countColumns(application.getPupilResultsHeader(SCHOOL)), countColumns(line));
        assertTrue(line.startsWith("HS01,F,10A,1,1,0,1,0,1,\"Latin, \"\"Greek\"\"\",0,100,100,100,0,33,67,"), line);
        assertTrue(line.endsWith(",\"Music, maybe.\",LIKE,NO_RESPONSE,LIKE,LIKE,LIKE,LIKE,DONT_LIKE,DONT_LIKE,LIKE,DONT_LIKE,LIKE,LIKE,LIKE,DONT_LIKE,NO_RESPONSE,LIKE,LIKE,DONT_LIKE,DONT_LIKE,DONT_LIKE"), line);
    }
}
