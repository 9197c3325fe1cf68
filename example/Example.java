/*
 * Runs one pass through the Application API for HS04: it gets an interest code, prints its Holland
 * code descriptions, its recommendations and a careers link for one principal subject. It then
 * prints pupil results grouped by school and student results grouped by university over one date
 * range.
 */
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import uk.ac.ixvania.cs.subject_choice.Application;
import uk.ac.ixvania.cs.subject_choice.PupilResult;
import uk.ac.ixvania.cs.subject_choice.StudentResult;

/**
 * Runs the library on the shipped configuration and the results in example/results (see the README for the command).
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final Application application = new Application();

        final String interest_code = application.getSortedInterestCode("HS04", 0);
        System.out.println("Interest code of HS04: " + interest_code);
        for (final String description : application.getHollandCodeDescriptions(interest_code)) {
            System.out.println("  " + description);
        }
        final Map<String, List<String>> recommendations = application.getRecommendationsForInterestCode(interest_code);
        System.out.println("Recommended subjects (subject area -> principal subjects): " + recommendations);
        // Assumes the recommendations contain subject area G with at least one principal subject.
        // Without G, get returns null and this line throws; with an empty list, get(0) throws.
        final String principal_subject = recommendations.get("G").get(0);
        System.out.println("Careers for " + principal_subject + ": " + application.getGenericCareersLink(principal_subject));

        // The start date is built by passing null as the first argument and the earliest-date
        // constant as the second; the end date is one day after today.
        final LocalDate start = Application.parseDate(null, Application.EARLIEST_DATE_STRING);
        final LocalDate end = LocalDate.now().plusDays(1);

        for (final Map.Entry<String, List<PupilResult>> school : application.getPupilResults(start, end, 100, 0).entrySet()) {
            System.out.println();
            System.out.println(application.getPupilResultsHeader(school.getKey()));
            for (final PupilResult result : school.getValue()) {
                System.out.println(Application.getPupilResultLine(result));
            }
        }
        for (final Map.Entry<String, List<StudentResult>> university : application.getStudentResults(start, end, 100, 0).entrySet()) {
            System.out.println();
            // Unlike the school header, this call takes no argument, so nothing about the current
            // university is passed to it.
            System.out.println(application.getStudentResultsHeader());
            for (final StudentResult result : university.getValue()) {
                System.out.println(Application.getStudentResultLine(result));
            }
        }
    }
}
