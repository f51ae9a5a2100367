package at.letto.globalinterfaces;

import java.util.Vector;

/**
 * A plugin of a question, given by type, name and configuration string: [PI name typ "config"].
 */
public interface LettoPlugin {

    String getTyp();

    String getName();

    String getConfig();

    void setConfig(String config);

    /** true if the plugin runs as JavaScript in the page */
    boolean isJavaScript();

    /** question text with the plugin's part added */
    String getAngabe(String text);

    /** names of the variables the plugin defines */
    Vector<String> getVars();

    /** image templates as {label, template} */
    Vector<String[]> getImageTemplates();
}
