/*
 * Checks which scoring and shuffling choices each subquestion mode offers.
 */
package at.letto.tools.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EnumRulesTest {

    @Test
    void multipleChoiceOffersAllScoringsOthersOnlyNormal() {
        assertTrue(Schwierigkeit.getSchwierigkeiten(SQMODE.MULTICHOICE).containsAll(
                java.util.List.of(Schwierigkeit.Mild, Schwierigkeit.HundertProz)));
        // Any mode other than multiple choice gets Normal scoring alone.
        assertEquals(java.util.List.of(Schwierigkeit.Normal), Schwierigkeit.getSchwierigkeiten(SQMODE.CALCULATED));
    }

    @Test
    void shufflingChoicesDependOnMode() {
        // Only matching can shuffle one side; choice modes offer all or none, and a text answer
        // has no choice but Keine.
        assertTrue(AntwortenMischen.getAntwortenMischen(SQMODE.ZUORDNUNG).contains(AntwortenMischen.Links));
        assertFalse(AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE).contains(AntwortenMischen.Links));
        assertTrue(AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE).contains(AntwortenMischen.Alle));
        assertEquals(java.util.List.of(AntwortenMischen.Keine), AntwortenMischen.getAntwortenMischen(SQMODE.TEXT));
    }
}
