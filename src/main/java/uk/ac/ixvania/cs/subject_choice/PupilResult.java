/*
 * Adds a pupil's class and school subjects to the shared result values; both are kept as plain
 * strings and returned unchanged.
 */
package uk.ac.ixvania.cs.subject_choice;

public class PupilResult extends ParticipantResult {

    private final String pupil_class;
    private final String school_subjects;

    /**
     * Class and school subjects come right after gender in the argument list. Only the other
     * thirteen values go to the superclass constructor, in its own order, so swapping arguments of
     * the same type here would not be caught by the compiler.
     */
    public PupilResult(final String access_code, final String gender, final String pupil_class, final String school_subjects, final String interest_code, final String all_scores_string, final String most_popular_scores_string, final int average_of_most_popular_scores, final String two_code_permutations, final int academic_score, final int percentage_of_no_responses, final String recommendations, final String comments, final String activity_responses, final String occupation_responses) {
        super(access_code, gender, interest_code, all_scores_string, most_popular_scores_string, average_of_most_popular_scores, two_code_permutations, academic_score, percentage_of_no_responses, recommendations, comments, activity_responses, occupation_responses);
        this.pupil_class = pupil_class;
        this.school_subjects = school_subjects;
    }

    public String getPupilClass() {
        return pupil_class;
    }

    public String getSchoolSubjects() {
        return school_subjects;
    }
}
