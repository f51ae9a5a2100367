package beans.login;

import beans.BeanSession;

import javax.faces.application.NavigationHandler;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.lifecycle.Lifecycle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** The login job through login.jsf's bean: a wrong password stays with a message, a teacher goes to main.jsf, a student to letto.jsf. */
class LoginJobTest {

    @Test
    void loginSendsEachUserToHisPage() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "falsch")) {
            verify(s.ec).redirect("/login.jsf");
            assertTrue(s.bean(LoginEdit.class).getMsg().startsWith("Login nicht erfolgreich!"));
            assertFalse(s.bean(LoginEdit.class).isLoggedIn());
        }
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            verify(s.ec).redirect("/main.jsf");
            verify(s.request).changeSessionId();                        // the session id from before the login is worth nothing
            assertTrue(s.bean(LoginEdit.class).isLoggedIn());
        }
        try (BeanSession s = BeanSession.login("schueler1", "schueler1")) {
            verify(s.ec).redirect("/letto.jsf");
        }
    }

    /** LogCheck sends a visitor without login on every page but the open ones (login, error, info, ...) to login.jsf */
    @Test
    void onlyTheOpenPagesGoWithoutLogin() throws Exception {
        try (BeanSession s = new BeanSession()) {
            LogCheck check = s.bean(LogCheck.class);
            NavigationHandler nh = s.fc.getApplication().getNavigationHandler();
            for (String view : new String[]{"/login.xhtml", "/loginTempToken.xhtml", "/error.xhtml", "/info.xhtml", "/main.xhtml", "/testresult.xhtml"}) {
                when(s.fc.getViewRoot().getViewId()).thenReturn(view);
                check.afterPhase(new PhaseEvent(s.fc, PhaseId.RESTORE_VIEW, mock(Lifecycle.class)));
            }
            verify(nh, times(2)).handleNavigation(s.fc, null, "logout");
        }
    }
}
