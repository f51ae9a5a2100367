package beans.login;

import at.letto.security.LettoToken;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Per-session state: the login token, tokens for other servers and the last tree selection.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class UserSession {
    private HttpSession session;
    private LettoToken token;
    /**
     * Keyed by server address and school; the value is the token for that server. Concurrent,
     * because the refresh timer iterates it while requests add tokens.
     */
    private Map<String,String> fremdServerTokens = new ConcurrentHashMap<>();
    private String user;
    private Date loginTime;

    //Speichert die zuletzt selektierte Kateogrie
    private String lastSelectedCategory;
    //Speichert den zuletzt selektiereten Testbaum
    private String lastSelectetTestCategory;
    //Speichert ob der Testbaum anstatt des Kategoriebaumes selektiert ist
    private boolean selTestTree = false;
}
