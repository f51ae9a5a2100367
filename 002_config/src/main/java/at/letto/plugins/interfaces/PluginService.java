package at.letto.plugins.interfaces;

/**
 * Service of one plugin (type, name, configuration) that gives the JSF answer of the plugin.
 */
public interface PluginService {
}
