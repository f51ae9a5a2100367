package at.letto.plugins.restclient;

import at.letto.plugins.interfaces.PluginService;

/**
 * STAND-IN for the base connection to a LeTTo plugin server, which can't be had here: a connection
 * that also gives the service of one plugin for its JSF answer.
 */
public abstract class BasePluginConnectionService implements PluginConnectionService {

    /** the service of the plugin of this type, name and configuration */
    public abstract PluginService createPluginService(String typ, String name, String config);
}
