/*
 * Wraps one plugin, identified by its type, name and configuration string, as a LettoPlugin whose
 * work is done by the PluginManagerService taken from the microservice configuration. Nearly every
 * method forwards typ, name and config with the request, converting question, variable and result
 * objects to their DTO forms and back. The type also picks a JSF configuration dialog page and a
 * CDI handler bean name, which getPluginHandlerConfig later resolves, and setDefaultPluginConfig
 * can overwrite that choice. The static loadPlugins splits a definition string into plugin tags
 * and builds one instance per tag, keyed by name.
 */
package plugins.service;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoVarHash;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ScoreInfoDto;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.RechenEinheit;
import at.letto.math.einheiten.RechenEinheitNumeric;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginAnswerDto;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginGeneralInfo;
import at.letto.plugins.dto.PluginImageResultDto;
import at.letto.plugins.dto.PluginMaximaCalcModeDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.interfaces.PluginService;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.plugins.restclient.PluginConnectionService;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.tools.JavascriptLibrary;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.ImageBase64Dto;

import conf.MicroServiceConfiguration;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import lombok.Getter;
import lombok.Setter;

import plugins.PluginHandlerConfig;
import plugins.interfaces.PluginJSFdialog;

public class LettoQuestionPlugin implements LettoPlugin, PluginJSFdialog {

    /**
     * Path of the JSF page for the configuration dialog; stays null when the constructor's type
     * matches none of its cases and setDefaultPluginConfig is never called with true.
     */
    private String jsfRessourceConfigDialog;
    /**
     * CDI bean name that getPluginHandlerConfig looks up; it is always assigned together with
     * jsfRessourceConfigDialog.
     */
    private String handlerNameConfigDialog;
    private boolean defaultPluginConfig = false;

    /**
     * typ must be set before the dialog choice below, because the choice compares it
     * case-sensitively; for example "Zp" selects confPlugin.xhtml with handler confPlugin,
     * "SourceCode" selects confCode.xhtml with handler confCode.
     */
    public LettoQuestionPlugin(MicroServiceConfiguration microServiceConfiguration, String typ, String name, String config) {
        this.typ = typ;
        this.name = name;
        this.config = config;

        // The single manager through which every delegating method of this class reaches the
        // plugin.
        pm = microServiceConfiguration.getPluginManagerService();

        /*
         * Entscheidung, welche SetJsfRessourceConfigDialog genutzt wird
         */
        if(this.typ.equals("CodeCheck") || this.typ.equals("SourceCode")) {
            jsfRessourceConfigDialog = "pluginconf/confCode.xhtml";
            handlerNameConfigDialog = "confCode";
        } else if (this.typ.equals("Dsr") || this.typ.equals("Gsr") || this.typ.equals("Wsr") || this.typ.equals("Zp")
                                    || this.typ.equals("Elektronik") || this.typ.equals("MultiMeter")) {
            jsfRessourceConfigDialog = "pluginconf/confPlugin.xhtml";
            handlerNameConfigDialog = "confPlugin";
        } else if(this.typ.equals("Plot")) {
            jsfRessourceConfigDialog = "pluginconf/confPlugin.xhtml";
            handlerNameConfigDialog = "confPlugin";
        }
    }

    @Getter
    private String typ;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String config;

    @Getter
    private PluginManagerService pm;

    /**
     * Fetched anew on each call, so isAllowJson, isJavaScript and getWikiHelp always reflect the
     * manager's current answer for this type.
     */
    public PluginGeneralInfo getPluginGeneralInfo() {
        return pm.getPluginGeneralInfo(typ);
    }

    @Getter
    @Setter
    private String tempConfig;

    @Getter
    @Setter
    private String tempTyp;

    /**
     * Turning the flag on replaces whatever dialog the constructor chose with the confPlugin page
     * and handler; turning it off leaves the current values untouched, since the no-argument
     * setters run only when the flag is true.
     */
    public void setDefaultPluginConfig(boolean defaultPluginConfig) {
        this.defaultPluginConfig = defaultPluginConfig;
        if (defaultPluginConfig) {
            setJsfRessourceConfigDialog();
            setHandlerNameConfigDialog();
        }
    }

    /**
     * Ermittelt URL fuer Hilfe-Dialog
     * @return URL
     */
    public String getWikiHelp() {
        return getPluginGeneralInfo().getWikiHelp();
    }

    /**
     * JSON permission is read from the math flag of the general info, the same flag that
     * parserPlugin and score use for their conversions.
     */
    public boolean isAllowJson() { return getPluginGeneralInfo().isMath(); }

    @Override
    public boolean isJavaScript() { return getPluginGeneralInfo().isJavaScript(); }

    /**
     * Class.toString yields "class " followed by the fully qualified class name, so this is the
     * same for every instance regardless of typ.
     */
    public String getPluginType() {
        return this.getClass().toString();
    }

    /**
     * Example: name "p1", typ "Plot" and config "a=1" give [PI p1 Plot "a=1"]; the config is
     * inserted exactly as stored.
     */
    public String getTag() {
        return "[PI "+getName()+" "+getTyp()+" \""+getConfig()+"\"]";
    }

    public String getPluginVersion() {
        return pm.getPluginGeneralInfo(typ).getVersion();
    }

    public String getPluginImageDescription(String imageTemplate, LettoQuestion question) {
        return pm.getPluginImageDescription(typ, name, config, imageTemplate, question.toPluginQuestionDto());
    }

    /**
     * Any exception, including a failing remote call or image conversion, yields null instead of
     * propagating.
     */
    public FileDTO getImage(String imageTemplate, LettoQuestion question, ImageService imageService) {
        try {
            ImageBase64Dto imageBase64Dto = pm.getImage(imageService, typ, name, config, imageTemplate, question.toPluginQuestionDto());
            return new FileDTO(imageBase64Dto);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Decodes the Base64 text returned by the manager into an AWT image; any failure gives null.
     */
    public BufferedImage getAWTImage(String imageTemplate, LettoQuestion question, PluginImageResultDto result) {
        try {
            ImageBase64Dto imageBase64Dto = pm.getImage(typ, name, config, imageTemplate, question.toPluginQuestionDto());
            return ImageService.base64StringToImg(imageBase64Dto.getBase64Image());
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null when the info lookup fails.
     */
    public String getHelp() {
        try {
            return pm.getPluginGeneralInfo(typ).getHelp();
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Every argument and the variable hash are converted with the same allowJson flag; exceptions
     * are swallowed, so callers must expect null as the failure result.
     */
    public CalcErgebnis parserPlugin(VarHash vars, CalcParams calcParams, CalcErgebnis... p) {
        try {
            boolean allowJson = pm.getPluginGeneralInfo(typ).isMath();
            CalcErgebnisDto pArray[] = new CalcErgebnisDto[p.length];
            for(int i=0 ; i<p.length ; i++) pArray[i] = p[i].toCalcErgebnisDto(allowJson);
            CalcErgebnisDto retDto = pm.parserPlugin(typ, name, config, vars.toVarHashDto(allowJson), calcParams.toCalcParamsDto(), pArray);
            return CalcErgebnis.parse(retDto);
        } catch(Exception e) {}
        return null;
    }

    /**
     * Units travel to the plugin as their string form and the returned string is parsed back into
     * a numeric unit; any failure gives null.
     */
    public RechenEinheit parserPluginEinheit(RechenEinheit... p) {
        try {
            String pArray[] = new String[p.length];
            for(int i=0; i<p.length ; i++) pArray[i] = p[i].toString();
            String s = pm.parserPluginEinheit(typ, name, config, pArray);
            return new RechenEinheitNumeric(Einheit.parseEinheit(s));
        } catch(Exception e) {}
        return null;
    }

    public String modifyAngabe(String text, LettoQuestion question) {
        return pm.modifyAngabe(typ, name, config, text, question.toPluginQuestionDto());
    }

    public String modifyAngabeTextkomplett(String text, LettoQuestion question) {
        return pm.modifyAngabeTextkomplett(typ, name, config, text, question.toPluginQuestionDto());
    }

    /**
     * Unlike the parser methods, this one does not catch exceptions, so manager or conversion
     * failures reach the caller.
     */
    public ScoreInfoDto score(PluginDto pluginDto, String antwort, CalcToleranz tolerance, LettoVarHash params, PluginAnswerDto pa, double answerOut) {
        boolean allowJson = pm.getPluginGeneralInfo(typ).isMath();
        PluginScoreInfoDto dto = pm.score(typ, name, config, pluginDto, antwort, tolerance.toDto(), params.getVars().toVarHashDto(allowJson), pa, answerOut);
        return new ScoreInfoDto(dto);
    }

    public String updatePluginstringJavascript(String dynamicModId, String setModtext) {
        return pm.updatePluginstringJavascript(typ, name, config, dynamicModId, setModtext);
    }

    @Override
    public String getAngabe(String text){
        return pm.getAngabe(typ, name, config, text);
    }

    public String getHTML(String text, LettoQuestion question) {
        return pm.getHTML(typ, name, config, text, question.toPluginQuestionDto());
    }

    public String getMaxima(String text, LettoQuestion question, PluginMaximaCalcModeDto maximaCalcMode) {
        return pm.getMaxima(typ, name, config, text, question.toPluginQuestionDto(), maximaCalcMode);
    }

    /**
     * Each dataset the plugin reports is added to the question in list order with its name, range,
     * unit and template flag.
     */
    public void generateDatasets(LettoQuestion question) {
        List<PluginDatasetDto> datasetList = pm.generateDatasets(typ, name, config);
        for(PluginDatasetDto ds : datasetList) question.addDataset(ds.getName(), ds.getBereich(), ds.getEinheit(), ds.isUseTemplate());
    }

    @Override
    public Vector<String> getVars() {
        return pm.getVars(typ, name, config);
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        return pm.getImageTemplates(typ, name, config);
    }

    public List<JavascriptLibrary> javascriptLibraries() {
        return pm.getPluginGeneralInfo(typ).getJavascriptLibraries();
    }

    public List<JavascriptLibrary> javascriptLibrariesLocal() {
        return pm.getPluginGeneralInfo(typ).getJavascriptLibrariesLocal();
    }

    /**
     * The two overloads differ only in whether the question is converted to its DTO here or by the
     * caller.
     */
    public PluginDto loadPluginDto(String frageVersion, LettoQuestion question, ImageService imageService, int version) {
        return pm.loadPluginDto(typ, name, config, frageVersion, question.toPluginQuestionDto(), version);
    }

    public PluginDto loadPluginDto(String frageVersion, PluginQuestionDto pluginQuestionDto, ImageService imageService, int version) {
        return pm.loadPluginDto(typ, name, config, frageVersion, pluginQuestionDto, version);
    }

    /**
     * Builds the name by prefixing the type, e.g. typ "Plot" gives "initPluginPlot".
     */
    public String getInitPluginJS() {
        return "initPlugin" + typ;
    }

    public InputElement getInputElement() {
        return pm.getPluginGeneralInfo(typ).getInputElement();
    }

    public void setJsfRessourceConfigDialog() {
        // The same "pluginconf/" path as the constructor's values; with the flag off it becomes
        // empty rather than null.
        this.jsfRessourceConfigDialog = defaultPluginConfig ? "pluginconf/confPlugin.xhtml" : "";
    }

    /**
     * Follows the same rule as the resource setter: confPlugin when the default flag is set,
     * otherwise empty.
     */
    public void setHandlerNameConfigDialog() {
        this.handlerNameConfigDialog = defaultPluginConfig ? "confPlugin" : "";
    }

    /**
     * Looks up beans by the handler name in the current CDI container and takes the first one; an
     * empty result makes next() throw, and that or any other exception returns null.
     */
    @Override
    public PluginHandlerConfig getPluginHandlerConfig() {
        try {
            BeanManager bm = CDI.current().getBeanManager();
            Bean<?> bean = bm.getBeans(getHandlerNameConfigDialog()).iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            return (PluginHandlerConfig)bm.getReference(bean, PluginHandlerConfig.class, ctx);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * @return PluginService-Loesung
     */
    @Override
    public PluginService getPluginService() {
        // Only connection services derived from BasePluginConnectionService can create a
        // PluginService for this plugin; any other result gives null.
        PluginConnectionService pc = pm.getPluginConnectionService(typ);
        if(pc instanceof BasePluginConnectionService bpc) {
            return bpc.createPluginService(typ, name, config);
        }
        return null;
    }

    // Zerlegt eine Liste von Plugin-Definitionen und erzeugt je Definition ein Plugin, Schluessel ist der Plugin-Name
    public static LinkedHashMap<String, LettoPlugin> loadPlugins(MicroServiceConfiguration msc, String piDef) {
        LinkedHashMap<String, LettoPlugin> pluginHash = new LinkedHashMap<>();
        // A null definition string gives an empty map rather than an exception.
        if (piDef == null) return pluginHash;
        // Splits at a closing quote followed by "], [" or ">, <", with optional whitespace around
        // the comma; the split consumes the quote and brackets, which the next steps restore.
        String [] piDefs = piDef.split("\"(?:\\]\\s*,\\s*\\[|>\\s*,\\s*<)");
        for (int i=0; i<piDefs.length; i++) {
            String pd = piDefs[i];
            // Example: [PI a X "c1"], [PI b Y "c2"] splits into [PI a X "c1 and PI b Y "c2"]; the
            // first gets "] back and the second gets [ back, giving two complete tags.
            if (i < piDefs.length-1) pd += "\"]";
            if (i > 0) pd = "["+pd;
            // Angle-bracket form: <PI a X "c1"> becomes [PI a X "c1"], so the pattern only ever
            // sees square brackets.
            if (pd.startsWith("<")) pd = "["+pd.substring(1);
            if (pd.endsWith(">")) pd = pd.substring(0,pd.length()-1)+"]";
            // A piece that the pattern does not match is skipped silently; its obj, name and par
            // groups become typ, name and config.
            Matcher m = PluginInfo.pluginPatternPI.matcher(pd);
            if (m.find()) {
                try {
                    LettoPlugin pluginClass = new LettoQuestionPlugin(msc, m.group("obj"), m.group("name"), m.group("par"));
                    // A repeated name replaces the earlier plugin, but the LinkedHashMap keeps the
                    // position of the first insertion.
                    pluginHash.put(m.group("name"), pluginClass);
                } catch (RuntimeException e) { e.printStackTrace(); }
            }
        }
        return pluginHash;
    }

    @Override
    public String getJsfRessourceConfigDialog() {
        return jsfRessourceConfigDialog;
    }

    @Override
    public void setJsfRessourceConfigDialog(String jsfRessource) {
        this.jsfRessourceConfigDialog = jsfRessource;
    }

    public String getHandlerNameConfigDialog() {
        return handlerNameConfigDialog;
    }

    public void setHandlerNameConfigDialog(String handlerNameConfigDialog) {
        this.handlerNameConfigDialog = handlerNameConfigDialog;
    }

    public boolean isDefaultPluginConfig() {
        return defaultPluginConfig;
    }

    /**
     * Changing the type afterwards does not recompute the dialog page or handler name chosen in
     * the constructor.
     */
    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setConfig(String config) {
        this.config = config;
    }
}
