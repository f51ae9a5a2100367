package at.letto.tools.enums;

/**
 * Type of a question. The names are also the resource keys of their texts.
 */
public enum QuestionType {
    MoodleClozeCalc,
    MoodleCloze,
    MoodleMultichoice,
    MoodleMatching,
    MoodleEssay,
    MoodleDescription,
    MoodleCalculated,
    MoodleCalculated_Multi,
    MoodleCalculated_Simple,
    MoodleNumerical,
    MoodleShortAnswer,
    MoodleTrueFalse,
    MoodleRandomsMatch,
    /** link to a question in another category */
    LinkedQuestion;

    /** Type of that name (case ignored), null if there is none */
    public static QuestionType getType(String name) {
        if (name == null) return null;
        for (QuestionType t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        return null;
    }
}
