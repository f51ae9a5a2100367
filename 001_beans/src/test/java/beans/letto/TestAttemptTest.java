/*
 * Plays a student's attempt at test 31 through TestBean, with ViewMangement reporting which view
 * is shown. start loads the test, sets the password and starts it; post puts an answer into the
 * request parameters as student.js does, and TestBean's navigation methods then read it. The tests
 * cover a full attempt and its scoring, leaving during an attempt, the time limit, the
 * leave-window rule and on-ramp mode.
 */
package beans.letto;

import at.letto.data.dto.tests.TestDetailDto;
import at.letto.edit.restclient.EditStore;

import beans.BeanSession;
import beans.letto.viewManagement.ViewHistory;
import beans.letto.viewManagement.ViewMangement;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A student takes the seeded test 31 (password "geheim", 30 minutes) as student.js drives TestBean. */
class TestAttemptTest {

    @AfterEach
    void reset() throws Exception {
        // Attempts and answers are saved into EditStore, so the store is reset after each test.
        BeanSession.resetStore();
    }

    static TestBean start(BeanSession s, String pwd) throws Exception {
        TestBean t = s.bean(TestBean.class);
        t.loadTest(31);
        t.setTestPassword(pwd);
        t.startTest();
        return t;
    }

    /** posts the answer of question q as student.js does (TestAntwortDto JSON) */
    static void post(BeanSession s, TestDetailDto q, String input) {
        // The input is inserted into the JSON without escaping, so it must not contain a quote or
        // a backslash. The answer is always for subquestion Q1, with 0 points and NotScored.
        s.params.put("idTd", "" + q.getId());
        s.params.put("answer", "{\"idDetail\":" + q.getId() + ",\"points\":0,\"bewertung\":\"NotScored\",\"sqAntworten\":"
                + "[{\"sq\":\"Q1\",\"antworten\":[{\"input\":\"" + input + "\"}]}]}");
    }

    /** the back button can replay the view's history entry: its method exists */
    static void replayable(ViewMangement vm) {
        // A replay calls a TestBean method by name with the stored parameters, so a method with
        // that name and parameter count must exist.
        ViewHistory h = vm.getCurrentView();
        assertTrue(Arrays.stream(TestBean.class.getMethods()).anyMatch(m -> m.getName().equals(h.getMethod())
                && m.getParameterCount() == h.getParams().length), h.getMethod());
    }

    @Test
    void wholeAttempt() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            ViewMangement vm = s.bean(ViewMangement.class);
            TestBean t = start(s, "falsch");
            // With the wrong password no attempt is created.
            assertNull(t.getTestVersuch());
            t.setTestPassword("geheim");
            t.startTest();
            assertEquals("tests/testfrage", vm.getViewName());
            replayable(vm);
            List<TestDetailDto> q = t.getTestVersuch().getBereiche().get(0).getTestDetails();
            String[] inputs = {"1", "", "Ohm"};                      // wrong, empty, right
            // Before each post, the bean must already stand on the matching question. The answers
            // are wrong, empty and right, and after the third question the finish view follows.
            for (int i = 0; i < 3; i++) {
                assertEquals(q.get(i).getId(), t.getIdDetail());
                post(s, q.get(i), inputs[i]);
                t.nextQuestionJsf();
                t.informQuestionList();
            }
            assertEquals("tests/testFinish", vm.getViewName());      // after the last question
            t.selQuestionBereich(0, 0);                              // back to the first
            assertEquals(q.get(0).getId(), t.getIdDetail());
            // Going back to the first question shows that its answer 1 was kept.
            assertTrue(q.get(0).getTestAntwortJson().contains("\"1\""));
            t.closeTestMsg();
            t.closeTestVersuch();
            assertEquals("tests/testresult", vm.getViewName());
            q = t.getTestVersuch().getBereiche().get(0).getTestDetails();
            // After the attempt is closed, only the third answer is green, and the points total
            // 1.0.
            assertEquals(List.of("red", "red", "green"), q.stream().map(d -> t.getFeedbackColor(d, true)).toList());
            assertEquals(1.0, q.stream().mapToDouble(d -> d.getTestAntwort().getPoints()).sum(), 1e-9);

            // A second attempt makes loadTest list two attempts, the first of them finished.
            start(s, "geheim");                                      // a second attempt lists the first
            t.loadTest(31);
            assertEquals(2, t.getTestVersuche().size());
            assertTrue(t.getTestVersuche().get(0).isFinished());
        }
    }

    /** a link followed during an attempt keeps it; another node asks first and, once confirmed, ends it */
    @Test
    void linkKeepsTheAttemptOtherNodesAskFirst() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            ViewMangement vm = s.bean(ViewMangement.class);
            LettoMainBean main = s.bean(LettoMainBean.class);
            TestBean t = start(s, "geheim");
            main.navigate(StudentSideTest.node(main, "link", "Formelsammlung"));
            assertEquals("tests/testfrage", vm.getViewName());
            assertNotNull(t.getTestVersuch());
            main.navigate(StudentSideTest.node(main, "folder", "Unterlagen"));
            assertEquals("tests/testAbortMsg", vm.getViewName());
            main.navigateForce();
            assertEquals("folder", vm.getViewName());
            assertNull(t.getTestVersuch());
        }
    }

    @Test
    void timeLimitEndsTheAttempt() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            TestBean t = start(s, "geheim");
            t.getPolling().onPollRemainingTime();
            assertFalse(t.getTestVersuch().isFinished());
            // The start is moved 31 minutes back, past the 30-minute limit. It is set both on the
            // bean's attempt and on the stored one, so the next poll must find the time used up
            // and end the attempt.
            Date before = new Date(System.currentTimeMillis() - 31 * 60_000);
            t.getTestVersuch().setStartDatum(before);
            EditStore.get().getVersuche().stream().filter(v -> v.getId() == t.getTestVersuch().getId()).forEach(v -> v.setStartDatum(before));
            t.getPolling().onPollRemainingTime();
            assertTrue(t.getTestVersuch().isFinished());
            assertEquals("tests/testresult", s.bean(ViewMangement.class).getViewName());
        }
    }

    @Test
    void leavingTheWindowEndsADontLeaveAttempt() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            TestBean t = start(s, "geheim");
            // With dontLeave set, a window change ends the attempt and returns to the start view,
            // and that history entry must be replayable.
            t.getTest().setDontLeave(true);
            t.windowChange();
            assertNull(t.getTestVersuch());
            assertTrue(t.isFocusLost());
            assertEquals("tests/testStart", s.bean(ViewMangement.class).getViewName());
            replayable(s.bean(ViewMangement.class));
        }
    }

    @Test
    void onRampMovesOnOnlyAfterARightAnswer() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            TestBean t = start(s, "geheim");
            t.getTest().setOnRamp(true);
            TestDetailDto q1 = t.getTestVersuch().getBereiche().get(0).getTestDetails().get(0);
            // In on-ramp mode, an empty answer and a wrong answer both keep the first question.
            for (String wrong : new String[]{"", "1"}) {
                post(s, q1, wrong);
                t.scoreAndNextQuestionJsf();
                assertEquals(q1.getId(), t.getIdDetail());
            }
            // Jumping ahead to area 2 is refused.
            t.selQuestionBereich(2, 0);                              // no jumping ahead
            assertEquals(q1.getId(), t.getIdDetail());
            // R and U are read from the question text, and the answer is I = 1000·U/R in mA. For
            // example, R = 200 and U = 10 gives 50.0.
            Matcher m = Pattern.compile("R = (\\d+).*U = (\\d+)").matcher(q1.getFrage());
            assertTrue(m.find());
            post(s, q1, "" + 1000.0 * Integer.parseInt(m.group(2)) / Integer.parseInt(m.group(1)));   // I = U/R in mA
            t.scoreAndNextQuestionJsf();
            assertEquals(q1.getNextDetailId(), t.getIdDetail());
            t.informQuestionList();                                  // student.js posts the same answer after scoring
            // After the right answer is scored, the dashboard shows the open attempt with a
            // percentage above zero.
            assertTrue(StudentSideTest.dashboard(s).getOpen().get(0).getProz() > 0);
        }
    }
}
