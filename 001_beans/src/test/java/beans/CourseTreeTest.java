/*
 * Builds and changes course activities through TestTreeBean and CreateActivityBean in a logged-in
 * session, as a teacher would in the dialogs. The helpers find tree nodes by type and name, create
 * a test under the subject "Angewandte Mathematik", and select pool questions from Elektrotechnik
 * in QuestionListBean; the clipboard then carries them into a folder or a test area. Most checks
 * reload the tree or show the area again, so they read what the store holds. Several tests use two
 * sessions, and the second one proves that the first session's saves were kept. The store
 * singleton is reset after each test.
 */
package beans;

import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.activity.ActivityDto;

import beans.CreateActivityBean.ACTIVITY_CREATE_MODE;
import beans.letto.LettoMainBean;
import beans.tree.TestTreeNode;

import java.util.List;
import java.util.Vector;

import javax.faces.component.UIComponent;
import javax.faces.component.behavior.Behavior;
import javax.faces.validator.ValidatorException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.primefaces.context.PrimeRequestContext;
import org.primefaces.event.ReorderEvent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

/** Folder, link and test with two groups and two areas; pool questions, points, grouping, order;
 *  hide, copy, delete; a duplicate test name refused; the student sees the new test. */
class CourseTreeTest {

    /**
     * Searches every node returned by getChildrenAll for a matching type whose name ends with the
     * given text, so a prefixed or numbered name still matches; it returns null when there is
     * none, which lets tests assert absence.
     */
    static TestTreeNode node(TestTreeNode root, String type, String name) {
        return root.getChildrenAll().stream().filter(n -> n.getType().equals(type) && n.getName().endsWith(name)).findFirst().orElse(null);
    }

    /** "Neuer Test" on the subject, filled in and saved as in the dialog; null keeps the preset groups or areas */
    static void newTest(BeanSession s, String name, String gruppen, String bereiche) throws Exception {
        // The subject is selected before createTest, just as the tree selection comes before
        // "Neuer Test" in the page.
        TestTreeBean tt = s.bean(TestTreeBean.class);
        CreateActivityBean ct = s.bean(CreateActivityBean.class);
        TestTreeNode subj = node(tt.getOnlineTests(), "folderLK", "Angewandte Mathematik");
        tt.setSelectedTestNode(subj);
        ct.createTest(subj, ACTIVITY_CREATE_MODE.TREE);
        ct.getTest().getTestEigenschaften().setName(name);
        // Each onChange call is needed after its setter so the dialog rebuilds the groups or areas
        // from the new text before saveTest.
        if (gruppen != null) { ct.setGruppenzahl(gruppen); ct.onChangeTestGruppe(); }
        if (bereiche != null) { ct.setTestBereich(bereiche); ct.onChangeBereich(); }
        ct.saveTest();
    }

    /** the first n questions of Elektrotechnik selected in the question list */
    static QuestionListBean selectPoolQuestions(BeanSession s, int n) throws Exception {
        // Category 4 is Elektrotechnik; subList throws if n is larger than its question count.
        s.bean(TreeBean.class).getRoot();
        s.bean(TreeBean.class).selectCategory(4);
        QuestionListBean q = s.bean(QuestionListBean.class);
        q.setSelectedQuestions(new Vector<>(q.getQuestionsInCategory().subList(0, n)));
        return q;
    }

    /**
     * Resets the store singleton so the tests don't see each other's activities.
     */
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    @Test
    void teacherBuildsATestTheStudentThenSees() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            CreateActivityBean ct = s.bean(CreateActivityBean.class);
            TestTreeNode subj = node(tt.getOnlineTests(), "folderLK", "Angewandte Mathematik");
            tt.setSelectedTestNode(subj);
            // The subject is selected again before each create so the folder, the link and the
            // test are all created under it.
            ct.createFolder(subj, ACTIVITY_CREATE_MODE.TREE);
            ct.getA().setName("Kapitel 1");
            ct.saveFolder();
            tt.setSelectedTestNode(subj);
            ct.createLink(subj, ACTIVITY_CREATE_MODE.TREE);
            ct.getA().setName("Wiki");
            ct.getA().getLink().setLinkAdress("www.example.org");
            ct.saveLink();
            tt.setSelectedTestNode(subj);
            ct.createTest(subj, ACTIVITY_CREATE_MODE.TREE);
            // "1. Test" already exists in the seed, so validation of that name throws.
            assertThrows(ValidatorException.class, () -> ct.validateTestName(null, null, "1. Test"));
            ct.getTest().getTestEigenschaften().setName("Schularbeit");
            ct.setGruppenzahl("2");
            ct.onChangeTestGruppe();
            // "A-50-30,B-50-30" gives two areas named A and B; with two groups, each group gets
            // both, hence "[2, 2]".
            ct.setTestBereich("A-50-30,B-50-30");
            ct.onChangeBereich();
            ct.saveTest();                                            // then "work with test"
            assertEquals("[2, 2]", tt.getInsertIntoTest().getTestGruppen().stream().map(g -> g.getBereiche().size()).toList().toString());

            QuestionListBean q = selectPoolQuestions(s, 3);
            // copyQuestion(false) puts the three selected questions on the clipboard; pasted into
            // the folder, they become three children.
            q.copyQuestion(false);                                    // pasted into a folder: one activity each
            TestTreeNode kapitel = node(tt.getOnlineTests(), "folder", "Kapitel 1");
            tt.setSelectedTestNode(kapitel);
            tt.insertClipToTest();
            assertEquals(3, kapitel.getChildCount());
            // Inserts the still-selected questions into group 0, area 0; showing that area lists
            // all 3 of them.
            tt.insTestQuestionFromToolbar(tt.getInsertIntoTest().getTestGruppen().get(0).getBereiche().get(0));
            tt.showBereich(tt.getInsertIntoTest().getTestGruppen().get(0).getBereiche().get(0), null);
            assertEquals(3, tt.getTestfragen().size());
            TestFrageDto first = tt.getTestfragen().get(0);
            first.setPoints(4);
            tt.onPointsTestfrage(first);
            // The second and third questions are grouped, so only one of them is drawn; the sum is
            // therefore 4 plus the points of the single group entry now at index 1.
            tt.setSelectedFragen(new Vector<>(tt.getTestfragen().subList(1, 3)));
            tt.groupTestQuestionStart();
            tt.groupTestQuestion();                                   // 1 of the 2 is drawn
            assertEquals(4 + tt.getTestfragen().get(1).getPoints(), tt.getSumPoints(), 1e-9);
            // Moving row 0 to index 2 puts the question with 4 points last.
            tt.onTestRowReorder(new ReorderEvent(mock(UIComponent.class), mock(Behavior.class), 0, 2));
            assertEquals(first.getId(), tt.getTestfragen().get(2).getId());
            tt.showBereich(tt.getInsertIntoTest().getTestGruppen().get(0).getBereiche().get(0), null);   // "Bereich anzeigen"
            assertEquals(first.getId(), tt.getTestfragen().get(2).getId());     // as the server holds it

            TestTreeNode test = node(tt.getOnlineTests(), "test", "Schularbeit");
            tt.setSelectedTestNode(test);
            // The first toggle hides the test, and the reload confirms this; the second toggle
            // makes it visible again, which the student session below needs.
            tt.changeVisibility();
            tt.reloadTree();
            test = node(tt.getOnlineTests(), "test", "Schularbeit");
            assertFalse(((ActivityDto) test.get()).getVisible());
            tt.setSelectedTestNode(test);
            tt.changeVisibility();
            // The copy goes to the clipboard, and pasting into Kapitel 1 creates a second
            // "Schularbeit" inside that folder.
            tt.copyActivity(false);
            TestTreeNode folder = node(tt.getOnlineTests(), "folder", "Kapitel 1");
            tt.setSelectedTestNode(folder);
            tt.insertClipToTest();
            assertNotNull(node(folder, "test", "Schularbeit"));
            tt.setSelectedTestNode(folder);
            tt.setMenuTestNode(node(tt.getOnlineTests(), "link", "Wiki"));   // menu opened on another node
            // The delete acts on the menu node Wiki and not on the selected folder, which stays
            // selected.
            tt.deleteActivity(false);
            assertNull(node(tt.getOnlineTests(), "link", "Wiki"));
            assertSame(folder, tt.getSelectedTestNode());
        }
        try (BeanSession st = BeanSession.login("schueler1", "schueler1")) {
            // A second login as schueler1 reads the same store, so it shows the test that was made
            // visible again.
            assertNotNull(node(st.bean(LettoMainBean.class).getTree(), "test", "Schularbeit"));
        }
    }

    /** A link opens its address on a click; a right click selects it and opens nothing. */
    @Test
    void linkOpensOnAClickNotOnARightClick() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            // The script list is taken once and read after each call to see what each call added.
            List<String> scripts = PrimeRequestContext.getCurrentInstance(s.fc).getScriptsToExecute();
            tt.setSelectedTestNode(node(tt.getOnlineTests(), "link", "Formelsammlung"));
            // The context menu only selects the link, so no redirect script may be queued.
            tt.onTestContextMenu();
            assertFalse(scripts.contains("redirectExternalLink();"));
            tt.onTestCategorySelect();
            assertTrue(scripts.contains("redirectExternalLink();"));
        }
    }

    /** A test opened again shows its groups and areas; a group added there gets the same areas. */
    @Test
    void reopenedTestKeepsItsAreasWhenAGroupIsAdded() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            // The first session creates the test with the preset group count and two areas; the
            // second session reopens it from the store.
            newTest(s, "Schularbeit", null, "A-50-30,B-50-30");
        }
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            CreateActivityBean ct = s.bean(CreateActivityBean.class);
            TestTreeNode test = node(tt.getOnlineTests(), "test", "Schularbeit");
            tt.setSelectedTestNode(test);
            // Reopening fills the dialog from the stored test, so the group count reads "1".
            ct.changeActivity(test, ACTIVITY_CREATE_MODE.TREE);
            assertEquals("1", ct.getGruppenzahl());
            ct.setGruppenzahl("2");
            ct.onChangeTestGruppe();
            ct.saveTest();
            // The added group repeats area names A and B, which gives "[A, B, A, B]" over both
            // groups.
            assertEquals("[A, B, A, B]", tt.getInsertIntoTest().getTestGruppen().stream()
                    .flatMap(g -> g.getBereiche().stream()).map(TestBereichDto::getName).toList().toString());
        }
    }

    /** The activity dialog keeps a name of the teacher's own when the mode changes and reads a stored default with "="
     *  in it. */
    @Test
    void activityDialogKeepsOwnNamesAndReadsDefaults() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            CreateActivityBean ct = s.bean(CreateActivityBean.class);
            TestTreeNode subj = node(tt.getOnlineTests(), "folderLK", "Angewandte Mathematik");
            ct.createTest(subj, ACTIVITY_CREATE_MODE.TREE);
            TestEigenschaftsDto t = ct.getTest().getTestEigenschaften();
            t.setName("Kleine Schularbeit 2");
            t.setMode("Schularbeit");
            // Changing the mode must not replace a name the teacher typed.
            ct.onChangeTestmode();
            assertEquals("Kleine Schularbeit 2", t.getName());
            // A password with '=' and the fixed order flag are stored as the default for this mode
            // by the next call.
            t.setPassword("a=b");
            t.setFixReihenfolge(true);
            ct.changeDefaultConfig();                                 // "Als Standard dieser Testart speichern"
        }
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            CreateActivityBean ct = s.bean(CreateActivityBean.class);
            ct.createTest(node(tt.getOnlineTests(), "folderLK", "Angewandte Mathematik"), ACTIVITY_CREATE_MODE.TREE);
            ct.getTest().getTestEigenschaften().setMode("Schularbeit");
            // A new session that picks the same mode reads the stored default, so the fixed order
            // flag comes back true.
            ct.onChangeTestmode();
            assertTrue(ct.getTest().getTestEigenschaften().isFixReihenfolge());
        }
    }

    /** A test with one group and two areas: clicked again it shows its areas, a question pasted into one is listed
     *  there, and the area shows the server's points when it is clicked again; a refused delete keeps the header. */
    @Test
    void testWithOneGroupShowsItsAreasAsTheServerHoldsThem() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            QuestionListBean q = s.bean(QuestionListBean.class);
            TestTreeNode subj = node(tt.getOnlineTests(), "folderLK", "Angewandte Mathematik");
            tt.setSelectedTestNode(subj);
            tt.onTestCategorySelect();
            // The menu node is a non-empty folder, so the delete is refused and the header stays
            // "AM".
            tt.setMenuTestNode(node(subj, "folder", "Unterlagen"));            // right-clicked in the middle list, not empty
            tt.deleteActivity(false);
            assertEquals("AM", q.getHeader());
            newTest(s, "Schularbeit", null, "A-50-30,B-50-30");
            tt.reloadTree();
            TestTreeNode test = node(tt.getOnlineTests(), "test", "Schularbeit");
            tt.setSelectedTestNode(test);
            tt.onTestCategorySelect();
            // The area node is looked up before the paste so the question can be pasted straight
            // into area B.
            TestTreeNode b = node(test, "testbereich", "B");
            selectPoolQuestions(s, 1);
            q.copyQuestion(false);
            tt.setSelectedTestNode(b);
            tt.insertClipToTest();
            assertEquals(1, tt.getTestfragen().size());
            // A negative point value is refused, so the store keeps the question's 1 point.
            tt.getTestfragen().get(0).setPoints(-1);
            tt.onPointsTestfrage(tt.getTestfragen().get(0));                   // refused
            // Clicking area A and then B again reloads B from the store, which shows 1.0 and not
            // -1.
            tt.setSelectedTestNode(node(test, "testbereich", "A"));
            tt.onTestCategorySelect();
            tt.setSelectedTestNode(b);
            tt.onTestCategorySelect();
            assertEquals(1.0, tt.getTestfragen().get(0).getPoints(), 1e-9);
        }
    }

    /** A test with two groups of one area each: a group node lists its area as the server holds it, and
     *  "Bereich anzeigen" selects the group node that holds the area. */
    @Test
    void groupOfOneAreaShowsWhatTheServerHolds() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            TestTreeBean tt = s.bean(TestTreeBean.class);
            // Two groups with the preset areas give each group node a single area.
            newTest(s, "Parallelgruppen", "2", null);
            TestTreeNode test = node(tt.getOnlineTests(), "test", "Parallelgruppen");
            tt.setSelectedTestNode(test);
            tt.onTestCategorySelect();
            selectPoolQuestions(s, 3);
            // The three selected questions go into the single area of group 0.
            tt.insTestQuestionFromToolbar(tt.getInsertIntoTest().getTestGruppen().get(0).getBereiche().get(0));
            // Clicking the first group node lists the questions of its single area.
            tt.setSelectedTestNode((TestTreeNode) test.getChildren().get(0));
            tt.onTestCategorySelect();
            assertEquals(3, tt.getTestfragen().size());
            // Showing group 1's area selects the second group node, the one that holds that area.
            tt.showBereich(tt.getInsertIntoTest().getTestGruppen().get(1).getBereiche().get(0), null);
            assertSame(test.getChildren().get(1), tt.getSelectedTestNode());
        }
    }
}
