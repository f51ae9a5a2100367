package at.letto.edit.restclient;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.security.LettoToken;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the student's test jobs rest on, on the seeded test 31 (password "geheim", 30 minutes, question 201: I = U/R in mA, 1 %). */
class TestStudentClientTest {

    private final EditService edit = new EditService("");
    private String schueler2;

    @BeforeEach
    void setUp() {
        EditStore.reset();
        schueler2 = LettoToken.create("schueler2", 4, 1, "htl", List.of("student"), "de",
                new Date(System.currentTimeMillis() + 3_600_000), EditStore.settings.getJwtSecret()).getToken();
    }

    private static TestAntwortDto antwort(int idDetail, String input) {
        TestAntwortSqDto sq = new TestAntwortSqDto("Q1", new Vector<>(List.of(new TestAnswerDetailDto(input))), null);
        return new TestAntwortDto(idDetail, 0, Score.NotScored, new Vector<>(List.of(sq)));
    }

    @Test
    void calculatedAnswerIsScoredWithinTolerance() {
        QuestionDTO q = EditStore.get().question(201).orElseThrow();   // dataset 0: 10 V / 400 Ohm = 25 mA
        TestAntwortDto right = Bewertung.score(q, 0, null, 2, antwort(1, "25.2"));
        assertEquals(Score.OK, right.getBewertung());
        assertEquals(2, right.getPoints());
        TestAntwortDto wrong = Bewertung.score(q, 0, null, 2, antwort(1, "25.5"));
        assertEquals(Score.Falsch, wrong.getBewertung());
        assertEquals(0, wrong.getPoints());
        TestAntwortDto empty = Bewertung.score(q, 0, null, 2, antwort(1, ""));
        assertEquals(Score.Falsch, empty.getBewertung());
        assertEquals(0, empty.getPoints());
    }

    @Test
    void wrongPasswordIsRefused() {
        int vorher = EditStore.get().getVersuche().size();
        DtoAndMsg<TestVersuchDto> r = edit.testStudent.createTestVersuch(31, 4, -1, "falsch", schueler2);
        assertFalse(r.checkOk());
        assertEquals(vorher, EditStore.get().getVersuche().size());
        assertTrue(edit.testStudent.createTestVersuch(31, 4, -1, "geheim", schueler2).checkOk());
    }

    @Test
    void attemptPastItsTimeLimitIsEndedAndRefused() {
        TestVersuchDto v = DtoAndMsg.get(edit.testStudent.createTestVersuch(31, 4, -1, "geheim", schueler2));
        EditStore.Versuch gespeichert = EditStore.get().getVersuche().stream().filter(x -> x.getId() == v.getId()).findFirst().orElseThrow();
        gespeichert.setStartDatum(new Date(System.currentTimeMillis() - 31 * 60_000L));
        int idDetail = v.getBereiche().get(0).getTestDetails().get(0).getId();
        DtoAndMsg<TestAntwortDto> r = edit.testStudent.saveAnswer(antwort(idDetail, "25"), schueler2);
        assertEquals("err_test_time_error", r.getMsg().getMeldung());
        assertTrue(gespeichert.isFinished());
    }
}
