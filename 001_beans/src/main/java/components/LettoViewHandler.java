/*
 * Wraps another JSF view handler and passes every call through to it, except redirect URLs. For
 * redirects to main.jsf or login.jsf, it replaces the URL with an absolute https address built
 * from the "servername" and "school" properties. The configuration is loaded lazily from the
 * injected Config and cached in mc; if it cannot be loaded, the redirect URL is returned
 * unchanged.
 */
package components;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.util.List;
import java.util.Map;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

public class LettoViewHandler extends ViewHandlerWrapper {

    private ViewHandler wrappped;
    private MicroServiceConfiguration mc;
    public MicroServiceConfiguration getMc() {
        try {
            // Any exception from loading is swallowed, so mc stays null and the next call tries
            // again.
            if (mc==null) mc=conf.getMicroServiceConfiguration();
        } catch (Exception ex) {
        }
        return mc;
    }

    @Inject
    Config conf;

    public LettoViewHandler(ViewHandler wrappped) {
        super(wrappped);
        this.wrappped = wrappped;
    }

    public LettoViewHandler() {
    }

    @Override
    public ViewHandler getWrapped() {
        return this.wrappped;
    }

    @Override
    public String getActionURL(FacesContext context, String viewId) {
        return super.getActionURL(context, viewId);
    }

    @Override
    public String getRedirectURL(FacesContext context, String viewId, Map<String, List<String>> parameters, boolean includeViewParams) {
        String url = super.getRedirectURL(context, viewId, parameters, includeViewParams);
        mc=getMc();
        if (mc==null) return url; // keine Konfiguration verfügbar
        String school   = getMc().getLeTToProperties().propertyString("school");
        String server   = getMc().getLeTToProperties().propertyString("servername");
        if (url.contains("main.jsf")) {
            url = "https://" + server + "/letto" + school + "/main.jsf";
        } else if (url.contains("login.jsf")) {
            url = "https://" + server + "/letto" + school + "/login.jsf";
        }
        return url;
    }

    @Override
    public String getResourceURL(FacesContext context, String path) {
        return super.getResourceURL(context, path);
    }

}
