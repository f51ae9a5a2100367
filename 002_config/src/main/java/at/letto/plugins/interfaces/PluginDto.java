package at.letto.plugins.interfaces;

/**
 * Data a JavaScript plugin is started with in the page.
 */
public interface PluginDto {

    /** true if the plugin is shown as a picture in the question text ([PIG ...]) */
    void setPig(boolean pig);

    /** true if the plugin shows its result (solution) */
    void setResult(boolean result);
}
