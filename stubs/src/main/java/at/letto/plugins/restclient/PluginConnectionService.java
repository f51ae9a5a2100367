package at.letto.plugins.restclient;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.*;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.tools.dto.ImageBase64Dto;

import java.util.List;
import java.util.Vector;

/**
 * STAND-IN for the connection to a LeTTo plugin server, which can't be had here: the calls on a
 * plugin given by type, name and configuration (the [PI name typ "config"] of a question).
 */
public interface PluginConnectionService {

    /** the plugin types this connection serves */
    List<String> getPluginList();

    PluginGeneralInfo getPluginGeneralInfo(String typ);

    /** the image of the plugin for the parameters of a [PIG name "params"] tag, as PNG (base64) */
    ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q);

    /** a text describing the image (alternative text) */
    String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q);

    /** the datasets the plugin needs in its question */
    List<PluginDatasetDto> generateDatasets(String typ, String name, String config);

    /** the names of the variables the plugin defines or uses */
    Vector<String> getVars(String typ, String name, String config);

    /** image templates {label, tag} that can be put into the question text */
    Vector<String[]> getImageTemplates(String typ, String name, String config);

    /** the question text with the plugin's part added */
    String getAngabe(String typ, String name, String config, String text);

    /** the text with the plugin's variables replaced by their values */
    String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q);

    /** the whole question text with the plugin's tags replaced by its HTML and its variables by their values */
    String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q);

    /** the HTML of the plugin for the parameters text */
    String getHTML(String typ, String name, String config, String text, PluginQuestionDto q);

    /** Maxima code text with the plugin's Maxima code added */
    String getMaxima(String typ, String name, String config, String text, PluginQuestionDto q, PluginMaximaCalcModeDto mode);

    /** the data a JavaScript view of the plugin starts with */
    PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr);

    /** the plugin definition pluginDef with the result of the plugin's JavaScript configuration merged in */
    String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult);

    PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz,
                             VarHashDto vars, PluginAnswerDto answer, double answerOut);

    /** the value of the plugin used as a function name(p...) in a formula */
    CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto params, CalcErgebnisDto... p);

    /** the unit of that value for arguments with the units p */
    String parserPluginEinheit(String typ, String name, String config, String... p);
}
