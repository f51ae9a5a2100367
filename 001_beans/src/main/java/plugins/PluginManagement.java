package plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.plugins.PluginInfo;
import at.letto.tools.ClassPathHacker;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.ServerStatus;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import lombok.Getter;

import plugins.service.LettoQuestionPlugin;

/**
 * Verwaltung der LeTTo Plugins
 */
public class PluginManagement {

    /** Liste mit den registrierten Plugins (Name -> Klassenname)
     */
    public static HashMap<String,String> pluginList = null;


    /**
     * JavaScript-Plugins: Klassenname -> Plugin-Instanz
     * (null, solange die Instanz noch nicht erzeugt wurde)
     */
    private static HashMap<String,LettoPlugin> javascriptPluginsHash = null;
    public static HashMap<String,String> helptable = new  HashMap<String,String>();


    /** Liste mit den benutzten JavaScript libraries (lokal)
     */
    private static List<JavascriptLibrary> localJavascriptLibs=null;

    private static List<JavascriptLibrary> javascriptLibs=null;

    @Getter
    private static List<JavascriptLibrary> cssLibs=null;

    /** Liste mit allen benutzten JavaScript Plugins
     */
    private static Vector<LettoPlugin> javascriptPlugins=null;

    public static List<JavascriptLibrary> getLocalJavascriptLibs() {
        if ( localJavascriptLibs == null ) getPluginList();
        return localJavascriptLibs;
    }

    public static List<JavascriptLibrary> getJavascriptLibs() {
        if ( javascriptLibs == null ) getPluginList();
        return javascriptLibs;
    }

    /**
     * The vector is built once from the loaded instances. Plugins registered later are not added
     * to it.
     */
    public static Vector<LettoPlugin> getJavascriptPlugins() {
        if ( javascriptPlugins == null ) {
            if ( javascriptPluginsHash == null ) getPluginList();
            javascriptPlugins = new Vector<LettoPlugin>(javascriptPluginsHash.values());
        }
        return javascriptPlugins;
    }

    /**
     * Liste aller Plugins bestehend aus Name und Class-Name der jeweiligen Plugins
     *
     * @return HashMap Name -> Class-Name
     */
    public static synchronized HashMap<String,String> getPluginList() {
        // All lists are created together on the first call, before registerPlugin runs, because it
        // writes into pluginList and javascriptPluginsHash.
        if ( pluginList == null ) {
            pluginList = new HashMap<String, String>();
            javascriptPluginsHash = new HashMap<String, LettoPlugin>();
            localJavascriptLibs = new Vector<JavascriptLibrary>();
            cssLibs = new Vector<JavascriptLibrary>();
            javascriptLibs = new Vector<JavascriptLibrary>();
            registerPlugin("Wsr","at.letto.plugins.schaltung.Wsr");
            registerPlugin("Dsr","at.letto.plugins.schaltung.Dsr");
            registerPlugin("Gsr","at.letto.plugins.schaltung.Gsr");
            registerPlugin("Elektronik","at.letto.plugins.schaltung.Elektronik");
            registerPlugin("Zp","at.letto.plugins.schaltung.Zp");
            registerPlugin("DigiGraph","at.letto.plugins.digigraph.DigiGraph");
            registerPlugin("Graph","at.letto.plugins.graph.Graph");
            registerPlugin("Plot","at.letto.plugins.plot.Plot");
            registerPlugin("MultiMeter","at.letto.plugins.multimeter.MultiMeter");
            registerPlugin("Freihand","at.letto.plugins.freihand.Freihand");
            // Both names map to the same class, so javascriptPluginsHash holds that class only
            // once.
            registerPlugin("SourceCode","at.letto.plugins.codecheck.CodeCheck");
            registerPlugin("CodeCheck","at.letto.plugins.codecheck.CodeCheck");
            registerPlugin("Uhr","at.letto.plugins.uhr.Uhr");
            // The test plugin is registered only in debug mode.
            if (ServerStatus.isDebug)
                registerPlugin("Test","at.letto.plugins.testplugin.TestPlugin");
        }
        // Plugins auf JaVaScript prüfen und im Erfolgsfall entsprechende Lib's in die Liste aufnehmen
        for ( String key : new Vector<>(javascriptPluginsHash.keySet()) ) {
            // A null value marks a JavaScript plugin class that has not been instantiated yet, so
            // its libraries are collected only once. The loop runs on every call and so also picks
            // up plugins registered later; it goes over a copy of the keys, as a failing class is
            // removed from the map.
            if ( javascriptPluginsHash.get(key) == null ) {
                try {
                    Class<?> c = Class.forName(key);
                    Constructor<?> constr = c.getConstructor(String.class,String.class);
                    LettoQuestionPlugin pi = (LettoQuestionPlugin) constr.newInstance("","");
                    if ( pi.isJavaScript() ) {
                        pi.javascriptLibrariesLocal().forEach(
                                l -> {
                                    // Local libraries are added without a duplicate check.
                                    localJavascriptLibs.add(l);
                                });
                        pi.javascriptLibraries().forEach(
                                l -> {
                                    // Entries whose name ends in ".css" go to cssLibs. Both lists
                                    // skip entries that are already contained, compared by equals.
                                    if (l.getName().endsWith(".css")) {
                                        if (!cssLibs.contains(l)) cssLibs.add(l);
                                    } else {
                                        if (!javascriptLibs.contains(l)) javascriptLibs.add(l);
                                    }
                                });
                        javascriptPluginsHash.put(key, pi);
                    }
                } catch ( Exception e ) {
                    javascriptPluginsHash.remove(key);
                }
            }
        }
        return pluginList;
    }




    /**
     * Verarbeitung eines Strings mit Plugin-Definitionen, die jeweils in [..] oder &lt;..&gt;
     * stehen und durch Beistriche getrennt sind.
     *
     * Als Ergebnis wird eine HashMap mit den im String enthaltenen Plugins (Name / Plugin) zurück gegeben.
     * Plugins, die nicht geladen werden können, werden übersprungen.
     *
     * @param piDef Plugin-Definitionen
     * @return LinkedHashMap Name -> Plugin
     */

    public static LinkedHashMap<String, LettoPlugin> loadPlugins(String piDef) {
        LinkedHashMap<String, LettoPlugin> pluginHash = new LinkedHashMap<String, LettoPlugin>();
        if ( piDef == null ) return pluginHash; // keine Plugins enthalten

        // Splits at a quote followed by "],[" or ">,<", with optional whitespace around the comma.
        // The removed characters are restored below: each part but the last gets '"]' back and
        // each part but the first gets '['. Example: '<P "a">, <Q "b">' splits into '<P "a' and 'Q
        // "b">', which become '[P "a"]' and '[Q "b"]'.
        String piDefs[] = piDef.split("\"(?:\\]\\s*,\\s*\\[|>\\s*,\\s*<)");
        for ( int i = 0; i < piDefs.length; i++ ) {
            String pd = piDefs[i];
            if ( i < piDefs.length-1 ) pd = pd + "\"]";
            if ( i > 0 ) pd = "[" + pd;
            if ( pd.startsWith("<") ) pd = "[" + pd.substring(1);
            if ( pd.endsWith(">") ) pd = pd.substring(0,pd.length()-1) + "]";
            Matcher m = PluginInfo.pluginPatternPI.matcher(pd);
            // Only the first match in each part is used. A plugin that cannot be created is
            // printed and skipped. A repeated name replaces the earlier plugin but keeps its
            // position.
            if ( m.find() ) try {
                LettoPlugin pluginClass = PluginManagement.newPlugin(m.group("obj"),m.group("name"),m.group("par"));
                pluginHash.put(m.group("name"),pluginClass);
            } catch ( RuntimeException e ) {
                e.printStackTrace();
            }
        }
        return pluginHash;
    }

    /**
     * liefert ein sortiertes Array mit den Bezeichnungen aller registrierten Plugins
     *
     * @return String[] mit Plugin-Bezeichnungen
     */
    public static String[] getPlugins() {
        String ret[] = new String[getPluginList().size()];
        int i = 0;
        for ( String key : getPluginList().keySet() ) {
            ret[i++] = key;
        }
        // Natural String order, so upper case sorts before lower case.
        Arrays.sort(ret);
        return ret;
    }

    /**
     * Registrierung eines Plugins
     *
     * Ein Plugin besteht aus einem Namen und einem Klassennamen.
     *
     * Eine Klasse muss einen Konstruktor mit zwei Parametern  (String, String) besitzen
     *
     * @param name Name unter dem das Plugin in LeTTo registriert werden soll
     * @param classname Class-Name
     * @return true wenn erfolgreich registriert
     *          false wenn die Klasse nicht geladen werden kann
     */
    public static boolean registerPlugin(String name, String classname) {
        try {
            Class<?> c = Class.forName(classname);
            Constructor<?> constr = c.getConstructor(String.class,String.class);
            // A throwaway instance checks that the class loads and whether it is a JavaScript
            // plugin. NoClassDefFoundError is an Error, not an Exception, so it needs its own
            // catch. Registering a name again replaces its class name.
            LettoQuestionPlugin pi = (LettoQuestionPlugin) constr.newInstance("","");
            if ( pi.isJavaScript() ) javascriptPluginsHash.put(classname, null);
            pluginList.put(name,classname);
            return true;
        } catch (NoClassDefFoundError e){
            return false;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Only the name is removed. The class keeps its entry in javascriptPluginsHash and its
     * libraries stay in the lists.
     */
    public static void removePlugin(String name) {
        PluginManagement.getPluginList().remove(name);
    }

    /** Erstellen einer neuen Plugin-Instanz mit Name und Parameter
     *
     * @param pluginname Plugin-Bezeichnung
     * @param name Name des Plugins (null wird zu "")
     * @param params Parameter des Plugins (null wird zu "")
     * @return Plugin-Instanz
     * @throws RuntimeException wenn das Plugin nicht registriert ist oder nicht geladen werden kann
     */
    public static LettoPlugin newPlugin(String pluginname, String name, String params) {
        if ( name == null ) name = "";
        if ( params == null) params = "";
        if ( PluginManagement.getPluginList().containsKey(pluginname)) {
            try {
                Class<?> c = Class.forName(PluginManagement.getPluginList().get(pluginname));
                Constructor<?> constructor = c.getConstructor(String.class,String.class);
                return (LettoPlugin) constructor.newInstance(name,params);
            } catch (Exception e) {
                // Only the message is passed on, not the cause of the failure.
                throw new RuntimeException("Plugin " + pluginname + " kann nicht geladen werden!");
            }
        } else {
            throw new RuntimeException("Plugin " + pluginname + " ist nicht im System registriert!");
        }
    }


    /**
     * liefert den Plugin Klassennamen zu Plugin Bezeichnung
     *
     * @param pluginName Plugin Bezeichnung
     * @return Class-Name
     */
    public static String getPluginClassName(String pluginName) {
        return PluginManagement.getPluginList().get(pluginName);
    }

    /**
     * prüft, ob Plugin bereits registriert ist
     *
     * @param pluginName Plugin Bezeichnung
     * @return true wenn Plugin bereits registriert ist
     */
    public static boolean isRegistered(String pluginName) {
        return PluginManagement.getPluginList().containsKey(pluginName);
    }


    /**
     * Lädt ein neues Plugin aus einer lokalen Jar-Datei und registriert es
     * @param jarfile Pfad der Jar-Datei
     * @param pluginName Name unter dem das Plugin registriert wird
     * @param className Class-Name
     * @return true wenn erfolgreich geladen und registriert
     */
    public static boolean loadPlugin(String jarfile, String pluginName, String className) {
        File f = new File(jarfile);
        // Missing paths and directories are rejected before the jar is added to the classpath.
        if ( !f.exists() ) return false;
        if ( !f.isFile() ) return false;
        // Jar-Datei zum Classpath hinzufügen
        try {
            ClassPathHacker.addFile(f);
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }
        getPluginList(); // creates the maps registerPlugin writes into
        return registerPlugin(pluginName,className);
    }


}
