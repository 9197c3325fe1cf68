/*
 * Adds a student's degree and a suggested-degree flag to the shared result values.
 */
package uk.ac.ixvania.cs.subject_choice;

public class StudentResult extends ParticipantResult {

    private final String degree;
    private final String degree_suggested;

    /**
     * The degree follows gender, and degree_suggested sits between the no-response percentage and
     * the recommendations. Most arguments are Strings, so a change in this order must be matched
     * at every call site.
     */
    public StudentResult(final String access_code, final String gender, final String degree, final String interest_code, final String all_scores_string, final String most_popular_scores_string, final int average_of_most_popular_scores, final String two_code_permutations, final int academic_score, final int percentage_of_no_responses, final String degree_suggested, final String recommendations, final String comments, final String activity_responses, final String occupation_responses) {
        super(access_code, gender, interest_code, all_scores_string, most_popular_scores_string, average_of_most_popular_scores, two_code_permutations, academic_score, percentage_of_no_responses, recommendations, comments, activity_responses, occupation_responses);
        this.degree = degree;
        this.degree_suggested = degree_suggested;
    }

    public String getDegree() {
        return degree;
    }

    /**
     * @return Y if a principal subject of the actual degree was recommended, otherwise N
     */
    public String getDegreeSuggested() {
        return degree_suggested;
    }
}
