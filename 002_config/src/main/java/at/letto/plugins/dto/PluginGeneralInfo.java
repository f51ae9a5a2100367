package at.letto.plugins.dto;

import at.letto.plugins.enums.InputElement;
import at.letto.tools.JavascriptLibrary;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** Facts about a plugin type */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginGeneralInfo {
    private String version;
    private String help;
    /** URL of the help page */
    private String wikiHelp;
    /** values are exchanged as JSON (calculations) */
    private boolean math;
    private boolean javaScript;
    private List<JavascriptLibrary> javascriptLibraries;
    private List<JavascriptLibrary> javascriptLibrariesLocal;
    private InputElement inputElement;
}
