package at.letto.tools.enums;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EnumRulesTest {

    @Test
    void questionTypeFoundByItsNameAndUnknownGivesNull() {
        for (QuestionType t : QuestionType.values()) assertEquals(t, QuestionType.getType(t.toString()));
        assertEquals(QuestionType.MoodleCalculated_Multi, QuestionType.getType("MoodleCalculated_Multi"));
        assertNull(QuestionType.getType("NoSuchType"));
        assertNull(QuestionType.getType(null));
    }

    @Test
    void levelFoundByItsNameAndUnknownGivesNull() {
        for (Level l : Level.values()) assertEquals(l, Level.getVal(l.name()));
        assertNull(Level.getVal("xyz"));
    }

    @Test
    void multipleChoiceOffersAllScoringsOthersOnlyNormal() {
        assertTrue(Schwierigkeit.getSchwierigkeiten(SQMODE.MULTICHOICE).containsAll(
                java.util.List.of(Schwierigkeit.Mild, Schwierigkeit.HundertProz)));
        assertEquals(java.util.List.of(Schwierigkeit.Normal), Schwierigkeit.getSchwierigkeiten(SQMODE.CALCULATED));
    }

    @Test
    void shufflingChoicesDependOnMode() {
        assertTrue(AntwortenMischen.getAntwortenMischen(SQMODE.ZUORDNUNG).contains(AntwortenMischen.Links));
        assertFalse(AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE).contains(AntwortenMischen.Links));
        assertTrue(AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE).contains(AntwortenMischen.Alle));
        assertEquals(java.util.List.of(AntwortenMischen.Keine), AntwortenMischen.getAntwortenMischen(SQMODE.TEXT));
    }
}
