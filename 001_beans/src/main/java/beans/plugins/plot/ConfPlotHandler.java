/*
 * Session-scoped bean for editing a plot plugin's definition, kept as multi-line text along with
 * the plugin's JavaScript initialisation code. Before each render the text is flattened to one
 * line with semicolons, set as the config of the inherited questionPlugin, and passed to the
 * injected pluginHandler to load the image. The adapt and reset actions first rewrite the text
 * through questionPlugin and then render the same way.
 */
package beans.plugins.plot;

import beans.PluginHandlerBean;

import java.io.Serializable;
import java.util.Map;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import plugins.PluginHandlerConfig;

/**
 * Plugin-Handler für das Konfigurieren des Plot-Plugins.
 */
@Named("confPlugin")
@SessionScoped
public class ConfPlotHandler extends PluginHandlerConfig implements Serializable {

    @Inject
    PluginHandlerBean pluginHandler;

    private static final long serialVersionUID = 1L;

    private String plotString = "";
    // Hier wird der JavaScript-Initialisierungscode des Plot-Plugins
    // reinkopiert
    private String jsResultString = "";

    public PluginHandlerBean getPluginHandler() {
        return pluginHandler;
    }

    public String getPlotString() {
        return plotString;
    }

    public String getJsResultString() {
        return jsResultString;
    }

    public void setPluginHandler(PluginHandlerBean pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public void setPlotString(String plotString) {
        this.plotString = plotString;
    }

    public void setJsResultString(String jsResultString) {
        this.jsResultString = jsResultString;
    }

    public void loadPlotImage() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance()
                    .getExternalContext().getRequestParameterMap();
            // A request without a "plot" parameter leaves plotString null, and the exception that
            // then arises in loadPlotImg is discarded by the empty catch.
            plotString = params.get("plot");
            loadPlotImg();
        } catch (Exception ex) {
        }
    }

    public void loadPlotImg() {
        questionPlugin.setConfig(delEnters(plotString));
        pluginHandler.loadPluginImage(questionPlugin);
    }

    public void adaptPluginDefJavascript() {
        plotString = questionPlugin.updatePluginstringJavascript(plotString,
                jsResultString);
        loadPlotImg();
    }

    public void resetPluginDefJavascript() {
        jsResultString = "";
        // Clearing jsResultString first means the update runs with an empty script.
        plotString = questionPlugin.updatePluginstringJavascript(plotString,
                jsResultString);

        loadPlotImg();
    }

    @Override
    public void setAnswer(String param) {
        plotString = addEnters(param);
    }

    @Override
    public String getAnswer() {
        return delEnters(plotString);
    }

    private String delEnters(String plot) {
        // Each newline becomes a semicolon, so "a\nb" gives "a;b". addEnters reverses this, which
        // means a semicolon already in the text comes back as a line break.
        return plot.replaceAll("\\n", ";");
    }

    private String addEnters(String plot) {
        return plot.replaceAll(";", "\n");
    }

}
