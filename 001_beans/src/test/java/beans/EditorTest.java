/*
 * Drives EditQuestionBean through a logged-in BeanSession the way the editor page does: request
 * values go into s.params before an action method is called, and results are read back from the
 * bean, from the PrimeFaces script list or from EditStore. Each test opens a question by id and
 * edits the QuestionDTO the bean holds. The tests cover saving and reloading, the Maxima check and
 * preview, cloze text parsing, multiple choice fractions, deleting subquestions, and the
 * confirmation before saving a question used in a test.
 */
package beans;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.edit.restclient.EditStore;
import at.letto.edit.restclient.TestData;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.primefaces.context.PrimeRequestContext;

import static org.junit.jupiter.api.Assertions.*;

/** The question editor (EditQuestionBean) on the stand-ins. */
class EditorTest {

    /**
     * The store is reset after every test because several tests save questions 102, 104 or 201,
     * and later tests assert against their seeded content.
     */
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    /**
     * Both parameters must be in s.params before blurCKEditor runs, because the bean parses the
     * posted text at that call. Callers pass either typed text or text read back from the editor.
     */
    static void text(BeanSession s, String txt) throws Exception {      // the text area posts its text (rcBlurEditor)
        s.params.put("index", "0");
        s.params.put("val", txt);
        s.bean(EditQuestionBean.class).blurCKEditor();
    }

    @Test
    void editSaveReload() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            // The tree root is loaded and category 4 selected before the question is opened. Every
            // test here that calls insertSubQuestion uses this order.
            s.bean(TreeBean.class).getRoot();
            s.bean(TreeBean.class).selectCategory(4);
            e.showQuestion(102);
            // Two Maxima lines are joined by a newline, and the assertion after reloading checks
            // that the newline survives the save.
            e.getQ().setMaxima("Rg: R1+R2;\nP: U^2/Rg;");
            e.getQ().getSubQuestions().get(0).getAnswers().get(0).setText("Rg");
            // Q1 and Q2 already exist, so the new subquestion is the third one, and its name is
            // checked at index 2 after the reload.
            e.insertSubQuestion();                                              // Q3
            // uploadClip reads the image data URL from the val parameter. The text then refers to
            // it as [IMG0], and after reloading the question text must carry exactly one file.
            s.params.put("val", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
            e.uploadClip();                                                     // [IMG0]
            // The paragraph is appended to the existing text, so the endsWith check after the
            // reload shows that the [Q3] and [IMG0] references were stored.
            text(s, e.getQ().getQuestionText().getText() + "<p>P = [Q3] [IMG0]</p>");
            assertTrue(e.saveQuestion());
            // Reopening reads the saved question back, so the following assertions test what was
            // stored rather than the edited copy in memory.
            e.showQuestion(102);
            QuestionDTO q = e.getQ();
            assertTrue(q.getQuestionText().getText().endsWith("<p>P = [Q3] [IMG0]</p>"));
            assertEquals("Rg: R1+R2;\nP: U^2/Rg;", q.getMaxima());
            // A block comment with backticks checks that the text sent to the Ace editor reaches
            // it exactly as held.
            q.setMaxima("/* Einheit `W` */ P: U^2/Rg;");
            List<String> scripts = PrimeRequestContext.getCurrentInstance(s.fc).getScriptsToExecute();
            // The list is cleared first so that the match below can only find the script produced
            // by setCKEditorText.
            scripts.clear();
            e.setCKEditorText("editor0", 0);                                    // the maxima editor gets the text as it is
            // The group captures the single-quoted JavaScript string passed as the second
            // argument, accepting any backslash escape inside it. For example, a quote in the text
            // appears as \' and matches the \\\\. branch, and unescapeJavaScript restores it for
            // the comparison.
            Matcher m = Pattern.compile("setAceEditorValue\\('editorMaxima', '((?:[^'\\\\]|\\\\.)*)'\\);").matcher(String.join("\n", scripts));
            assertTrue(m.find());
            assertEquals(q.getMaxima(), StringEscapeUtils.unescapeJavaScript(m.group(1)));
            assertEquals("Rg", q.getSubQuestions().get(0).getAnswers().get(0).getText());
            assertEquals("Q3", q.getSubQuestions().get(2).getName());
            assertEquals(1, q.getQuestionText().getFiles().size());
        }
    }

    @Test
    void maximaCheckAndPreview() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            e.showQuestion(102);
            e.getQ().setMaxima("Rg: R1+R2;");
            // The check output must name the defined variable Rg and must not contain Fehler. Each
            // assertion passes the output as its message, so a failure shows it.
            e.onMaxima(true);
            assertTrue(e.getMaximaResult().contains("Rg"), e.getMaximaResult());
            assertFalse(e.getMaximaResult().contains("Fehler"), e.getMaximaResult());
            e.loadVorschau();
            String first = e.getPreviewResults().toString();
            // After switching to dataset 1, the preview must differ. Comparing the toString of the
            // results before and after is enough to show that other values were used.
            e.changeDataset(1);
            assertEquals(1, e.getDsNr());
            assertNotEquals(first, e.getPreviewResults().toString());
            // The unbalanced parenthesis must make the check report a calculation error.
            e.getQ().setMaxima("Rg: R1+(R2;");
            e.onMaxima(true);
            assertTrue(e.getMaximaResult().contains("Fehler bei der Berechnung"), e.getMaximaResult());
        }
    }

    /** a cloze text goes into the editor and back unchanged: a time of day stays an answer */
    @Test
    void clozeTextRoundTrip() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            e.showQuestion(111);                                                // Lineare Gleichung
            // The first pass posts typed text in which [1:12:30] is a cloze gap. The second pass
            // posts the text the editor would show for the parsed question, unescaped from
            // JavaScript. Both passes must give the placeholder [Q0] with answer text 12:30, so
            // the text shown in the editor parses back to the same question.
            for (int i = 0; i < 2; i++) {
                text(s, i == 0 ? "<p>Beginn um [1:12:30] Uhr</p>"
                        : StringEscapeUtils.unescapeJavaScript(e.getTextEditor(e.getQ().getQuestionText())));
                assertEquals("<p>Beginn um [Q0] Uhr</p>", e.getQ().getQuestionText().getText());
                assertEquals("12:30", e.getQ().getSubQuestions().get(0).getAnswers().get(0).getText());
            }
        }
    }

    @Test
    void multipleChoiceFractionsFromQuickInputs() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            e.showQuestion(104);                                                // Silizium, Germanium right; Kupfer, Glas wrong
            // The first two quick-input rows get new answer texts, with the first ticked as right.
            // changeCheckBox then recomputes the fractions of the selected subquestion.
            Matching_MC_Input.InputMC in = e.getMatchingMcInput().getInputsMC().get(0);
            in.setFeld1("Selen");
            in.setCheck(true);
            e.getMatchingMcInput().getInputsMC().get(1).setFeld1("Aluminium");
            e.getMatchingMcInput().changeCheckBox(e.getSq());
            assertTrue(e.saveQuestion());
            e.showQuestion(104);
            // There are now six answers in stored order: the four seeded ones followed by Selen
            // and Aluminium. The three right answers share 100 as 34+33+33, the first right one
            // taking the 34, and each wrong answer is -100.
            assertEquals("34.0,33.0,-100.0,-100.0,33.0,-100.0", fractions(e));
            // After Silizium is made wrong and Kupfer right, the save redistributes the fractions.
            // The right answers are now at indexes 1, 2 and 4, and the first of them, Germanium,
            // takes the 34.
            e.getSq().getAnswers().get(0).setFraction(-100);                   // Silizium wrong, Kupfer right: the first is wrong
            e.getSq().getAnswers().get(2).setFraction(100);
            assertTrue(e.saveQuestion());
            e.showQuestion(104);
            assertEquals("-100.0,34.0,33.0,-100.0,33.0,-100.0", fractions(e));
        }
    }

    /**
     * Joins the fractions of the selected subquestion's answers in list order as float strings
     * such as -100.0, so that a whole distribution is checked in one assertion.
     */
    static String fractions(EditQuestionBean e) {
        return String.join(",", e.getSq().getAnswers().stream().map(a -> "" + a.getFraction()).toList());
    }

    @Test
    void deletingTheSelectedSubquestionSelectsTheNextOne() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            s.bean(TreeBean.class).getRoot();
            s.bean(TreeBean.class).selectCategory(4);
            e.showQuestion(102);                                                // Q1, Q2
            e.insertSubQuestion();                                              // Q3
            // Selecting an answer of Q1 makes Q1 the subquestion to delete. After each delete the
            // next subquestion becomes selected, and the selected answer follows it, as assertSame
            // on its parent checks. When none is left, getSq is null.
            e.setSelectedAnswer(e.getQ().getSubQuestions().get(0).getAnswers().get(0));
            e.deleteSubQuestion();
            assertEquals("Q2", e.getSq().getName());
            assertSame(e.getSq(), e.getSelectedAnswer().getParent());
            e.deleteSubQuestion();
            assertEquals("Q3", e.getSq().getName());
            assertEquals(1, e.getQ().getSubQuestions().size());
            e.deleteSubQuestion();
            assertNull(e.getSq());
        }
    }

    @Test
    void deletingAfterSaveAndMaximaCheckWorksOnTheHeldQuestion() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            s.bean(TreeBean.class).getRoot();
            s.bean(TreeBean.class).selectCategory(4);
            e.showQuestion(102);                                                // Q1, Q2
            e.insertSubQuestion();                                              // Q3
            e.setSelectedAnswer(e.getQ().getSubQuestions().get(1).getAnswers().get(0));   // the row of Q2
            // Saving and then deleting must act on the question the bean still holds. Q2 goes
            // first, then Q3, which became selected in its place.
            assertTrue(e.saveQuestion());
            e.deleteSubQuestion();
            assertEquals("Q1Q3", names(e));
            e.onMaxima(false);                                                  // saves Q1, Q3
            e.deleteSubQuestion();
            assertEquals("Q1", names(e));
            // Reopening reads the state saved by onMaxima, which is Q1 and Q3. With no row
            // selected, deleteSubQuestion removes nothing, and the text still refers to [Q1].
            e.showQuestion(102);                                                // no row of the opened question selected
            e.deleteSubQuestion();
            assertEquals("Q1Q3", names(e));
            assertTrue(e.getQ().getQuestionText().getText().contains("[Q1]"));
        }
    }

    static String names(EditQuestionBean e) {
        // Concatenates the subquestion names without a separator, for example Q1Q3.
        return e.getQ().getSubQuestions().stream().map(sq -> sq.getName()).reduce("", String::concat);
    }

    @Test
    void questionOfATestAsksBeforeSaving() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            e.showQuestion(201);
            String old = e.getQ().getQuestionText().getText();
            text(s, old + " neu");
            // The first save returns false and leaves the stored text unchanged. The second save
            // goes through.
            assertFalse(e.saveQuestion());                                      // confSaveTestQuestion opens
            assertEquals(old, EditStore.get().question(201).orElseThrow().getQuestionText().getText());
            assertTrue(e.saveQuestion());                                       // its Speichern sends the save again
            assertEquals(old + " neu", EditStore.get().question(201).orElseThrow().getQuestionText().getText());
            // The test entry with id 61 refers to a question that still has the old text, so the
            // edit does not reach the question used by the test.
            int idInTest = EditStore.get().getTests().stream().flatMap(TestData::fragen).filter(f -> f.getId() == 61).findFirst().orElseThrow().getIdQuestion();
            assertEquals(old, EditStore.get().question(idInTest).orElseThrow().getQuestionText().getText());
        }
    }
}
