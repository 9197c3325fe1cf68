/*
 * Holds the values that pupil and student result rows share and returns them unchanged. The
 * subclasses pass all thirteen values up through the protected constructor. Nothing is validated
 * or copied, so the fields keep whatever the caller passed, null included.
 */
package uk.ac.ixvania.cs.subject_choice;

/**
 * What the results of pupils and students share.
 */
public abstract class ParticipantResult {

    private final String access_code;
    private final String gender;
    private final String interest_code;
    private final String all_scores_string;
    private final String most_popular_scores_string;
    /**
     * Held as an int, so any fractional average must already be rounded or cut off by whoever
     * builds the result.
     */
    private final int average_of_most_popular_scores;
    private final String two_code_permutations;
    private final int academic_score;
    /**
     * Also an int, so the percentage arrives as a whole number.
     */
    private final int percentage_of_no_responses;
    private final String recommendations;
    private final String comments;
    private final String activity_responses;
    private final String occupation_responses;

    /**
     * The parameter order here is the shared order; the subclass constructors take their own
     * values at other positions in their argument lists and pass only these thirteen up.
     */
    protected ParticipantResult(final String access_code, final String gender, final String interest_code, final String all_scores_string, final String most_popular_scores_string, final int average_of_most_popular_scores, final String two_code_permutations, final int academic_score, final int percentage_of_no_responses, final String recommendations, final String comments, final String activity_responses, final String occupation_responses) {
        this.access_code = access_code;
        this.gender = gender;
        this.interest_code = interest_code;
        this.all_scores_string = all_scores_string;
        this.most_popular_scores_string = most_popular_scores_string;
        this.average_of_most_popular_scores = average_of_most_popular_scores;
        this.two_code_permutations = two_code_permutations;
        this.academic_score = academic_score;
        this.percentage_of_no_responses = percentage_of_no_responses;
        this.recommendations = recommendations;
        this.comments = comments;
        this.activity_responses = activity_responses;
        this.occupation_responses = occupation_responses;
    }

    public String getAccessCode() {
        return access_code;
    }

    public String getGender() {
        return gender;
    }

    public String getInterestCode() {
        return interest_code;
    }

    public String getAllScoresString() {
        return all_scores_string;
    }

    public String getMostPopularScoresString() {
        return most_popular_scores_string;
    }

    /**
     * Returns the int average passed in at construction; nothing is recomputed from the score
     * strings.
     */
    public int getAverageOfMostPopularScore() {
        return average_of_most_popular_scores;
    }

    public String getTwoCodePermutations() {
        return two_code_permutations;
    }

    public int getAcademicScore() {
        return academic_score;
    }

    /**
     * Returns the stored whole-number percentage as given; this class does not check that it lies
     * between 0 and 100.
     */
    public int percentageOfNoResponses() {
        return percentage_of_no_responses;
    }

    public String getRecommendations() {
        return recommendations;
    }

    public String getComments() {
        return comments;
    }

    public String getActivityResponses() {
        return activity_responses;
    }

    public String getOccupationResponses() {
        return occupation_responses;
    }
}
