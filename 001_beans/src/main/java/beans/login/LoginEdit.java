/*
 * Session-scoped bean named "login" that keeps a user's login state, school choice, language and
 * theme for the JSF pages. init loads the school list from the edit service and builds a browser
 * warning from the User-Agent header. doLogin and doLoginTempToken get a LettoToken from the login
 * service and hand it to afterLogin, which renews the session id, registers the token with
 * SessionManagement, loads the user settings and redirects. Later calls such as isLoggedIn,
 * getToken, isAdmin and getSchule look the token up by the id of the stored session, so they rely
 * on afterLogin or setSession having set it. logout invalidates the whole HTTP session and
 * redirects to login.jsf with a msg parameter.
 */
package beans.login;

import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.edit.restclient.EditService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.LicenseKey;
import at.letto.tools.ServerStatus;

import beans.DTO;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.modelmapper.ModelMapper;
import org.primefaces.PrimeFaces;

@Named("login")
@SessionScoped
public class LoginEdit implements Serializable {
    private static final long serialVersionUID = 1L;

    @Inject
    private Config config;

    @Inject
    private SessionManagement sessionManagement;

    // Session
    private HttpSession session;

    // Sprache
    private Locale locale;

    // Fehlerhafte oder fehlende Lizenzdaten
    private boolean licenceError = false;

    // Token-String
    private String tempToken = "";

    // Lizenzdaten zu der aktuellen Server-Lizenz / Server
    private LicenseKey license;

    // Login-Name
    private String userName;

    // Passwort
    private String pwd;

    // Url der ursprünglich angeforderten Seite vor dem Login
    private String url;

    // dunkles Design ?
    private boolean darkDesign = false;

    // aktuelles PrimeFaces-Theme
    private String theme = "saga";

    // Name des eingeloggten Benutzers
    private String user = "";

    // Message die an der Loginseite angezeigt werden soll
    private String msg = "";

    private ModelMapper modelMapper = new ModelMapper();

    /**
     * Filled by init and onLoad from the edit service; selSchule, loadToken and afterLogin pick
     * the current school from this list.
     */
    private List<SchoolLoginDto> schulen= new Vector<>();

    /**
     * The chosen school; it stays null until selSchule, loadToken, afterLogin or setSchule sets
     * it.
     */
    private SchoolLoginDto schule;

    /**
     * Set by changeSchule to the school image; getServerIcon builds its HTML from getSchule
     * instead of this field.
     */
    private String serverIcon;

    private EditService editService;

    private MicroServiceConfiguration mc;

    /**
     * Short school name; when it is set, selSchule prefers the matching entry and
     * renderSchulauswahl hides the school choice.
     */
    private String school;

    private String browserInfos;

    /**
     * HTML snippet built in init; it stays null for Firefox 88 or later and for Chrome 87 or
     * later.
     */
    private String browserWarning;



    /**
     * Group 4 captures the version digits after "Firefox/" or "Chrome/"; for example
     * "Chrome/120.0" yields 120.
     */
    private static Pattern checkBrowser = Pattern.compile("((Firefox)|(Chrome))/(\\d+)");

    private List<String> logins = Arrays.asList("l-usera", "l-usera (Admin)", "l-userb", "first.last");

    private String selUser;

    /**
     * Looks the user session up by the stored session's id, so it needs session to be set by
     * afterLogin or setSession first.
     */
    public UserSession loadUserSession() {
        return sessionManagement.getSessions().get(session.getId());
    }

    /**
     * Sets English on the first call that finds a view root and applies it to that view; without a
     * FacesContext or view root it returns null and tries again on the next call.
     */
    public Locale getLocale() {
        if (locale == null && FacesContext.getCurrentInstance()!=null && FacesContext.getCurrentInstance().getViewRoot()!=null) {
            locale = new Locale("en");
            FacesContext.getCurrentInstance().getViewRoot().setLocale(locale);
        }
        return locale;
    }

    /**
     * Any exception, including the one from a null session before login, yields null, which
     * isLoggedIn reads as logged out.
     */
    public LettoToken getToken() {
        try {
            return sessionManagement.getToken(session.getId());
        } catch( Exception e) {}
        return null;
    }

    /**
     * Same lookup as getToken but returns the raw token string that the edit service calls, such
     * as getRevNr, pass along.
     */
    public String getLoginToken() {
        try {
            return sessionManagement.getToken(session.getId()).getToken();
        } catch( Exception e) {}
        return null;
    }

    /**
     * Any theme other than "saga" counts as dark; the redirect to the current URI makes the new
     * theme take effect.
     */
    public void selTheme(String theme) {
        this.theme = theme;
        darkDesign = !theme.equals("saga");
        reloadPage();
    }

    /**
     * Choice order: the entry whose short name equals school replaces schule; otherwise an already
     * chosen schule is kept; otherwise the first list entry is taken. With no entries an empty
     * SchoolLoginDto is returned without being stored. Example: school "abc" with list [xyz, abc]
     * picks abc; with school empty and nothing chosen it picks xyz.
     */
    private SchoolLoginDto selSchule() {
        if (schulen==null) {
            schulen = DTO.get(editService.lehrerKlasse.loadSchulen());
        }
        if (!Cmd.isEmpty(school)) {
            schulen.stream().filter(s->s.getShortname().equals(school)).findFirst().ifPresent(s->{
                schule=s;
                System.out.println("Schule gewählt:" + schule.getShortname());
            });
        }
        if (schule==null && schulen.size()>0) {
            schule = schulen.get(0);
            System.out.println("Schule gewählt:" + schule.getShortname());
            return schule;
        }
        if (schule==null) return new SchoolLoginDto();
        return schule;
    }

    /**
     * An empty "servername" property makes redirectLettoServer stay on this application's own
     * context path.
     */
    public String getServer() {
        return mc.getLeTToProperties().propertyString("servername");
    }

    public String getRevision() {
        return ServerStatus.getRevision();
    }

    public String getSchulname() {
        return selSchule().getSchulname();
    }

    /**
     * On the first call it takes the short school name from the login token, so it needs a token;
     * after that it returns the cached school.
     */
    public SchoolLoginDto getSchule(){
        if (schule==null) {
            school = getToken().getSchool();
           return selSchule();
        }
        return schule;
    }

    /**
     * Embeds the school image as a base64 data URI in an img tag capped at 250 pixels high.
     */
    public String getServerIcon() {
        return "<img alt='Embedded Image' width='100%' src='data:image/jpg+xml;charset=utf-8;base64,"+getSchule().getImage()+"' style='max-height:250px'>";
    }

    public void changeSchule() {
        serverIcon = getSchule().getImage();
    }

    /**
     * Loads the global setting "revNr" with the user's token string.
     */
    public String getRevNr() {
        return DTO.get(editService.conf.loadGlobal("revNr",String.class,getLoginToken()));
    }

    /**
     * Runs once per session bean after injection and reads the current request's headers, so it
     * needs an active FacesContext.
     */
    @PostConstruct
    public void init() {
        mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        schulen = DTO.get(mc.getEditService().lehrerKlasse.loadSchulen());

        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        browserInfos = externalContext.getRequestHeaderMap().get("User-Agent");
        // Only the first "Firefox/" or "Chrome/" match counts; a User-Agent with neither gets the
        // non-Chrome/Firefox warning.
        Matcher match = checkBrowser.matcher(browserInfos);
        if (match.find()) {
            int ver = 0;
            // If the digits do not fit an int, ver stays 0 and the outdated warning follows.
            // Example: "Firefox/87" gives 87 < 88 and a warning.
            try {
                ver = Integer.parseInt(match.group(4));
            } catch (Exception e) {
                // int parameter konnte nicht gelesen werden
            }
            if (browserInfos.contains("Firefox") && ver<88) {
                browserWarning="<br><b>Achtung:</b> Sie verwenden einen veralteten Browser (Firefox: Version "+ver+"...)!<br/>Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
            } else if (browserInfos.contains("Chrome") && ver<87) {
                browserWarning="<br><b>Achtung:</b> Sie verwenden einen veralteten, chrome-basierenden Browser (Chrome-Version: "+ver+"...)!<br/>Bitte aktualisieren sie ihren Browser vor der Verwendung von LeTTo";
            }
        } else {
            browserWarning="<br><b>Achtung:</b> Sie verwenden einen Browser, der nicht auf Chrome oder Firefox basisert!<br/>Es können somit bei der Verwendung von LeTTo Probleme entstehen.";
        }

    }

    /**
     * Replaces the school list loaded in init; schule and school are left as they are.
     */
    public void onLoad() {
        schulen = DTO.get(mc.getEditService().lehrerKlasse.loadSchulen());
    }


    public boolean isLoggedIn() {
        return getToken()!=null;
    }

    /**
     * Without a chosen school it takes the first list entry, so an empty list throws
     * IndexOutOfBoundsException. A missing login service throws RuntimeException "noLoginService",
     * and a null result from jwtLogin means the login failed.
     */
    private LettoToken loadToken(String name, String pwd, boolean msg) {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        if (schule==null) schule=schulen.get(0);
        String school = schule.getShortname();
        if (mc!=null && mc.getLoginService()!=null) {
            return mc.getLoginService().jwtLogin(name,pwd,school,mc.getJwtSecret());
        } else throw new RuntimeException("noLoginService");
    }

    /**
     * On failure msg is set after the redirect call; it still reaches the login page because this
     * session-scoped bean outlives the redirect. The empty return means no JSF navigation, as the
     * response is already complete.
     */
    public String doLogin() {
        LettoToken token = loadToken(userName,pwd,false);
        if (token==null) {
            redirect("login.jsf");
            msg="Login nicht erfolgreich!<br>Bitte prüfen Sie Benutzername und Passwort.";
            return "";
        } else return afterLogin(token);
    }

    /**
     * Exchanges tempToken for a JWT using the server secret and checks it with the JWT secret; any
     * RuntimeException during the exchange or the check counts as a failed login.
     */
    public String doLoginTempToken() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        LettoToken token;
        try { token = new LettoToken(mc.getLoginService().jwtTokenFromTempToken(tempToken,mc.getServerSecret()),mc.getJwtSecret()); } catch (RuntimeException e) { token = null; }
        if (token==null) {
            redirect("login.jsf");
            msg="Anmeldung nicht möglich: der Anmelde-Link ist ungültig oder abgelaufen.";
            return "";
        } else return afterLogin(token);
    }

    /**
     * Order matters: the session id is renewed first, then the token is stored, then the user
     * settings are loaded and a redirect ends the request.
     */
    private String afterLogin(LettoToken token) {
        // Login erfolgreich => Schüler werden auf "letto.jsf", alle anderen auf "main.jsf" weitergeleitet
        msg = "";

        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        // the login user's HTTP session gets a new id, so an id handed out before the login is worth nothing
        HttpSession session = (HttpSession) context.getSession(true);
        ((HttpServletRequest) context.getRequest()).changeSessionId();
        // The id change happens before storeTokenInSession, so the token is registered with the
        // session as it is after the change, and getToken later finds it through this session's
        // id.
        this.session = session;

        // store token & user
        storeTokenInSession(token);

        // Konfiguration für den User laden
        UserLettoConfigDto userconf = DTO.get(config.getMicroServiceConfiguration().getEditService().conf.loadUserConf(token.getToken()));
        // Without user settings the language falls back to German and the dark design stays as it
        // was.
        if (userconf != null) {
            setDarkDesign(userconf.isDarkDesign());
            setLanguage(userconf.getLang());
        } else {
            setLanguage("de");
        }

        // Sprung über redirectLettoServer (loginTempToken.jsf?methodCall='…'): zur angegebenen Seite dieses Programms (z.B. load.jsf?…), sonst letto.jsf
        String methodCall = context.getRequestParameterMap().get("methodCall");
        if (methodCall != null) { methodCall = methodCall.replace("'", ""); redirect(methodCall.matches("\\w[\\w/]*\\.jsf(\\?.*)?") ? methodCall : "letto.jsf"); return ""; }

        if (token.isStudent()) {
            // einloggen in die letto-seite
            redirect("letto.jsf");
            return "";
        } else {
            // Teachers get the school whose id equals the token's school id, if the list has one;
            // otherwise the earlier choice stays.
            schulen.stream().filter(s->s.getId()==token.getIdSchule().intValue()).findFirst().ifPresent(s->schule=s);
            redirect("main.jsf");
            return "";
        }
    }

    private void storeTokenInSession(LettoToken token) {

        // retrieve the current external Context
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();

        // create new HTTP Session for login user
        HttpSession session = (HttpSession) context.getSession(true);

        // login user
        sessionManagement.loginUser(session, user, token);
    }

    public String logout() {
        return logout("");
    }

    /**
     * Invalidating ends the HTTP session that holds this bean. Example: logout("x") redirects to
     * "<context>/login.jsf?msg=x", and logout() sends an empty msg.
     */
    public String logout(String msg) {
        // Reset Username
        user = null;

        String params="?msg="+msg;

        clearSession();

        redirect("login.jsf"+params);
        return "";
    }

    /**
     * The path is relative to the context path. responseComplete stops the JSF lifecycle so
     * nothing is rendered after the redirect; an IOException is only printed.
     */
    public static void redirect(String path) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        String base = ec.getRequestContextPath();
        String url = base + "/" + path;
        try {
            ec.redirect(url);
            FacesContext.getCurrentInstance().responseComplete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearSession() {
        FacesContext.getCurrentInstance()
                .getExternalContext().invalidateSession();
    }

    /**
     * Needs a logged-in session, because getToken returns null without one.
     */
    public boolean isAdmin() {
        return getToken().getRoles().contains("admin");
    }

    public boolean isTeacher() {
        return getToken().getRoles().contains("teacher");
    }

    /**
     * locale is null until getLocale or setLanguage has set it.
     */
    public String getLanguage() {
        return locale.getLanguage();
    }

    /**
     * An empty language becomes "de". The locale goes to the current view, and the language is
     * sent to a client script only after jsString escaping.
     */
    public void setLanguage(String language) {
        if (Cmd.isEmpty(language)) {
            language = "de";
        }
        locale = new Locale(language);
        FacesContext.getCurrentInstance().getViewRoot().setLocale(locale);
        PrimeFaces.current().executeScript("iconmode='pi';setLocale('"+jsString(language)+"')");
    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Redirects to the request URI without its query string; an IOException is shown as a page
     * message.
     */
    public static void reloadPage() {
        try {
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
        } catch (IOException e) {
            Msg.err("Fehler beim Neu-Laden der Seite", "");
        }
    }

    /**
     * Creates a session if none exists yet, so the call always returns an id.
     */
    public String getSessionId() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpSession session = (HttpSession) context.getSession(true);

        return session.getId();
    }

    /**
     * Joins the servlet container info with the JSF package's manifest title and version, either
     * of which may be null when the manifest lacks them.
     */
    public String getVersionInfo() throws UnknownHostException {
        Package p = FacesContext.class.getPackage();
        ServletContext servletContext = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
        return servletContext.getServerInfo() + " " + p.getImplementationTitle() + " " + p.getImplementationVersion();
    }

    /**
     * True only with more than one school and no preset short school name.
     */
    public boolean renderSchulauswahl() {
        return schulen.size() > 1 && Cmd.isEmpty(school);
    }


    public void redirectLettoServer(String methodCall) {

        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        ec.getRequestContextPath();
        if (mc!=null && mc.getLoginService()!=null) {
            String server = getServer();
            String token= mc.getLoginService().jwtGetTempToken(getToken(),mc.getJwtSecret());
            String url = (Cmd.isEmpty(server) ? ec.getRequestContextPath() : "https://" + server + "/letto"+getToken().getSchool()) + "/loginTempToken.jsf?token=" + token + "&methodCall='" + methodCall+"'";
            try {
                ec.redirect(url);
                FacesContext.getCurrentInstance().responseComplete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Msg.err("Microservices sind nicht konfiguriert oder nicht vorhanden!","Anmeldung nicht möglich.");
        }

    }

    /**
     * Collectors.toMap rejects null values, so a null data URI, short name or password throws
     * NullPointerException. When the application context path contains "war_exploded", the data
     * service URL is replaced by a fixed local address.
     */
    public Map<String, String> loadDataserviceParams() {
        SchoolLoginDto schule = getSchule();
        HashMap<String, String> params =
                Stream.of(
                        new String[][] {
                                { "dataserviceurl", schule.getDataUri() },
                                { "dataserviceIdSchule", ""+schule.getId() },
                                { "dataserviceSchool", schule.getShortname() },
                                { "dataserviceUser", "user" },
                                { "dataservicePassword", config.getMicroServiceConfiguration().getUserUserPassword() }
                        }
                ).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2)->v1, HashMap::new));
        if (FacesContext.getCurrentInstance().getExternalContext().getApplicationContextPath().contains("war_exploded")) {
            params.put("dataserviceurl", "http://localhost:8201");
        }
        return params;

    }

    public Config getConfig() {
        return config;
    }

    public SessionManagement getSessionManagement() {
        return sessionManagement;
    }

    public HttpSession getSession() {
        return session;
    }

    public boolean isLicenceError() {
        return licenceError;
    }

    public String getTempToken() {
        return tempToken;
    }

    public LicenseKey getLicense() {
        return license;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDarkDesign() {
        return darkDesign;
    }

    public String getTheme() {
        return theme;
    }

    public String getUser() {
        return user;
    }

    public String getMsg() {
        return msg;
    }

    public ModelMapper getModelMapper() {
        return modelMapper;
    }

    public List<SchoolLoginDto> getSchulen() {
        return schulen;
    }

    public EditService getEditService() {
        return editService;
    }

    public MicroServiceConfiguration getMc() {
        return mc;
    }

    public String getSchool() {
        return school;
    }

    public String getBrowserInfos() {
        return browserInfos;
    }

    public String getBrowserWarning() {
        return browserWarning;
    }

    public List<String> getLogins() {
        return logins;
    }

    public String getSelUser() {
        return selUser;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setSessionManagement(SessionManagement sessionManagement) {
        this.sessionManagement = sessionManagement;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setLicenceError(boolean licenceError) {
        this.licenceError = licenceError;
    }

    public void setTempToken(String tempToken) {
        this.tempToken = tempToken;
    }

    public void setLicense(LicenseKey license) {
        this.license = license;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDarkDesign(boolean darkDesign) {
        this.darkDesign = darkDesign;
        theme = darkDesign ? "arya" : "saga";   // das Theme folgt dem dunklen Design (wie selTheme umgekehrt)
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setModelMapper(ModelMapper modelMapper) {
        this.modelMapper = modelMapper;
    }

    /**
     * Replacing the list does not reset schule, which may still refer to an entry of the old list.
     */
    public void setSchulen(List<SchoolLoginDto> schulen) {
        this.schulen = schulen;
    }

    public void setSchule(SchoolLoginDto schule) {
        this.schule = schule;
    }

    public void setServerIcon(String serverIcon) {
        this.serverIcon = serverIcon;
    }

    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    public void setMc(MicroServiceConfiguration mc) {
        this.mc = mc;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setBrowserInfos(String browserInfos) {
        this.browserInfos = browserInfos;
    }

    public void setBrowserWarning(String browserWarning) {
        this.browserWarning = browserWarning;
    }

    public void setLogins(List<String> logins) {
        this.logins = logins;
    }

    public void setSelUser(String selUser) {
        this.selUser = selUser;
    }
}
