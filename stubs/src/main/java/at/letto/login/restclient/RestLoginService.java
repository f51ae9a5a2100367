package at.letto.login.restclient;

import at.letto.edit.restclient.EditStore;
import at.letto.security.LettoToken;
import at.letto.tools.rest.TokenException;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the REST client of the LeTTo login server, which can't be had here. It checks
 * name, password and school against the users of the shared EditStore and issues LettoTokens
 * signed with the given secret (or the configured jwt_secret) that expire after jwt_expiration ms.
 */
public class RestLoginService {

    /** temporary token → (login token, expiry), shared by all instances like one login server */
    private static final Map<String, Object[]> tempTokens = new ConcurrentHashMap<>();

    /** address of the server this stands in for */
    private final String uri;

    public RestLoginService(String uri) {
        this.uri = uri;
    }

    /** The token of a user, or null if name, password or school do not match. */
    public LettoToken jwtLogin(String username, String password, String school, String jwtSecret) {
        if (username == null || username.isBlank() || password == null) return null;
        return EditStore.get(uri).user(username.trim(), school)
                .filter(u -> password.equals(u.getPassword()))
                .map(u -> LettoToken.create(u.getUsername(), u.getId(), u.getIdSchule(), school, u.getRoles(),
                        u.getSprache(), expiry(), jwtSecret))
                .orElse(null);
    }

    /** As above, signed with the configured secret; the token string or null. */
    public String jwtLogin(String username, String password, String school) {
        LettoToken t = jwtLogin(username, password, school, EditStore.settings.getJwtSecret());
        return t == null ? null : t.getToken();
    }

    /** A new token with the same claims and a new expiry; the old one must still verify. */
    public LettoToken jwtRefresh(LettoToken token, String jwtSecret) {
        LettoToken t = new LettoToken(token.getToken(), jwtSecret);
        return LettoToken.create(t.getUsername(), t.getIdUser(), t.getIdSchule(), t.getSchool(), t.getRoles(),
                t.getSprache(), expiry(), jwtSecret);
    }

    /** As above for a token string signed with the configured secret. */
    public String jwtRefresh(String token) {
        String secret = EditStore.settings.getJwtSecret();
        return jwtRefresh(new LettoToken(token, secret), secret).getToken();
    }

    /** A short-lived one-time token that stands for the given login token (for the jump to another server). */
    public String jwtGetTempToken(LettoToken token, String jwtSecret) {
        new LettoToken(token.getToken(), jwtSecret);
        String temp = UUID.randomUUID().toString();
        long age = EditStore.settings.getMediumTempTokenAge() * 1000;
        tempTokens.put(temp, new Object[]{token, new Date(System.currentTimeMillis() + age)});
        return temp;
    }

    /** The login token for a temporary token, freshly signed with the configured secret; the temporary token is used up. */
    public String jwtTokenFromTempToken(String tempToken, String serverSecret) {
        Object[] e = tempToken == null ? null : tempTokens.remove(tempToken);
        if (e == null || ((Date) e[1]).before(new Date())) throw new TokenException("temp token invalid");
        LettoToken t = (LettoToken) e[0];
        return LettoToken.create(t.getUsername(), t.getIdUser(), t.getIdSchule(), t.getSchool(), t.getRoles(),
                t.getSprache(), expiry(), EditStore.settings.getJwtSecret()).getToken();
    }

    /** true for the own server and for another server whose seed names this address */
    public boolean ping() {
        EditStore store = EditStore.get(uri);
        return store == EditStore.get() || uri.equals(store.getAddress());
    }

    private static Date expiry() {
        return new Date(System.currentTimeMillis() + EditStore.settings.getJwtExpiration());
    }
}
