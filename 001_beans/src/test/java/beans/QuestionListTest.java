/*
 * Exercises QuestionListBean together with TreeBean: a category is selected in the tree, questions
 * are selected in the list by name, and list actions are called as the page does. Copy and cut put
 * questions on a clipboard; moveQuestion or symbolicQuestion then pastes them into whatever
 * category is selected at that moment, so the order of selectCategory calls matters. SearchDialog
 * is tested both on its own and together with the tree and list beans when a hit is opened.
 */
package beans;

import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.tools.enums.QuestionType;

import beans.dialoge.SearchDialog;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Question list and search: new questions, clone, copy, move, link, delete; search and open a hit. */
class QuestionListTest {

    /**
     * Joins the names of the current category's questions in list order, separated by commas.
     */
    static String names(QuestionListBean q) {
        return String.join(",", q.getQuestionsInCategory().stream().map(x -> x.getName()).toList());
    }

    static void select(QuestionListBean q, String... names) {
        // Selects the questions of the current category whose names are given, keeping list order.
        // Names that do not occur are ignored.
        q.setSelectedQuestions(new Vector<>(q.getQuestionsInCategory().stream().filter(x -> List.of(names).contains(x.getName())).toList()));
    }

    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    @Test
    void teacherCreatesCopiesMovesLinksClonesAndDeletes() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            QuestionListBean q = s.bean(QuestionListBean.class);
            tree.getRoot();
            tree.selectCategory(5);                                        // Leer
            // With Leer selected, cutting puts that category on the clipboard. Pasting it as links
            // into itself must add no questions.
            tree.cutCategory();                                            // a category on the clipboard, pasted as links
            tree.symbolicQuestion();                                       // into the empty category: nothing to show
            assertTrue(q.getQuestionsInCategory().isEmpty());
            q.insertQuestionEnd("MoodleMultichoice");
            q.insertQuestionEnd("MoodleEssay");
            // The clone is made of the newly inserted essay, which is selected, so Neue Freitext
            // appears twice.
            q.cloneQuestion();                                             // the new essay is selected
            assertEquals("Neue Multiple Choice,Neue Freitext,Neue Freitext", names(q));
            select(q, "Neue Multiple Choice");
            q.insertQuestion("MoodleCloze");                               // goes after the selected question
            assertEquals("Neue Multiple Choice,Neue Lückentext,Neue Freitext,Neue Freitext", names(q));
            tree.selectCategory(4);                                        // Elektrotechnik
            select(q, "Halbleiter");
            // Halbleiter is copied and Leistung am Widerstand is linked, so both stay in category
            // 4. Kirchhoffsche Regeln is cut with copyQuestion(true) and leaves category 4. A link
            // gets the suffix _linked.
            q.copyQuestion(false);
            tree.selectCategory(5);
            q.moveQuestion();
            tree.selectCategory(4);
            select(q, "Kirchhoffsche Regeln");
            q.copyQuestion(true);
            tree.selectCategory(5);
            q.moveQuestion();
            tree.selectCategory(4);
            select(q, "Leistung am Widerstand");
            q.copyQuestion(false);
            tree.selectCategory(5);
            q.symbolicQuestion();
            assertTrue(names(q).contains("Halbleiter") && names(q).contains("Kirchhoffsche Regeln")
                    && names(q).contains("Leistung am Widerstand_linked"), names(q));
            select(q, "Neue Multiple Choice", "Halbleiter");
            q.delQuestion();
            // Seven entries minus the two deleted leaves five.
            assertEquals(5, q.getQuestionsInCategory().size(), names(q));
            tree.selectCategory(4);
            assertEquals(5, q.getQuestionsInCategory().size(), names(q)); // Kirchhoff moved out, the copied one stays
            TestTreeBean tt = s.bean(TestTreeBean.class);                  // a question of "1. Test" pasted into the category
            tt.setSelectedTestNode(CourseTreeTest.node(tt.getOnlineTests(), "test", "1. Test"));
            tt.onTestCategorySelect();
            // Only the first question of the test is selected. copyTestQuestion(true) puts it on
            // the clipboard, and moveQuestion pastes it into category 4.
            tt.setSelectedFragen(new Vector<>(tt.getTestfragen().subList(0, 1)));
            tt.copyTestQuestion(true);
            tree.selectCategory(4);
            q.moveQuestion();
            // questionCount runs before the sum is read, so the 11 of category 3 includes the
            // moves above.
            tree.questionCount();
            tree.selectCategory(3);
            assertEquals(11, tree.getSelNode().get().getSumQuestions());
        }
    }

    @Test
    void toolbarMovesTheSelectedQuestionUp() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            QuestionListBean q = s.bean(QuestionListBean.class);
            tree.getRoot();
            tree.selectCategory(4);                                        // Elektrotechnik
            select(q, "Halbleiter");
            q.onQuestionSelect();
            s.bean(ToolbarBean.class).move(-1);
            // Leaving and reselecting category 4 reloads the list, so the assertion sees the order
            // as stored rather than the bean's local list.
            tree.selectCategory(5);
            tree.selectCategory(4);                                        // the order as stored on the server
            assertEquals("Leistung am Widerstand,Serienschaltung,Halbleiter,Bauteile und Einheiten,Kirchhoffsche Regeln,Ohmsches Gesetz_linked", names(q));
        }
    }

    @Test
    void editorOpensTheQuestionChosenInThePreview() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            QuestionListBean q = s.bean(QuestionListBean.class);
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            tree.getRoot();
            tree.selectCategory(4);
            select(q, "Halbleiter");
            q.onQuestionSelect();                                          // in the editor
            // Selecting another question in preview mode and switching back to edit must make
            // checkQuestionLoaded open that question, not the one first shown in the editor.
            s.bean(ToolbarBean.class).setEditMode(false);                  // "Vorschau"
            select(q, "Serienschaltung");
            q.onQuestionSelect();
            s.bean(ToolbarBean.class).setEditMode(true);                   // "Bearbeiten": edit.jsf starts
            e.checkQuestionLoaded();
            assertEquals("Serienschaltung", e.getQ().getName());
        }
    }

    @Test
    void searchFindsACopyInANewCategoryAndFiltersByType() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            QuestionListBean q = s.bean(QuestionListBean.class);
            tree.getRoot();
            tree.selectCategory(4);
            select(q, "Bauteile und Einheiten");
            q.copyQuestion(false);
            tree.selectCategory(3);                                        // lehrer
            tree.setCategName("Schaltungen");
            // The new category becomes selected, so moveQuestion pastes the copy into
            // lehrer/Schaltungen. The search must then find two questions, with the copy second.
            tree.insertCategory();                                         // the new one is selected
            q.moveQuestion();
            SearchDialog search = s.bean(SearchDialog.class);
            search.getSearch().setTitle("Bauteile");
            search.doSearch();
            assertEquals(2, search.getResult().size());
            assertTrue(search.getResult().get(1).getPath().endsWith("lehrer/Schaltungen"), search.getResult().get(1).getPath());
            // The type filter stays set. Both Bauteile hits are dropped, and searching for Ohm
            // finds nothing either.
            search.setSelTypen(List.of(QuestionType.MoodleMultichoice));   // Zuordnung left out
            search.doSearch();
            assertTrue(search.getResult().isEmpty());
            search.getSearch().setTitle("Ohm");                            // nor a link, a type the list does not offer
            search.doSearch();
            assertTrue(search.getResult().isEmpty());
        }
    }

    @Test
    void searchAndOpenAHit() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            s.bean(TreeBean.class).getRoot();
            SearchDialog search = s.bean(SearchDialog.class);
            search.getSearch().setTitle("gleichung");
            search.doSearch();
            QuestionListDTO hit = search.getResult().get(0);
            assertEquals("Lineare Gleichung", hit.getName());
            // Opening the hit selects its category Gleichungen in the tree and the question in the
            // list.
            search.loadQuestion(hit);
            assertEquals("Gleichungen", s.bean(TreeBean.class).getSelNode().get().getName());
            assertEquals(hit.getId(), s.bean(QuestionListBean.class).getSelectedQuestions().get(0).getId());
        }
    }
}
