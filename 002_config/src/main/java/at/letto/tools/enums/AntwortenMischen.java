package at.letto.tools.enums;

import java.util.List;

/**
 * How the answers of a subquestion are shuffled when it is shown.
 */
public enum AntwortenMischen {
    /** answers in the stored order */
    Keine,
    /** all answers shuffled */
    Alle,
    /** matching: only the left sides shuffled */
    Links,
    /** matching: only the right sides shuffled */
    Rechts;

    /** The choices for a subquestion mode: choice questions shuffle all or none, matching also one side */
    public static List<AntwortenMischen> getAntwortenMischen(SQMODE mode) {
        switch (mode) {
            case SINGLECHOICE:
            case MULTICHOICE:
                return List.of(Keine, Alle);
            case ZUORDNUNG:
                return List.of(Keine, Alle, Links, Rechts);
            default:
                return List.of(Keine);
        }
    }
}
