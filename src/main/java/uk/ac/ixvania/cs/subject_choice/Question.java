package uk.ac.ixvania.cs.subject_choice;

/**
 * One questionnaire item: an activity or an occupation.
 */
public class Question {

    private final String code;

    public Question(final String code) {
        this.code = code;
    }

    /**
     * @return Holland code letter (R, I, A, S, E or C), or Ac for an academic-interest question
     */
    public String getCode() {
        return code;
    }
}
