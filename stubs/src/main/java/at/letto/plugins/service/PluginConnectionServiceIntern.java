package at.letto.plugins.service;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.*;
import at.letto.plugins.enums.InputElement;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.restclient.BasePluginConnectionService;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.rest.MsgException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * STAND-IN for the plugins built into a LeTTo server, which can't be had here: it registers the
 * plugin types the program names (as PluginManagement lists them) and works each plugin in process
 * as an InternPlugin (see there for the configuration every type reads). Types are found without
 * case, so "Multimeter" is the type MultiMeter. No type runs JavaScript here.
 */
public class PluginConnectionServiceIntern extends BasePluginConnectionService {

    /** type, what it stands for, draws an image, input of the student */
    private record Typ(String name, String art, boolean zeichnend, InputElement input) { }

    private static final List<Typ> TYPEN = List.of(
            new Typ("Wsr", "Schaltung", true, InputElement.TextField),
            new Typ("Dsr", "Schaltung", true, InputElement.TextField),
            new Typ("Gsr", "Schaltung", true, InputElement.TextField),
            new Typ("Elektronik", "Schaltung", true, InputElement.TextField),
            new Typ("Zp", "Schaltung", true, InputElement.TextField),
            new Typ("DigiGraph", "Digitaler Graph", true, InputElement.TextField),
            new Typ("Graph", "Graph", true, InputElement.TextField),
            new Typ("Plot", "Funktionsplot", true, InputElement.TextField),
            new Typ("MultiMeter", "Multimeter", true, InputElement.TextField),
            new Typ("Freihand", "Freihandzeichnung", true, InputElement.TextField),
            new Typ("SourceCode", "Programmcode", false, InputElement.TextArea),
            new Typ("CodeCheck", "Programmcode", false, InputElement.TextArea),
            new Typ("Uhr", "Uhr", true, InputElement.TextField));

    private static final String HILFE = "<p>Konfiguration (Einträge durch ; oder Zeilenumbruch getrennt):</p><ul>"
            + "<li>DS(name, Bereich, Einheit): Datensatz, den das Plugin in der Frage braucht</li>"
            + "<li>name = Formel: Wert des Plugins aus den Variablen der Frage; loesung = Formel wird bewertet</li>"
            + "<li>f(x) = Formel: das Plugin als Funktion name(x) in Formeln; einheit = Einheit ihres Werts</li>"
            + "<li>angabe = Text: Text, den das Plugin in die Angabe einfügt</li></ul>"
            + "<p>Das Bild ist ein Platzhalter mit den Werten des Plugins.</p>";

    private static Typ typ(String typ) {
        return TYPEN.stream().filter(t -> t.name().equalsIgnoreCase(typ)).findFirst()
                .orElseThrow(() -> new MsgException("Das Plugin " + typ + " ist nicht im System registriert!"));
    }

    private static InternPlugin plugin(String typ, String name, String config) {
        Typ t = typ(typ);
        return new InternPlugin(t.name(), name, config, t.zeichnend());
    }

    @Override
    public InternPlugin createPluginService(String typ, String name, String config) {
        return plugin(typ, name, config);
    }

    @Override
    public List<String> getPluginList() {
        return TYPEN.stream().map(Typ::name).toList();
    }

    @Override
    public PluginGeneralInfo getPluginGeneralInfo(String typ) {
        Typ t = typ(typ);
        boolean code = t.input() == InputElement.TextArea;
        return new PluginGeneralInfo("1.0 (im Programm)", "<p><b>" + t.name() + "</b>: " + t.art() + "</p>" + HILFE, "",
                !code, false, new ArrayList<>(), new ArrayList<>(), t.input());
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return plugin(typ, name, config).getImage(params, q);
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q) {
        return plugin(typ, name, config).getPluginImageDescription(params, q);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        return plugin(typ, name, config).generateDatasets();
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        return plugin(typ, name, config).getVars();
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        return plugin(typ, name, config).getImageTemplates();
    }

    @Override
    public String getAngabe(String typ, String name, String config, String text) {
        return plugin(typ, name, config).getAngabe(text);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return plugin(typ, name, config).modifyAngabe(text, q);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return plugin(typ, name, config).modifyAngabeTextkomplett(text, q);
    }

    @Override
    public String getHTML(String typ, String name, String config, String text, PluginQuestionDto q) {
        return plugin(typ, name, config).getHTML(text, q);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String text, PluginQuestionDto q, PluginMaximaCalcModeDto mode) {
        return plugin(typ, name, config).getMaxima(text);
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        return plugin(typ, name, config).loadPluginDto(params, q, nr);
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        typ(typ);
        return InternPlugin.updatePluginstringJavascript(pluginDef, jsResult);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz,
                                    VarHashDto vars, PluginAnswerDto answer, double answerOut) {
        return plugin(typ, name, config).score(antwort, toleranz, vars, answerOut);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto params, CalcErgebnisDto... p) {
        return plugin(typ, name, config).parserPlugin(vars, params, p);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String... p) {
        return plugin(typ, name, config).parserPluginEinheit(p);
    }
}
