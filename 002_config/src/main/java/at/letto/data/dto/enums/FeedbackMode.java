package at.letto.data.dto.enums;

/** Wann die Schüler bei einem Test Rückmeldung zu ihren Antworten bekommen */
public enum FeedbackMode {
    NoFeedback, FeedbackAfterQuestion, FeedbackAfterTest
}
