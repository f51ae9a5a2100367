/*
 * Tests the session features beyond the plain login, each in its own BeanSession closed by
 * try-with-resources: a teacher jumping to the student page with a temporary token, a wrong token,
 * logout, user settings kept across logins, and context help. lehrer() opens a session logged in
 * as teacher, and redirect() reads the URL last passed to the mocked external context's redirect.
 * The settings test relies on what one session saves being seen by a later session in the same
 * test, so the shared store is reset after each test.
 */
package beans.login;

import beans.BeanSession;
import beans.QuestionListBean;
import beans.ToolbarBean;
import beans.TreeBean;

import conf.ConfigUser;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** Temporary token, logout, user settings, help. */
class SessionExtrasTest {

    /**
     * Without this reset, the settings saved by one test (language "en", dark design,
     * subscription) would carry into the logins of later tests.
     */
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    static BeanSession lehrer() throws Exception {
        return BeanSession.login("lehrer", "lehrer");
    }

    /**
     * The captor records every redirect of the session, and getValue gives the last one, so after
     * the login redirect and a later one, the later one is returned; atLeastOnce fails the test if
     * there was none.
     */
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
            // The token must be non-empty and free of '&', and methodCall must be the two quotes.
            assertTrue(url.matches("/loginTempToken\\.jsf\\?token=[^&]+&methodCall=''"), url);
            // A fresh session without login plays the browser that opens the token URL.
            try (BeanSession target = new BeanSession()) {          // loginTempToken.jsf on this machine
                LoginEdit l = target.bean(LoginEdit.class);
                // Supplies the methodCall request parameter as the URL's query would.
                target.params.put("methodCall", "''");
                // Cuts everything up to "token=" and everything from '&' on, e.g.
                // "/loginTempToken.jsf?token=abc&methodCall=''" gives "abc".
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
        // startsWith is used because the login URL may carry more after the page name.
        try (BeanSession s = lehrer()) {
            s.bean(LoginEdit.class).logout();
            verify(s.ec).invalidateSession();
            assertTrue(redirect(s).startsWith("/login.jsf"));
        }
    }

    @Test
    void settingsAreSavedAndAppliedAtTheNextLogin() throws Exception {
        try (BeanSession s = lehrer()) {
            ConfigUser c = s.bean(ConfigUser.class);
            // init loads the user's settings before they are changed.
            c.init();
            c.getUserconf().setLang("en");
            c.getUserconf().setDarkDesign(true);
            c.getAllUsers();
            c.getAboUsers().add("admin");
            c.getAboCategories();
            c.save();
            // Dark design takes effect at once in the running session as the theme "arya".
            assertEquals("arya", s.bean(LoginEdit.class).getTheme());
        }
        // A new login reads back what the previous session saved: language, theme and the
        // subscription to "admin".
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
            // getRoot builds the category tree, which selectCategory needs.
            tree.getRoot();
            tree.selectCategory(4);
            tb.help();
            assertTrue(tb.getHelp().getHelp().contains("Kategorien ordnen die Fragen"));
            QuestionListBean qList = s.bean(QuestionListBean.class);
            // Selecting a question makes help() answer for the question instead of the category.
            qList.setSelectedQuestions(List.of(qList.getQuestionsInCategory().get(0)));
            qList.onQuestionSelect();
            tb.help();
            assertTrue(tb.getHelp().getHelp().startsWith("Question<br/>"));
        }
    }
}
