/*
 * Holds the REST clients this JSF application uses to reach other services. Each client is built
 * on first request from the URIs and credentials the base configuration supplies, and then reused.
 * Clients for foreign servers are cached in a map keyed by a separator-joined ip and school
 * string, and their JWT tokens are also kept in the user session, which decides whether a cached
 * client may be reused. The image services take the host name of the current faces request, so
 * they must first be requested while one is running. The plugin manager has the internal plugin
 * connection service registered when it is created.
 */
package conf;

import at.letto.basejsf.config.BaseMicroServiceConfigurationJSF;
import at.letto.config.LeTToProperties;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.FremdEditService;
import at.letto.export.restclient.ExportService;
import at.letto.export.restclient.RestExportService;
import at.letto.frontend_client.rest.RestFrontendService;
import at.letto.globalinterfaces.ImageService;
import at.letto.dorreza.restclient.RestDorrezaService;
import at.letto.login.restclient.RestLoginService;
import at.letto.plugins.restclient.BasePluginManagerService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.plugins.service.PluginConnectionServiceIntern;
import at.letto.question.restclient.QuestionRestService;
import at.letto.question.restclient.TestQuestionRestService;
import at.letto.service.base.BaseImageService;
import at.letto.setup.restclient.RestSetupService;
import at.letto.setup.restclient.SetupService;
import at.letto.tools.Cmd;
import at.letto.tools.LogService;

import beans.login.SessionManagement;
import beans.login.UserSession;

import java.util.HashMap;

import javax.faces.context.FacesContext;

import lombok.Getter;

public class MicroServiceConfiguration extends BaseMicroServiceConfigurationJSF {

    @Getter
    private PluginManagerService pluginManagerService = null;

    /**
     * Read only through getLettoEditService, which creates it on first use.
     */
    private EditService editService;

    public EditService getEditService() { return getLettoEditService(); }

    @Getter
    private HashMap<String, FremdEditService> fremdServerServices = new HashMap<String, FremdEditService>();

    @Getter
    private RestFrontendService restFrontendService;

    @Getter
    private QuestionRestService questionService;

    @Getter
    private TestQuestionRestService testQuestionService;

    @Getter
    private RestDorrezaService dorrezaService;

    @Getter
    private SetupService setupService;

    @Getter
    private ExportService exportService;

    public LeTToProperties getLeTToProperties() { return leTToProperties; }

    @Getter
    private RestLoginService loginService;

    @Getter
    ImageService pluginImageService;

    @Getter
    ImageService imageService;

    @Getter ImageService fotoService;

    public MicroServiceConfiguration(LeTToProperties leTToProperties) {
        super(leTToProperties);
    }

    /**
     * Without arguments the configuration starts from an empty property map.
     */
    public MicroServiceConfiguration(){ super(new LeTToProperties(new HashMap<>())); }



    public ExportService getExportService() {
        if (exportService == null) {
            // Created once with the fixed user name and the password from the base configuration;
            // later calls return the same client, as do the other lazy getters below.
            exportService = new RestExportService(getExportServiceUri(), "user", getUserUserPassword());
        }
        return exportService;
    }


    public EditService getLettoEditService() {
        if (editService == null) {
            editService = new EditService(getLettoEditServiceUri());
        }
        return editService;
    }

    public FremdEditService getFremdEditService(String link, UserSession session) {
        // The category id in the link is dropped here, since only ip and school reach the key, so
        // links that differ only in category share one cached client.
        FremdServerDto fremdServer = loadFremdServerInfo(link);
        return getFremdEditService(fremdServer.getIp(), fremdServer.getSchool(), session);
    }

    public FremdEditService getFremdEditService(String ip, String school, UserSession session) {
        if (fremdServerServices == null) {
            fremdServerServices = new HashMap<>();
        }
        final String key = defineFremdIpLink("", ip, school);
        // Without a session a cached client is returned as it is, keeping whatever token it last
        // had.
        if (fremdServerServices.containsKey(key) && session == null) {
            return fremdServerServices.get(key);
        } else if (fremdServerServices.containsKey(key)) {
            // With a session, the token stored there for this key overwrites the cached one; if
            // the session has none, control falls through to a new login that replaces the cache
            // entry.
            fremdServerServices.get(key).setToken(session.getFremdServerTokens().get(key));
            if (!Cmd.isEmpty(fremdServerServices.get(key).getToken())) {
                return fremdServerServices.get(key);
            }
        }

        EditService service = new EditService(ip);
        RestLoginService loginServiceExchange = new RestLoginService(ip);
        // An unreachable server or an empty login token yields null instead of a client, and
        // nothing is cached or put into the session.
        if (!loginServiceExchange.ping()) {
            return null;
        }
        String token = loginServiceExchange.jwtLogin("user", getUserUserPassword(), school);
        if (Cmd.isEmpty(token)) {
            return null;
        }
        // The new client is cached and its token is also stored in the session, if there is one,
        // so later calls with the same session reuse it.
        FremdEditService fremdService = new FremdEditService(service, token);
        fremdServerServices.put(key, fremdService);
        if (session != null) session.getFremdServerTokens().put(key, token);
        return fremdService;

    }

    public static String defineFremdIpLink(String idCat, String ip, String school) {
        // The category id comes first, so with an empty one the key starts with the separator,
        // e.g. ip "h" and school "s" give separator, "h", separator, "s".
        return idCat + SessionManagement.ipTrenner + ip + SessionManagement.ipTrenner + school;
    }

    public static FremdServerDto loadFremdServerInfo(String link) {
        // split treats the separator as a regular expression. A non-numeric first part leaves the
        // category at 0, and fewer than three parts make the array access fail, which returns
        // category 0 with empty ip and school.
        String[] parts = link.split(SessionManagement.ipTrenner);
        try {
            int idCat = 0;
            try {
                idCat = Integer.parseInt(parts[0]);
            } catch (Exception e1) {
            }
            return new FremdServerDto(idCat, "https://" + parts[1], parts[2]);
        } catch (Exception e) {
            return new FremdServerDto(0, "", "");
        }
    }

    public RestFrontendService getRestFrontendService() {
        if (restFrontendService == null) {
            restFrontendService = new RestFrontendService(getLettoFrontendEditServiceUri(), "user", getUserUserPassword(), -1, "");
        }
        return restFrontendService;
    }


    public QuestionRestService getQuestionService() {
        if (questionService == null) {
            questionService = new QuestionRestService(getQuestionServiceUri(), "user", getUserUserPassword());
        }
        return questionService;
    }

    public TestQuestionRestService getTestQuestionService() {
        if (testQuestionService == null) {
            testQuestionService = new TestQuestionRestService(getQuestionServiceUri(), "user", getUserUserPassword());
        }
        return testQuestionService;
    }


    public SetupService getSetupService() {
        if (setupService == null)
            setupService = new RestSetupService("https://localhost:3096", "user", getUserUserPassword());
        return setupService;
    }

    public RestDorrezaService getDorrezaService() {
        if (dorrezaService == null) {
            dorrezaService = new RestDorrezaService(getDorrezaServiceUri());
        }
        return dorrezaService;
    }

    public RestLoginService getLoginService() {
        if (loginService == null){
            loginService = new RestLoginService(getLoginServiceUri());
        }
        return loginService;
    }


    public ImageService getPluginImageService() {
        if (pluginImageService == null) {
            try {
                // Outside a faces request getCurrentInstance returns null, so this fails and is
                // rethrown unchecked; the field stays null and the next call tries again.
                String server = FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
                String pathPlugins = leTToProperties.propertyString("pathImagesPlugins");
                String webPathImagesPlugins = leTToProperties.propertyString("webPathImagesPlugins");
                // The URL is the bare request host name followed by the configured web path, e.g.
                // host "srv" and path "/img/plugins" give "srv/img/plugins".
                String imgWeb = server + webPathImagesPlugins;
                pluginImageService = new BaseImageService(pathPlugins, imgWeb,true);
                LogService.logToTmpFile("URL-Plugin: " + ((BaseImageService)pluginImageService).getUrlPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return pluginImageService;
    }

    public ImageService getImageService() {
        if (imageService == null) {
            try {
                String server = FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
                String pathImages = leTToProperties.propertyString("pathImages");
                String webPath = leTToProperties.propertyString("webPathImages");
                String imgWeb = server + webPath;
                imageService = new BaseImageService(pathImages, imgWeb,true);
                LogService.logToTmpFile("URL-Image: " + ((BaseImageService)imageService).getUrlPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return imageService;
    }

    public ImageService getFotoImageService() {
        try {
            // Not cached: each call builds a new service on fixed local paths and returns null if
            // construction fails.
            return new BaseImageService("c:/opt/letto/images/photos","http://localhost/images/photos",true);
        } catch (Exception exception) {
            return null;
        }
    }

    public PluginManagerService getPluginManagerService() {
        if ( pluginManagerService == null ) {
            pluginManagerService = new BasePluginManagerService();
            // Registered only when the manager is first created, so the internal connection
            // service is added once.
            PluginConnectionService pIntern = new PluginConnectionServiceIntern();
            pluginManagerService.registerPluginConnectionService(pIntern);
        }
        return pluginManagerService;
    }

}
