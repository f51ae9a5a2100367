package at.letto.tools.enums;

import java.util.List;

/**
 * How strictly a multiple choice subquestion is scored.
 * Normal: a right answer gets its share of 100 %, a wrong one -100 %;
 * Mild: a wrong answer costs only the share of one right answer;
 * HundertProz: every right answer gets 100 %.
 */
public enum Schwierigkeit {
    Normal,
    Mild,
    HundertProz;

    /** The choices for a subquestion mode; only multiple choice has more than the normal scoring */
    public static List<Schwierigkeit> getSchwierigkeiten(SQMODE mode) {
        if (mode == SQMODE.MULTICHOICE) return List.of(Normal, Mild, HundertProz);
        if (mode == null) throw new NullPointerException("no subquestion mode");
        return List.of(Normal);
    }
}
