package beans.login;

import at.letto.edit.restclient.EditStore;

import beans.BeanSession;
import beans.QuestionListBean;
import beans.ToolbarBean;
import beans.TreeBean;
import beans.letto.ErrMsg;

import conf.ConfigUser;
import conf.VersionBean;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** Issue 17: temporary token, logout, theme and language, user settings, help, version, error page. */
class SessionExtrasTest {

    @AfterEach
    void reset() { EditStore.reset(); }

    static BeanSession lehrer() throws Exception {
        BeanSession s = BeanSession.login("lehrer", "lehrer");
        when(s.ec.getRequest()).thenReturn(mock(HttpServletRequest.class));
        return s;
    }

    static String redirect(BeanSession s) throws Exception {
        ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
        verify(s.ec, atLeastOnce()).redirect(url.capture());
        return url.getValue();
    }

    @Test
    void teacherJumpsToTheStudentSideWithATemporaryToken() throws Exception {
        try (BeanSession s = lehrer()) {
            s.bean(ToolbarBean.class).toLetto();
            String url = redirect(s);
            assertTrue(url.matches("/loginTempToken\\.jsf\\?token=[^&]+&methodCall=''"), url);
            try (BeanSession target = new BeanSession()) {          // loginTempToken.jsf on this machine
                LoginEdit l = target.bean(LoginEdit.class);
                target.params.put("methodCall", "''");
                l.setTempToken(url.replaceAll(".*token=|&.*", ""));
                l.doLoginTempToken();
                assertEquals("/letto.jsf", redirect(target));
                assertTrue(l.isLoggedIn() && l.isTeacher());      // letto.jsf offers the way back to main.jsf
            }
        }
    }

    @Test
    void wrongTemporaryTokenDoesNotLogIn() throws Exception {
        try (BeanSession s = new BeanSession()) {
            LoginEdit l = s.bean(LoginEdit.class);
            l.setTempToken("falsch");
            l.doLoginTempToken();
            assertEquals("/login.jsf", redirect(s));
            assertFalse(l.isLoggedIn());
        }
    }

    @Test
    void logoutEndsTheSessionAndShowsTheLoginPage() throws Exception {
        try (BeanSession s = lehrer()) {
            s.bean(LoginEdit.class).logout();
            verify(s.ec).invalidateSession();
            assertTrue(redirect(s).startsWith("/login.jsf"));
        }
    }

    @Test
    void themeAndLanguageSwitch() throws Exception {
        try (BeanSession s = lehrer()) {
            LoginEdit l = s.bean(LoginEdit.class);
            l.selTheme("arya");
            assertTrue(l.isDarkDesign());
            l.setLanguage("en");
            assertEquals("en", l.getLanguage());
        }
    }

    @Test
    void settingsAreSavedAndAppliedAtTheNextLogin() throws Exception {
        try (BeanSession s = lehrer()) {
            ConfigUser c = s.bean(ConfigUser.class);
            c.init();
            c.getUserconf().setLang("en");
            c.getUserconf().setDarkDesign(true);
            c.getAllUsers();
            c.getAboUsers().add("admin");
            c.getAboCategories();
            c.save();
            assertEquals("arya", s.bean(LoginEdit.class).getTheme());
        }
        try (BeanSession s = lehrer()) {
            LoginEdit l = s.bean(LoginEdit.class);
            assertEquals("en", l.getLanguage());
            assertEquals("arya", l.getTheme());
            ConfigUser c = s.bean(ConfigUser.class);
            c.init();
            assertTrue(c.getAboUsers().contains("admin"));
        }
    }

    @Test
    void helpForACategoryAndAQuestion() throws Exception {
        try (BeanSession s = lehrer()) {
            TreeBean tree = s.bean(TreeBean.class);
            ToolbarBean tb = s.bean(ToolbarBean.class);
            tree.getRoot();
            tree.selectCategory(4);
            tb.help();
            assertTrue(tb.getHelp().getHelp().contains("Kategorien ordnen die Fragen"));
            QuestionListBean qList = s.bean(QuestionListBean.class);
            qList.setSelectedQuestions(List.of(qList.getQuestionsInCategory().get(0)));
            qList.onQuestionSelect();
            tb.help();
            assertTrue(tb.getHelp().getHelp().startsWith("Question<br/>"));
        }
    }

    @Test
    void versionAndErrorPage() throws Exception {
        try (BeanSession s = lehrer()) {
            assertEquals("1.0-local", s.bean(VersionBean.class).getVersion());
            assertEquals("1", s.bean(LoginEdit.class).getRevNr());
            s.params.putAll(Map.of("header", "Speichern fehlgeschlagen", "stack", "at X", "typ", "ERROR"));
            ErrMsg e = s.bean(ErrMsg.class);
            e.define();
            assertEquals("Speichern fehlgeschlagen", e.getHeader());
            assertEquals("ERROR", e.getTyp());
            s.params.remove("stack");                                // e.g. a 404 reaches error.jsf without one
            ErrMsg noStack = new ErrMsg();
            noStack.define();
            assertEquals("ERROR", noStack.getTyp());
        }
    }
}
