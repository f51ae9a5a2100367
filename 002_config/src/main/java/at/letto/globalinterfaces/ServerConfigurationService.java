package at.letto.globalinterfaces;

import java.util.Vector;

/**
 * Server environment as seen by the library code: resource texts, messages, resources and image services.
 * Implemented by the web application (conf.ServerConfigurationLettoserver).
 */
public interface ServerConfigurationService {

    /** Text of a resource key in the current language */
    String Res(String key);

    String getOS();

    boolean isLinux();

    boolean isWindows();

    boolean isServer();

    String Get(String key);

    Vector<String> loadConfigFile(String filename);

    void Msg1(String message);

    String getCurrentTime();

    void err(String txt1, String txt2);

    void warn(String txt1, String txt2);

    void info(String txt1, String txt2);

    /** Lines of a classpath resource */
    Vector<String> readResourceFile(String resource);

    ImageService getPluginImageService();

    ImageService getImageService();

    ImageService getFotoImageService();

    String getServerInfo();
}
