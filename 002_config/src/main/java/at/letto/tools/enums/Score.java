package at.letto.tools.enums;

/** Result of scoring an answer */
public enum Score {
    /** fully right */
    OK,
    /** partly right */
    TeilweiseOK,
    /** wrong */
    Falsch,
    /** not scored yet */
    NotScored
}
