package at.letto.globalinterfaces;

/**
 * Server environment as seen by the library code: resource texts, messages and image services.
 * Implemented by the web application (conf.ServerConfigurationLettoserver).
 */
public interface ServerConfigurationService {

    /** Text of a resource key in the current language */
    String Res(String key);

    boolean isServer();

    void err(String txt1, String txt2);

    void warn(String txt1, String txt2);

    void info(String txt1, String txt2);

    ImageService getPluginImageService();

    ImageService getImageService();

    ImageService getFotoImageService();

    String getServerInfo();
}
