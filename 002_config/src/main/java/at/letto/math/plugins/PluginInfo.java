package at.letto.math.plugins;

import java.util.regex.Pattern;

/** Patterns of plugin tags. */
public class PluginInfo {

    /** Plugin definition of a question: [PI name typ "config"]; the config may itself contain quotes. */
    public static final Pattern pluginPatternPI =
            Pattern.compile("\\[PI\\s+(?<name>[^\\s\"\\]]+)\\s+(?<obj>[^\\s\"\\]]+)\\s+\"(?<par>.*)\"\\s*\\]", Pattern.DOTALL);

    /** Use of a plugin in a text: [PIG name "params"]. */
    public static final Pattern pluginPattern =
            Pattern.compile("\\[PIG\\s+(?<name>[^\\s\"\\]]+)[^\"\\]]*\"(?<par>[^\"]*)\"[^\"\\]]*\\]");
}
