package beans.login;

import at.letto.login.restclient.RestLoginService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.TokenException;

import beans.DTO;

import conf.MicroServiceConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The login job as LoginEdit joins it: the school from the edit service, the login service of the
 * configuration, the configured secret; on the stand-ins and their seed users.
 */
class LoginJobTest {

    @Test
    void loginChecksTheSeedUsersAndIssuesASignedToken() {
        MicroServiceConfiguration mc = new MicroServiceConfiguration();
        String school = DTO.get(mc.getLettoEditService().lehrerKlasse.loadSchulen()).get(0).getShortname();
        RestLoginService login = mc.getLoginService();
        String secret = mc.getJwtSecret();

        LettoToken teacher = login.jwtLogin("lehrer", "lehrer", school, secret);
        LettoToken read = new LettoToken(teacher.getToken(), secret);
        assertEquals("lehrer", read.getUsername());
        assertTrue(read.getRoles().contains("teacher"));
        assertFalse(read.isStudent());                       // -> main.jsf
        assertTrue(login.jwtLogin("schueler1", "schueler1", school, secret).isStudent()); // -> letto.jsf

        assertNull(login.jwtLogin("lehrer", "falsch", school, secret));
        assertNull(login.jwtLogin("", "lehrer", school, secret));
        assertThrows(TokenException.class, () -> new LettoToken(teacher.getToken(), secret + "x"));
    }
}
