/*
 * Builds one string map of settings in the constructor and answers every lookup from it.
 */
package at.letto.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings of the program. The given map wins, then the environment, then the file
 * letto.properties on the class path.
 */
public class LeTToProperties {

    private final Map<String, String> properties = new HashMap<>();

    public LeTToProperties(Map<String, String> map) {
        Properties file = new Properties();
        // A missing file or a failed load leaves only the map's entries, without an exception.
        try (InputStream in = LeTToProperties.class.getResourceAsStream("/letto.properties")) {
            if (in != null) file.load(in);
        } catch (Exception ignored) {
        }
        // Values from the file are trimmed; values from the environment are not.
        for (String key : file.stringPropertyNames()) properties.put(key, file.getProperty(key).trim());
        // An environment variable counts only for a key the file already has.
        for (String key : file.stringPropertyNames())
            if (System.getenv(key) != null) properties.put(key, System.getenv(key));
        if (map != null) properties.putAll(map);
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public String propertyString(String key) {
        return properties.get(key);
    }
}
