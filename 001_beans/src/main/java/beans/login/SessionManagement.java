/*
 * Keeps, for the whole application, one UserSession per servlet session id, together with its
 * login token and any tokens for other servers. A timer started at construction refreshes these
 * tokens every five minutes through the login service and, for other servers, a RestLoginService
 * per address. When a session is removed, the last selected category, test path and tree choice it
 * recorded are saved through the edit service under that session's token. Lookups by session id
 * are shared by all methods through the concurrent map.
 */
package beans.login;

import at.letto.edit.restclient.EditService;
import at.letto.login.restclient.RestLoginService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.MsgException;

import beans.CategoryTreeNode;
import beans.tree.TestTreeNode;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.enterprise.context.ApplicationScoped;
import javax.servlet.http.HttpSession;

import lombok.Data;

@ApplicationScoped
@Data
public class SessionManagement implements Serializable {

    @Inject private Config config;
    /**
     * Separator inside the keys of the other-server token map; refreshTokens splits keys on it to
     * get the address back.
     */
    public static String ipTrenner = "-#-";

    private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    private final static int refreshTime = 5; //Minuten für Refresh
    private Timer refreshTokenTimer;
    @PostConstruct
    public void init() {
        refreshTokenTimer = new Timer();
        // Five minutes in milliseconds, 5*60*1000 = 300000, used both as the first delay and as
        // the period.
        long delay = refreshTime*60*1000/*MS*/;
        refreshTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTokens();
            }
        }, delay, delay);
    }
    /**
     * A token is refreshed while its expiry plus five minutes lies after now, so one that expired
     * three minutes ago is still refreshed, but one ten minutes past is not. Errors for one
     * session are swallowed, leaving that token unchanged, and the loop continues.
     */
    public void refreshTokens() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        if (mc == null) return;
        Date d = new Date();
        for (UserSession s : sessions.values()) {
            try {
                if (s.getToken() != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(s.getToken().getExpirationDate());
                    c.add(Calendar.MINUTE, refreshTime);
                    if (c.getTime().after(d)) {
                        LettoToken token = mc.getLoginService().jwtRefresh(s.getToken(), mc.getJwtSecret());
                        s.setToken(token);
                    }
                }
            } catch (Exception e) {
            }
            // alle fremden Tokens updaten
            s.getFremdServerTokens().keySet().forEach(k -> {
                try {
                    // Keys are defineFremdIpLink("", ip, school), so the address is the second part.
                    String parts[] = k.split(ipTrenner);
                    String ip = parts[1];
                    // A new client is built for each key on every run.
                    RestLoginService fremdService = new RestLoginService(ip);
                    if (s.getFremdServerTokens().get(k) != null) {
                        s.getFremdServerTokens().put(k, fremdService.jwtRefresh(s.getFremdServerTokens().get(k)));
                    }
                } catch (Exception e) {
                }
            });
        }
    }


    /**
     * Expects the id to have been registered by loginUser; nothing here handles an unknown id.
     */
    public LettoToken getToken(String sessionid) {
        return sessions.get(sessionid).getToken();
    }

    public void loginUser(HttpSession session, String name, LettoToken token) {
        if (session==null) throw new MsgException("errSessionNotFound");
        // Any earlier entry for the same session id is replaced by a fresh one with login time
        // now, empty selections and the category tree chosen.
        sessions.put(session.getId(), new UserSession(session,null,new ConcurrentHashMap<>(),null,new Date(),"","",false));
        UserSession userSession = sessions.get(session.getId());
        if (userSession == null) throw new MsgException("errSessionNotFound");
        userSession.setToken(token);
        userSession.setUser(name);
    }
    public void addFremdServerToken(String sessionId, String ip, String school, String token) {
        UserSession session = sessions.get(sessionId);
        if (session == null) return ;
        // The key has the form of MicroServiceConfiguration.getFremdEditService's keys, which the refresh splits again.
        session.getFremdServerTokens().put(MicroServiceConfiguration.defineFremdIpLink("", ip, school),token);
    }



    //------------------------------------------------
    // Rufe einen Edit Service auf
    //------------------------------------------------
    protected EditService editService;
    /**
     * Fetched from the configuration on first use and cached for later calls.
     */
    public EditService getEditService() {
        if (editService == null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            editService= mc.getLettoEditService();
        }
        return editService;
    }

    public void removeSession(String id) {
        if (sessions.containsKey(id)) {
            UserSession session = sessions.remove(id);
            if (session!=null) {
                // The three settings are saved with the removed session's own token before it is
                // dropped; the tree choice is stored as "1" or "0".
                getEditService().conf.saveConf("lastSelectedCategory",session.getLastSelectedCategory(), session.getToken().getToken());
                getEditService().conf.saveConf("lastSelectedTest",session.getLastSelectetTestCategory(), session.getToken().getToken());
                getEditService().conf.saveConf("isTestTree",session.isSelTestTree() ? "1":"0", session.getToken().getToken());
            }
        }
    }
    /**
     * Counts sessions, so a user logged in twice is counted twice, unlike getCurrentUsers, which
     * removes duplicate names.
     */
    public int getAnzahlUser(){ return sessions.size();}
    public List<String> getCurrentUsers() { return sessions.values().stream().map(u -> u.getUser()).distinct().collect(Collectors.toList());}

    public void storeCategoryPath(CategoryTreeNode node, String sessionId) {
        UserSession session = sessions.get(sessionId);
        if (session != null) {
            session.setLastSelectedCategory("" + node.get().getId());
            session.setSelTestTree(false);
        }
    }
    public void storeTestPath(TestTreeNode node, String sessionId) {
        // Builds the path from the root down, skipping ancestors whose id is not positive: node 7
        // under parent 3 under a root with id 0 gives "3/7".
        String path = ""+node.getId();
        TestTreeNode parent = (TestTreeNode)node.getParent();
        while (parent != null) {
            if (parent.getId()>0) path = parent.getId()+"/"+path;
            parent=(TestTreeNode) parent.getParent();
        }
        UserSession session = sessions.get(sessionId);
        if (session != null) {
            session.setLastSelectetTestCategory(path);
            session.setSelTestTree(true);
        }
    }

}
