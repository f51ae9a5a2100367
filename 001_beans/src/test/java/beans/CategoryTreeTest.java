/*
 * Drives TreeBean, ToolbarBean and QuestionListBean through a logged-in BeanSession to check how
 * the category tree is edited, moved, deleted and linked to another server. Each test selects
 * nodes by category id from the seeded data (2 Mathematik, 3 lehrer, 4 Elektrotechnik, 5 Leer),
 * calls the bean actions, and then reads the result from the node or from a reloaded tree.
 * Reloading and selecting again shows what the store kept, not only what the in-memory node holds.
 * The store is a shared singleton, so it is reset after every test.
 */
package beans;


import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;

import org.primefaces.event.TreeDragDropEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

/** Category tree: create, rename ('/' refused), move, delete (not empty only with force), exchange link. */
class CategoryTreeTest {

    /**
     * Joins a node's name with the names of its child categories, so "lehrer[Elektrotechnik,
     * Leer]" is built from List.toString's brackets and comma-space form; a whole subtree level
     * can then be compared in one assertion.
     */
    static String names(CategoryTreeNode n) {
        return n.get().getName() + n.get().getCategories().stream().map(c -> c.getName()).toList();
    }

    /**
     * Clears the EditStore singleton so the next test starts from the seed and not from the
     * categories this test changed.
     */
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    @Test
    void teacherCreatesRenamesMovesAndDeletes() throws Exception {
        // Closing the session at the end of the block clears the current FacesContext, so no mock
        // remains for the next session.
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            // The root is read first, as when the page renders, before any category is selected by
            // id.
            tree.getRoot();
            tree.selectCategory(3);                                    // lehrer
            CategoryTreeNode lehrer = tree.getSelNode();
            tree.setCategName("Statik");
            tree.insertCategory();                                     // the new one is selected
            tree.setCategName("Sta/tik");
            tree.changeCategory();
            // The rename that contains '/' must produce a global message (null client id) whose
            // summary mentions "/-Zeichen".
            verify(s.fc).addMessage(isNull(), argThat((FacesMessage m) -> m.getSummary().contains("/-Zeichen")));
            tree.setCategName("Mechanik");
            tree.changeCategory();
            // With -1 the selected Mechanik ends one place earlier, between Elektrotechnik and
            // Leer, which is the order the assertion expects.
            s.bean(ToolbarBean.class).move(-1);
            assertEquals("lehrer[Elektrotechnik, Mechanik, Leer]", names(lehrer));
            tree.setCategName("Kräfte");
            tree.insertCategory();
            // Selects the parent of the new "Kräfte", which is Mechanik; it now has a child, so it
            // is not empty.
            tree.selectCategory(tree.getSelNode().get().getParent().getId());
            tree.deleteCategory(false);                                // not empty: only the confirmation
            assertEquals("lehrer[Elektrotechnik, Mechanik, Leer]", names(lehrer));
            // With force, Mechanik is deleted together with its child.
            tree.deleteCategory(true);
            // Reloading before the check shows that the delete reached the store and did not only
            // change the in-memory node.
            tree.reloadTree();
            tree.selectCategory(3);
            assertEquals("lehrer[Elektrotechnik, Leer]", names(tree.getSelNode()));
        }
    }

    @Test
    void cutPasteAndDragDropMoveCategoryWithItsQuestions() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            tree.getRoot();
            tree.selectCategory(4);                                    // Elektrotechnik, 6 questions
            tree.cutCategory();
            tree.selectCategory(5);                                    // Leer
            tree.moveClipToCategory();
            // Recounts the sums: lehrer still totals 6 because Elektrotechnik now sits under Leer,
            // which is below lehrer.
            tree.questionCount();
            tree.selectCategory(3);
            assertEquals("lehrer[Leer]", names(tree.getSelNode()));
            assertEquals(6, tree.getSelNode().get().getSumQuestions());
            tree.reloadTree();
            tree.selectCategory(5);
            assertEquals("Leer[Elektrotechnik]", names(tree.getSelNode()));
            CategoryTreeNode drag = (CategoryTreeNode) tree.getSelNode().getChildren().get(0);
            tree.selectCategory(2);                                    // Mathematik, 3 questions
            CategoryTreeNode drop = tree.getSelNode();
            drag.getParent().getChildren().remove(drag);               // PrimeFaces moves the node, then the listener runs
            drop.getChildren().add(0, drag);
            // The event names the dragged node, the drop node and index 0, matching the move made
            // by hand above.
            tree.onDragDrop(new TreeDragDropEvent(mock(UIComponent.class), mock(Behavior.class), drag, drop, 0, false));
            tree.questionCount();
            // 9 is Mathematik's own 3 questions plus the 6 that came with Elektrotechnik.
            assertEquals(9, drop.get().getSumQuestions());
            tree.reloadTree();
            tree.selectCategory(2);
            // Elektrotechnik stays first after the reload because it was dropped at index 0.
            assertEquals("Mathematik[Elektrotechnik, Algebra, Analysis]", names(tree.getSelNode()));
        }
    }

    @Test
    void menuFollowsTheNodeAlsoInTheSubfolderList() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            tree.getRoot();
            tree.selectCategory(2);                                    // Mathematik: no own category there yet
            // The flag is true under Mathematik, where lehrer has no category of its own yet, and
            // false under lehrer's own category.
            assertTrue(tree.isMenuUserCat());
            tree.selectCategory(3);                                    // lehrer, as from a search hit or the history
            assertEquals(List.of("Elektrotechnik", "Leer"), tree.getFolders().stream().map(f -> f.getName()).toList());
            assertFalse(tree.isMenuUserCat());
            tree.setSelFolder(tree.getFolders().get(0));               // right click on Elektrotechnik: selected as on a click
            // defineSelNode makes the right-clicked folder the selected node, so the question list
            // then shows Elektrotechnik's 6 questions.
            tree.defineSelNode();
            assertEquals(6, s.bean(QuestionListBean.class).getQuestionsInCategory().size());
            tree.selectCategory(3);
            tree.setSelFolder(tree.getFolders().get(1));               // right click on Leer in the subfolder list
            tree.defineSelNode();
            assertTrue(tree.isMenuKompetenz());
            // Leer holds nothing, so it is deleted without force, and lehrer keeps only
            // Elektrotechnik.
            tree.deleteCategory(false);
            assertEquals("lehrer[Elektrotechnik]", names(tree.getSelNode()));
        }
    }

    @Test
    void exchangeLinkLoadsTheOtherServersCategories() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TreeBean tree = s.bean(TreeBean.class);
            // Finds the root child named "Exchange-Server"; orElseThrow fails the test if the seed
            // has no such link.
            CategoryTreeNode link = (CategoryTreeNode) tree.getRoot().getChildren().stream()
                    .filter(n -> ((CategoryTreeNode) n).get().getName().equals("Exchange-Server")).findFirst().orElseThrow();
            tree.setSelNode(link);
            // Opening the link as the selected folder loads its children, and those children must
            // be flagged as categories of the other server.
            tree.setSelectedFolder();
            assertFalse(link.getChildren().isEmpty());
            assertTrue(((CategoryTreeNode) link.getChildren().get(0)).get().isFremdKategorie());
        }
    }
}
