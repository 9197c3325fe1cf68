package uk.ac.ixvania.cs.subject_choice;

/**
 * An answer to one question, as the results files record it and the CSV shows it.
 */
public enum QuestionResponse {
    LIKE,
    DONT_LIKE,
    NO_RESPONSE
}
