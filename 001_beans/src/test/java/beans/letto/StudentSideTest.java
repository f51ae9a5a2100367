/*
 * Logs in as a student and checks the letto.jsf beans. LettoMainBean.navigate opens a tree node
 * and ViewMangement reports the view name. DashboardBean is built by hand for each check because
 * it is request scoped. The tests also cover the grades of a subject and the password change in
 * UserProfileBean. Tests that change the store reset it in a finally block, since this class has
 * no per-test reset.
 */
package beans.letto;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.tools.enums.Semestrierung;

import beans.BeanSession;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.login.UserProfileBean;
import beans.tree.TestTreeNode;

import conf.Config;

import javax.faces.application.FacesMessage;

import org.junit.jupiter.api.Test;
import org.primefaces.context.PrimeRequestContext;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** The student's letto.jsf (tree and sub-views, dashboard, grades, password) on the stand-ins' seed. */
class StudentSideTest {

    /**
     * Returns the first node of the given type whose name ends with the given text, and fails if
     * none matches.
     */
    static TestTreeNode node(LettoMainBean main, String type, String name) {
        return main.getTree().getChildrenAll().stream().filter(n -> n.getType().equals(type) && n.getName().endsWith(name))
                .findFirst().orElseThrow();
    }

    @Test
    void eachNodeOpensItsView() throws Exception {
        try (BeanSession s = BeanSession.login("schueler1", "schueler1")) {
            LettoMainBean main = s.bean(LettoMainBean.class);
            ViewMangement vm = s.bean(ViewMangement.class);
            // Each row holds a node type, a name suffix and the view that node must open. The rows
            // run from dashboard down to a test, and the last row leaves the test open.
            String[][] views = {{"dash", "Dashboard", "dashboard"}, {"current", "Akt. Schuljahr", "start"},
                    {"main", "Schuljahre", "showSchuljahr"}, {"user", "Mein Profil", "userProfile"}, {"default", "1AHEL", "uebersicht"},
                    {"folderLK", "Angewandte Mathematik", "folder"}, {"folder", "Unterlagen", "folder"}, {"test", "1. Test", "tests/testStart"}};
            for (String[] v : views) {
                main.navigate(node(main, v[0], v[1]));
                assertEquals(v[2], vm.getViewName(), v[1]);
                assertTrue(main.getTitle().endsWith(v[1]));
            }
            // After the loop the test is open, so the breadcrumb has five entries.
            assertEquals(5, main.getBreadcrumbPath().size());          // root › year › class › subject › test
            assertEquals("1. Test", s.bean(TestBean.class).getTest().getName());
            TestTreeNode link = node(main, "link", "Formelsammlung");
            ((ActivityDto) link.get()).getLink().setLinkAdress("www.example.org/ohne-schema");
            main.navigate(link);                                        // opens its address as the teacher's tree does, view and selection stay
            assertTrue(PrimeRequestContext.getCurrentInstance(s.fc).getScriptsToExecute().toString().contains("window.open('https:\\/\\/www.example.org\\/ohne-schema'"));
            assertEquals("tests/testStart", vm.getViewName());
            assertTrue(main.getTitle().endsWith("1. Test"));
        }
    }

    /**
     * The three setters run before init.
     */
    static DashboardBean dashboard(BeanSession s) throws Exception {   // request scoped: a new one per request
        DashboardBean d = new DashboardBean();
        d.setL(s.bean(LoginEdit.class)); d.setConfig(s.bean(Config.class)); d.setMain(s.bean(LettoMainBean.class));
        d.init();
        return d;
    }

    @Test
    void dashboardListsTheOpenAttempt() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            TestBean tests = s.bean(TestBean.class);
            assertTrue(tests.loadTest(31));
            // Test 31 has no attempt yet, so two tests are not started. After the start, activity
            // 23 is open and only 24 remains unstarted.
            assertEquals(2, dashboard(s).getNotStarted().size());
            tests.setTestPassword("geheim");
            tests.startTest();
            DashboardBean d = dashboard(s);
            assertEquals(23, d.getOpen().get(0).getId());             // the test's activity
            assertEquals(24, d.getNotStarted().get(0).getId());        // only the other test
        } finally {
            // The started attempt is stored, so the store is reset even when an assertion fails.
            BeanSession.resetStore();
        }
    }

    @Test
    void gradesOfTheSubject() throws Exception {
        try (BeanSession s = BeanSession.login("schueler1", "schueler1")) {
            LettoMainBean main = s.bean(LettoMainBean.class);
            // Grades for subject 11 cover the whole school year for the logged-in user, taken from
            // the login token.
            main.schuelerBeurteilungen(11, s.bean(LoginEdit.class).getToken().getIdUser(), Semestrierung.GanzesJahr, "");
            assertEquals("Gut (2)", main.getSchuelerErgebnisse().getNote());
            assertEquals(87.5, main.getSchuelerErgebnisse().getErgebnisse().get(0).getProz(), 0.01);
        }
    }

    @Test
    void passwordChangeNeedsTheOldPasswordAndTheSameRepetition() throws Exception {
        try (BeanSession s = BeanSession.login("schueler2", "schueler2")) {
            UserProfileBean u = s.bean(UserProfileBean.class);
            u.setPwdOld("schueler2"); u.setPwd("   "); u.setPwdRepeat("   ");
            u.changePwd();                                             // refused by the server: no success message
            // A blank new password must produce no INFO message. Then a mismatched repetition and
            // then a wrong old password must each leave neu1 unusable. Only the fourth call, with
            // all three fields right, changes the password.
            verify(s.fc, never()).addMessage(isNull(), argThat(m -> m.getSeverity() == FacesMessage.SEVERITY_INFO));
            u.setPwd("neu1"); u.setPwdRepeat("neu2");
            u.changePwd();
            assertFalse(BeanSession.login("schueler2", "neu1").bean(LoginEdit.class).isLoggedIn());
            u.setPwdOld("falsch"); u.setPwdRepeat("neu1");
            u.changePwd();
            assertFalse(BeanSession.login("schueler2", "neu1").bean(LoginEdit.class).isLoggedIn());
            u.setPwdOld("schueler2");
            u.changePwd();
            assertTrue(BeanSession.login("schueler2", "neu1").bean(LoginEdit.class).isLoggedIn());
        } finally {
            BeanSession.resetStore();
        }
    }
}
