/*
 * Manages, per user session, the plugins of the question being edited in EditQuestionBean.
 * loadPluginsForQuestion, which init also runs, parses the question's plugin string into
 * pluginList keyed by plugin name. It makes the first entry loadedPlugin, renders its preview
 * image and opens the plugin dialog. UI actions add, remove, rename and configure entries in
 * pluginList and loadedPlugin. ok then writes pluginList back to bp as a "[PI name typ
 * \"config\"]" string and adds any dataset definitions the plugins generate that the question
 * lacks. Preview images come from one lazily created TempImageService, which is cleared when the
 * bean is destroyed.
 */
package beans;

import at.letto.config.LeTToProperties;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.question.dto.VarHashes;
import at.letto.question.restclient.QuestionRestService;
import at.letto.service.base.TempImageService;
import at.letto.tools.Cmd;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.Breite;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.MsgException;

import beans.login.LoginEdit;
import beans.preview.BildAngaben;
import beans.tools.DatasetService;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;

import plugins.PluginHandlerConfig;
import plugins.service.LettoQuestionPlugin;

@Named("plugin")
@SessionScoped
@Data
public class PluginHandlerBean implements Serializable   {

    private static final long serialVersionUID = -1952373215759756336L;

    @Inject
    private EditQuestionBean bp;

    @Inject
    private LoginEdit login;

    /**
     * Holds a complete HTML img tag with the PNG inlined as base64, or an empty string when no
     * preview is shown.
     */
    private String pluginImage;
    /**
     * Plugin currently shown in the dialog, and the target of storePluginParams.
     */
    private LettoPlugin loadedPlugin;
    /**
     * Set only for JavaScript plugins and cleared to null when the question has no plugins.
     */
    private PluginDto pluginDto;

    // DatasetService für die Bearbeitung der Datasets
    public static DatasetService dsService = new DatasetService();

    @Inject
    Config config;

    private PluginManagerService pluginservice;
    private List<String> plugins;
    private QuestionRestService questionservice;
    /**
     * Read through getPluginNr, which increments it on every call.
     */
    private int pluginNr;
    private LeTToProperties lettoProperties;

    private boolean showHelp = true;
    public void toggleShowHelp() { showHelp = !showHelp; }

    private String pluginTyp;

    /**
     * Resource of the config dialog; it stays empty until configPlugin finds a plugin that has
     * one.
     */
    private String confDialView = "";

    // Plugins der aktuellen Frage, nach Plugin-Namen
    private LinkedHashMap<String, LettoPlugin> pluginList = new LinkedHashMap<>();
    /**
     * Supplies the answer returned by getConfDialParam and receives the plugin being configured.
     */
    private PluginHandlerConfig configHandler;

    // Generator für temporäre Plugin Bilder
    private TempImageService tempPluginService;

    /**
     * find() is used on it, so any occurrence of one of these call openers anywhere in the plugin
     * string matches, for example a config containing "DS(".
     */
    private static Pattern dsrCheck = Pattern.compile("(DSU\\()|(N\\()|(N4\\()|(N3\\()|(DS\\()|(DSN\\()|(DSNE\\()|(DD\\()");

    /* zur Visualisierung des Plugins braucht man ein PluginQuestionDto.
     *  Dieses erzeugen wir mit Hilfe der Daten der aktuellen Frage */
    private void loadPluginDto(LettoPlugin pi , PluginQuestionDto q) {
        // Tests loadedPlugin rather than pi; the only caller passes loadedPlugin for pi, so both
        // are the same object.
        if (loadedPlugin.isJavaScript()) {
            try {
                // temporären PlugInImageService erzeugen
                ImageService tempImgService = getTempPluginImageService();
                // pluginDTO erzeugen
                pluginDto = pluginservice.loadPluginDto(tempImgService, pi.getTyp(), pi.getName(), pi.getConfig(),
                        "",
                        q, 0);
                // Any exception leaves pluginDto at its earlier value, so a non-JavaScript plugin
                // or a failed load keeps showing the previous DTO.
                pluginDto.setPig(false);
                pluginDto.setResult(true);
            } catch (Exception e) {
                // Fehler beim laden des Plugins ignorieren
            }
        }
    }

    // click Ajax pi ist das gewählte Plugin
    public void pluginFocus(LettoPlugin pi) {
        // Builds a new LettoQuestionPlugin from pi's type, name and config. loadPluginImage then
        // puts this copy into pluginList under its name, replacing pi's entry.
        loadedPlugin = new LettoQuestionPlugin(config.getMicroServiceConfiguration(), pi.getTyp(), pi.getName(), pi.getConfig());
        loadPluginImage(pi);
    }

    public void pluginChangeTyp(String typ) {
        // gewähltes Plugin löschen
        loadedPlugin = null;
        pluginImage = "";
        // The name "Plugin Help" is the marker that loadPluginImage checks, so this help
        // placeholder never enters pluginList.
        loadedPlugin = new LettoQuestionPlugin(config.getMicroServiceConfiguration(), typ, "Plugin Help", "");
    }

    public void pluginChange(LettoPlugin pi) {
        loadPluginImage(pi);
    }

    // pluginList-Einträge, deren Schlüssel nicht mehr dem Plugin-Namen entspricht, neu eintragen
    public void pluginChangeName() {
        // Keys are collected first and re-keyed in a second pass, because changing the map while
        // iterating keySet would throw ConcurrentModificationException. A re-keyed entry moves to
        // the end of the LinkedHashMap order. If two plugins end up with the same name, the later
        // put overwrites the earlier one.
        List<String> change = new Vector<>();
        pluginList.keySet().forEach( k -> {
            if (!k.equals(pluginList.get(k).getName())) change.add(k);
        });
        change.forEach(k-> {
            LettoPlugin x = pluginList.remove(k);
            pluginList.put(x.getName(),x);
        });
    }

    public void pluginHelp(LettoPlugin pi) {
        try {
        String help = pi.getTyp();
        // The plugin type is the help topic passed to the client-side openHelpInBrowser function.
        PrimeFaces.current().executeScript("openHelpInBrowser('" + help + "')");
        } catch (Exception e) {
            // kein Hilfeverzeichnis zum Plugin vorhanden
        }
    }

    /**
     * Does nothing unless the plugin has a config dialog resource. Otherwise it loads a preview
     * only if none is shown yet, records the dialog view and hands the plugin to its config
     * handler.
     */
    public void configPlugin(LettoQuestionPlugin pi) {
        if (pi.getJsfRessourceConfigDialog()==null) return;
        if (pi.getJsfRessourceConfigDialog().length()>0) {
            if (pi.getJsfRessourceConfigDialog() == null || pi.getJsfRessourceConfigDialog().isEmpty()) return;
            loadedPlugin = pi;
            if (pluginImage == null || pluginImage.isEmpty()) loadPluginImage(pi);
            confDialView = pi.getJsfRessourceConfigDialog();
            configHandler = pi.getPluginHandlerConfig();
            if (configHandler!=null) {
                configHandler.setPlugin(pi);
            }
        }
    }

    /**
     * Returns an empty string until configPlugin has set a handler.
     */
    public String getConfDialParam() {
        if (configHandler==null) return "";
        return configHandler.getAnswer();
    }

    /**
     * Requires loadedPlugin to be set, or this throws NullPointerException.
     */
    public void storePluginParams() {
        loadedPlugin.setConfig(getConfDialParam());
    }


    /**
     * Does nothing when bp has no PluginQuestionDto. The preview comes from the plugin argument,
     * but it is loadedPlugin that gets registered in pluginList and passed to loadPluginDto.
     */
    public void loadPluginImage(LettoPlugin plugin) {

        PluginQuestionDto q = bp.getPluginQuestionDto();

        if (plugin!=null && q!= null) {

            MicroServiceConfiguration msc = config.getMicroServiceConfiguration();

            if (loadedPlugin.getName()!=null && !loadedPlugin.getName().equals("Plugin Help")) pluginList.put(loadedPlugin.getName(),loadedPlugin);

            ImageService imgService = getTempPluginImageService();
            // The image service may be null if its creation failed; it is passed on as is.
            ImageBase64Dto ret = pluginservice.getImage(imgService, plugin.getTyp(), plugin.getName(),
                    plugin.getConfig(), "",
                    q);
            // The image width from the returned info is written as a percentage CSS width via
            // BildAngaben.
            BildAngaben ba = new BildAngaben(ret.getImageInfoDto().getImageWidth(), Breite.Prozent);
            String breite = ba.getBreitenAng();
            pluginImage = String.format("<img src=\"data:image/png;base64, %s\" alt=\"%s\" style=\"width:%s;\">",
                    ret.getBase64Image(),ret.getImageInfoDto().getAlternate(), breite);

            // wenn das Plugin ein JavaScript-Plugin ist, laden wir auch das pluginDto für die Darstellung im Dialog
            loadPluginDto(loadedPlugin,q);

        }
    }

    // Temporären Image Service für die Generierung der Bilder der Plugins
    public ImageService getTempPluginImageService() {
        // One instance per bean. Its file name "tmp" plus the current milliseconds plus ".png" is
        // fixed at creation. On failure the method returns null and the field stays null, so the
        // next call tries again.
        if (tempPluginService!=null) return tempPluginService;
        try {
            String server = FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
            String pathPlugins = lettoProperties.propertyString("pathPlugins")+"/tmp";
            String webPathImagesPlugins = lettoProperties.propertyString("webPathImagesPlugins")+"/tmp";
            // The web path is the request's server name followed by the configured web path and
            // "/tmp", with no scheme.
            String imgWeb = "" + server + webPathImagesPlugins;
            tempPluginService = new TempImageService(pathPlugins, imgWeb, "tmp"+ new Date().getTime()  +".png");
            return tempPluginService;
        } catch (Exception e) {
            return null;
        }
    }

    // holt Plugin und ihre Parameter als String vom Dialog
    public String getPluginString() {
        // Entries are joined with commas in map order. For example, Plugin1 of type Dsr with
        // config a=1 becomes [PI Plugin1 Dsr "a=1"]. Replacing "] with " ] keeps a config
        // containing that sequence from ending the entry early. Each config must be non-null
        // because it is trimmed.
        StringBuilder sb = new StringBuilder();
        for (LettoPlugin x : pluginList.values()) {
            if (sb.length()>0) sb.append(",");
            sb.append("[PI ");
            sb.append(x.getName()+ " ");
            sb.append(x.getTyp() + " ");
            sb.append("\"" + x.getConfig().trim().replaceAll("\"]","\" ]") + "\"");
            sb.append("]");
        }
        return sb.toString();
    }


    /**
     * The name starts as "Plugin" plus (size+1), and underscores are added while that name is
     * taken. With only "Plugin2" present, size 1 gives "Plugin2", which becomes "Plugin2_". The
     * type comes from the pluginTyp field.
     */
    public void addPlugin() {
        HashMap<String, LettoPlugin> pi = pluginList;
        try {
            String piName = "Plugin"+(pi.size()+1);
            if (pi.containsKey(piName)) while (pi.containsKey(piName)) piName += "_";
            MicroServiceConfiguration msc = config.getMicroServiceConfiguration();
            LettoPlugin pluginClass = new LettoQuestionPlugin(msc, pluginTyp, piName, "");
            pi.put(pluginClass.getName(), pluginClass);
            loadedPlugin = pluginClass;
        } catch (Exception e) {
            // Fehler beim erzeugen des neuen Plugins ignorieren
        }
    }

    public void removePlugin(AjaxBehaviorEvent event) {
        // The row index comes from the client id. For "plugin_form:pi:2:x" it is 2, so the third
        // entry in map order is removed. The UI rows must iterate in the same order as pluginList,
        // and an index out of range throws.
        Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
        Matcher m = p.matcher(event.getComponent().getClientId());
        if (m.matches()) {
            int piNr = Integer.parseInt(m.group("nr"));
            Map.Entry<String,LettoPlugin> x = (Map.Entry<String, LettoPlugin>) pluginList.entrySet().toArray()[piNr];
            pluginList.remove(x.getKey());
        }
        pluginImage = "";
    }


    public void ok() {
        QuestionDTO q = bp.getQ();

        // erzeugt einen String mit allen  PlugIns die gespeichert werden können
        try {
            // The string is built from pluginList in its current state, including unsaved UI
            // edits.
            String pi = getPluginString().trim();

            // The warning is checked only when the plugin string differs from the one already
            // stored in the question (which may have none).
            if (!pi.equals(q.getPlugins())) {
                Matcher m = dsrCheck.matcher(pi);
                if (m.find()) {
                    // The warning only opens a dialog; saving continues regardless.
                    PrimeFaces.current().executeScript("PF('piWarnDialog').show();");
                }
            }

            // neuen String in bp kopieren
            bp.setPluginText(pi);

            // add Datasets in the q - if they don't exist
            DatasetService datasetService = dsService;
            // Each plugin's type-specific connection service generates its datasets. A definition
            // is added only when the question has no definition with the same name, so the first
            // one wins, including duplicates within one batch.
            for (String piName : pluginList.keySet()) {
                LettoPlugin plugin = pluginList.get(piName);
                List<PluginDatasetDto> datasets = pluginservice.getPluginConnectionService(plugin.getTyp()).generateDatasets(
                        plugin.getTyp(), piName, plugin.getConfig()
                );
                datasets.forEach(ds -> {
                    DatasetDefinitionDTO dsDefinition = datasetService.newDatasetDefinitionDTO(q, ds.getName(), ds.getBereich(), ds.getEinheit());
                    Optional<DatasetDefinitionDTO> existing = q.getDatasetDefinitions().stream().filter(d -> d.getName().equals(ds.getName())).findFirst();
                    if (!existing.isPresent()) q.getDatasetDefinitions().add(dsDefinition);
                });
            }
        } catch (Exception e) {
            // An exception stops the remaining plugins from being processed, though bp may already
            // hold the new plugin text.
            Msg.err("Fehler beim Speichern der PlugIns", e.getMessage());
        }
    }


    public void loadPluginsForQuestion(int dsNr) {
        // pluginList is reset before anything else, so a failure below leaves an empty plugin list
        // rather than the previous question's.
        pluginImage = "";
        pluginList = new LinkedHashMap<>();

        // question load
        bp.loadPluginQuestionDto(dsNr);
        QuestionDTO q = bp.getQ();

        if (q!=null && !Cmd.isEmpty(q.getPlugins())) {
            VarHashes vars = DTO.get(questionservice.loadVarhashes(q.getId(),dsNr,login.getLoginToken()));
            // A missing VarHashes aborts the method with a MsgException before the dialog opens.
            if (vars==null) throw new MsgException("varhashes.not.loaded");
            String maximadefs = lettoProperties.propertyString( "maximadefs");
            String moodlemac = lettoProperties.propertyString("moodlemac");
            PluginQuestionDto pi = new PluginQuestionDto(q.getId(),q.getName(), maximadefs, moodlemac, q.getPunkte(),
                            null, q.getMaxima(), null,
                            dsNr, vars.getVars(), vars.getCvars(), vars.getVarsMaxima(), vars.getMvars());
            // Teilfragen laden
            pi.setSubQuestions(q.getSubQuestions().stream().map(sq -> new PluginSubQuestionDto(sq.getName(),sq.getGrade())).collect(Collectors.toList()));
            // Images Dateinamen laden
            pi.setImages(q.getMoodleTexte().stream().map(MoodleTextDTO::getFiles).flatMap(Collection::stream).map(f -> f.getMd5() + "." + f.getExtension())
                    .collect(Collectors.toList()));
            try {

                pluginList  = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(), q.getPlugins());
                pluginImage = "";
                // Cleared first so that a failed parse, or an empty map whose findFirst().get()
                // throws NoSuchElementException, leaves loadedPlugin null rather than the previous
                // plugin.
                loadedPlugin = null;
                loadedPlugin = pluginList.values().stream().findFirst().get();
                if (loadedPlugin!=null) pluginTyp = loadedPlugin.getTyp();
            } catch (Exception e) {
                // Fehler beim laden der Plugins ignorieren
            }
            // wenn ein Plugin geladen wurde => PluginImage laden
            if (loadedPlugin!=null) loadPluginImage(loadedPlugin);
            // The dialog opens even when parsing failed and pluginList is empty.
            PrimeFaces.current().executeScript("openDialog('pluginDial');");
        } else {
            // When the question has no plugins, an existing loadedPlugin is kept; otherwise a
            // "Dsr" placeholder with an empty name is created.
            if (loadedPlugin == null) {
                MicroServiceConfiguration msc = config.getMicroServiceConfiguration();
                loadedPlugin = new LettoQuestionPlugin(msc, "Dsr", "", "");
            }
            pluginDto = null;
        }
    }


    /**
     * The services must be wired before loadPluginsForQuestion runs, because it uses
     * questionservice, lettoProperties and, through loadPluginImage, pluginservice. The first
     * access in a session therefore loads dataset 0 of the current question.
     */
    @PostConstruct
    public void init() {
        pluginservice = config.getMicroServiceConfiguration().getPluginManagerService();
        questionservice = config.getMicroServiceConfiguration().getQuestionService();
        plugins = pluginservice.getPluginList();
        lettoProperties = config.getMicroServiceConfiguration().getLeTToProperties();
        loadPluginsForQuestion(0);
    }

    public LinkedHashMap<String, LettoPlugin>getPluginList() {
        if (pluginList == null) {
        }
        return pluginList;
    }

    /**
     * Returns the current value, then increments it, so successive calls give 0, 1, 2.
     */
    public int getPluginNr() { return pluginNr++; }

    // get Plugin Parameter - all after first: in string
    public String getPluginParams(SubQuestionDTO sq) {
        // Returns the trimmed text after the first colon, so "P1: a=1; b" gives "a=1; b". At least
        // one non-colon character must come before the colon, so ":x" gives "". A null pluginInfo
        // throws inside the try and yields "".
        String pluginInfo = sq.getPluginInfo();
        try {
            Pattern pattern = Pattern.compile("(^[^:]+):(.*$)");
            Matcher m;
            if (!(m=pattern.matcher(pluginInfo)).find()) return "";
            return m.group(2).trim();
        } catch (Exception e) { return ""; }
    }

    // get Plugin per Name as part of String sq.getPluginInfo()
    public LettoPlugin getPlugin(SubQuestionDTO sq) {
        // Resolves the name through getPluginName and looks it up in pluginList. It returns null
        // for an empty name, for a subquestion not in PLUGIN mode, or for an unknown name.
        String name = getPluginName(sq.getPluginInfo());
        if (name==null || name.length()<1) return null;
        if (!sq.getMode().equals(SQMODE.PLUGIN)) return null;
        LettoPlugin plugin = pluginList.get(name);
        if (plugin==null) return null;
        if (plugin instanceof LettoPlugin) return plugin;
        return null;
    }

    // get Plugin Name out of string
    public String getPluginName(String pluginInfo) {
        try {
            // The name is the text before the first ';' and then before the first ':', so
            // "P1:a=1;x" gives "P1". ":" splits into an empty array and gives "". A null input
            // ends in the catch.
            String[] x = pluginInfo.split(";");
            String ns = pluginInfo;
            if (x != null && x.length > 0) ns = x[0];
            String[] y = ns.split(":");
            if (y == null || y.length <= 0) return "";
            return y[0];
        } catch (Exception e) { return ""; }
    }

    /**
     * Deletes the temporary images only if the service was ever created.
     */
    @PreDestroy
    public void onClose() {
        // tempPlugin Bilder löschen
        if (tempPluginService!=null) tempPluginService.delete();
    }

    public String[] getPluginTypes() {
        // Fetches the list again from the plugin manager on every call and copies it into a String
        // array; any element that is not a String fails the cast.
        List l = pluginservice.getPluginList();
        String[] ret = new String[l.size()];
        for (int i=0; i<l.size(); i++) {
            ret[i] = (String) l.get(i);
        }
        return ret;
    }
}
