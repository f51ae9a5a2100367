/*
 * Sets competences for a question and its subquestions through KompetenzQuestionZuordnung, and for
 * a category through KompetenzSingleCategoryHandler. The results are then read from EditStore. The
 * helper set finds a competence's dialog row by id, fills it and fires onClick as the dialog does;
 * stored maps a saved subquestion's competence ids to their levels. A further test checks the
 * message shown when competences are loaded with no category selected.
 */
package beans;

import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.edit.restclient.EditStore;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Schulstufen;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.verify;

/** Competences of a question, a subquestion (kompQ) and a folder (komp) on the stand-ins. */
class KompetenzTest {

    @AfterEach
    void reset() throws Exception {
        // Resetting is needed because the tests save competences into question 102 and category 5.
        BeanSession.resetStore();
    }

    /** the row of a competence as the dialog posts it */
    static void set(KompetenzQuestionZuordnung k, int idThema, String set, Level level) {
        // orElseThrow makes the test fail at once when the loaded folder offers no row for
        // idThema.
        KompetenzQuestionZuordnung.Item i = k.getZuordnungen().stream().filter(z -> z.getKompetenz().getId() == idThema).findFirst().orElseThrow();
        // new String(set) passes a distinct String object, so the bean only reacts if it compares
        // the value with equals rather than by identity.
        i.setSet(new String(set));
        i.setLevel(level);
        k.onClick();
    }

    static Map<Integer, Level> stored(int idQuestion, int sq) {
        QuestionDTO q = EditStore.get().question(idQuestion).orElseThrow();
        // toMap throws on a duplicate competence id, so a subquestion stored with the same
        // competence twice fails the test.
        return q.getSubQuestions().get(sq).getKompetenzen().stream()
                .collect(Collectors.toMap(KompetenzSubquestionDTO::getIdKompetenz, KompetenzSubquestionDTO::getLevel));
    }

    @Test
    void questionAndSubquestion() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            e.showQuestion(102);                                 // Q1: 202, Q2: 201 Erweitert; folder 4: 201, 202
            KompetenzQuestionZuordnung k = s.bean(KompetenzQuestionZuordnung.class);
            // Competence 202 is set to Vertieft through onMultipleZuordnung. On Q2, 202 is then
            // cleared and 201 set to Vertieft. Q1 must keep only 202 Vertieft, and Q2 only 201
            // Vertieft.
            k.set(e.getQ(), 4);
            set(k, 202, "1", Level.Vertieft);
            k.onMultipleZuordnung();
            assertTrue(e.saveQuestion());
            k.set(e.getQ(), 4);
            k.setSubQuestion(e.getQ().getSubQuestions().get(1));
            set(k, 202, "0", null);
            set(k, 201, "1", Level.Vertieft);
            assertTrue(e.saveQuestion());
            assertEquals(Map.of(202, Level.Vertieft), stored(102, 0));
            assertEquals(Map.of(201, Level.Vertieft), stored(102, 1));
        }
    }

    /**
     * Searches depth first: a node's children are checked right after the node itself, before its
     * next sibling. Returns null when no node has the id.
     */
    static CategoryTreeNode node(List<CategoryTreeNode> l, int id) {
        for (CategoryTreeNode n : l) {
            if (n.get().getId() == id) return n;
            CategoryTreeNode c = node(n.getChildren(), id);
            if (c != null) return c;
        }
        return null;
    }

    @Test
    void folderMultiAndSingle() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            // The folder is selected directly with setSelNode. Curriculum, subject, school year
            // and semester are chosen in the order the dialog needs, and onKompetenzOK must leave
            // 202 as the only competence stored for category 5.
            tree.setSelNode(node(tree.getRoot().getChildren(), 5));   // Leer
            KompetenzSingleCategoryHandler komp = s.bean(KompetenzSingleCategoryHandler.class);
            komp.loadKompetenzen();
            komp.setSelDorreza(komp.getLehrplaene().get(0));          // HTL Elektrotechnik
            komp.setDorreza();
            komp.setSelGegenstand(komp.getGegenstaende().get(1));     // GET
            komp.setGegenstand();
            komp.setSelSchulstufe(Schulstufen.Jahrgang1);
            komp.setSchulstufe();
            komp.setSelSemester(2);
            komp.setSemester();
            komp.onKompetenzOK();
            assertEquals(List.of(202), EditStore.get().getKategorieKompetenzen().stream().filter(c -> c.getIdCat() == 5)
                    .map(CategoryKompetenzDto::getIdThema).toList());
            komp.loadSingleKompetenzen();
            komp.setSelDorreza(komp.getLehrplaene().get(1));          // AHS Oberstufe
            komp.setDorreza();
            komp.setSelGegenstand(komp.getGegenstaende().get(0));     // M
            komp.setGegenstand();
            // With no competence chosen the dialog stays open and keeps the subject. The second
            // call with 302 and Erweitert writes both onto the category record.
            komp.onSingleKompetenzOK(false);                          // no competence chosen: asked for one, the choice stays
            assertNotNull(komp.getSelGegenstand());
            komp.setSelKomp(komp.getKompetenzen().stream().filter(c -> c.getIdThema() == 302).findFirst().orElseThrow());
            komp.setLevel(Level.Erweitert);
            komp.onSingleKompetenzOK(false);
            EditStore.Kategorie leer = EditStore.get().kategorie(5).orElseThrow();
            assertEquals(302, leer.getIdKompetenz());
            assertEquals(Level.Erweitert, leer.getLevel());
        }
    }

    @Test
    void noFolderSelected() throws Exception {
        try (BeanSession s = BeanSession.login("admin", "admin")) {   // no last selected category
            TreeBean tree = s.bean(TreeBean.class);
            tree.getRoot();
            assertNull(tree.getSelNode());
            s.bean(KompetenzSingleCategoryHandler.class).loadKompetenzen();
            // verify requires s.fc to be a Mockito mock. The message must have a null client id
            // and the summary noCatSelected.
            verify(s.fc).addMessage(isNull(), argThat((FacesMessage m) -> m.getSummary().equals("noCatSelected")));
        }
    }
}
