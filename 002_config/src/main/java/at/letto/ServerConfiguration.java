package at.letto;

import at.letto.globalinterfaces.ServerConfigurationService;

/**
 * Holds the server-wide configuration service; the web application sets it at start (Config.init).
 */
public class ServerConfiguration {

    public static ServerConfigurationService service;

}
