package at.letto.tools.enums;

/**
 * Kind of a subquestion (gap) and of its answer input.
 */
public enum SQMODE {
    /** text answer compared with the answers */
    TEXT,
    /** one answer of several */
    SINGLECHOICE,
    /** several answers of several */
    MULTICHOICE,
    /** computed value with unit */
    CALCULATED,
    /** matching of left and right sides */
    ZUORDNUNG,
    /** text answer checked by regular expressions */
    REGEXP,
    /** true or false */
    BOOLSCH,
    /** value chosen with a slider (answer text "min:0;max:100") */
    SCHIEBER,
    /** answer given in a plugin */
    PLUGIN,
    /** image shown with the question, no answer */
    IMAGE
}
