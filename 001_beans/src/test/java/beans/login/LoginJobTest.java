package beans.login;

import beans.BeanSession;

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
            assertTrue(s.bean(LoginEdit.class).isLoggedIn());
        }
        try (BeanSession s = BeanSession.login("schueler1", "schueler1")) {
            verify(s.ec).redirect("/letto.jsf");
        }
    }
}
