package plugins.interfaces;

import at.letto.plugins.interfaces.PluginService;

import plugins.PluginHandlerConfig;

/**
 * Plugin-Interface fuer Konfigurationsdialog mit JSF
 */
public interface PluginJSFdialog {

    /**
     * Path of the page that renders this plugin's configuration dialog; may be null or empty when
     * the plugin has none.
     */
    String getJsfRessourceConfigDialog();
    void setJsfRessourceConfigDialog(String ressource);

    /**
     * Konfiguration eines JSF-Plugins
     * Default-Loesung mit CDI-Handler
     * @return    Plugin-JSF-Handler
     */
    PluginHandlerConfig getPluginHandlerConfig();

    /**
     * @return Plugin-Service fuer JSF-Loesung
     */
    PluginService getPluginService();

}
