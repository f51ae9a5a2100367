package at.letto.plugins.restclient;

import at.letto.globalinterfaces.ImageService;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.plugins.dto.*;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.service.InternPlugin;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.rest.MsgException;

import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the plugin manager of a LeTTo server, which can't be had here: it keeps the
 * registered connections and passes each call to the first one that serves the plugin's type (type
 * names compared without case, so "Multimeter" finds "MultiMeter"). A type no connection serves
 * throws MsgException.
 */
public class BasePluginManagerService implements PluginManagerService {

    private final List<PluginConnectionService> connections = new CopyOnWriteArrayList<>();

    @Override
    public void registerPluginConnectionService(PluginConnectionService service) {
        if (!connections.contains(service)) connections.add(service);
    }

    /** the types of all connections, each once, in the order of registration */
    @Override
    public List<String> getPluginList() {
        List<String> l = new Vector<>();
        for (PluginConnectionService c : connections) for (String t : c.getPluginList()) if (!l.contains(t)) l.add(t);
        return l;
    }

    @Override
    public PluginConnectionService getPluginConnectionService(String typ) {
        for (PluginConnectionService c : connections)
            if (c.getPluginList().stream().anyMatch(t -> t.equalsIgnoreCase(typ))) return c;
        return null;
    }

    private PluginConnectionService con(String typ) {
        PluginConnectionService c = getPluginConnectionService(typ);
        if (c == null) throw new MsgException("Das Plugin " + typ + " ist nicht im System registriert!");
        return c;
    }

    @Override
    public PluginGeneralInfo getPluginGeneralInfo(String typ) {
        return con(typ).getPluginGeneralInfo(typ);
    }

    @Override
    public ImageBase64Dto getImage(String typ, String name, String config, String params, PluginQuestionDto q) {
        return con(typ).getImage(typ, name, config, params, q);
    }

    @Override
    public ImageBase64Dto getImage(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q) {
        ImageBase64Dto img = getImage(typ, name, config, params, q);
        if (imageService != null && img != null && img.getBase64Image() != null)
            img.getImageInfoDto().setFilename(imageService.saveByteArrayImage(Base64.getDecoder().decode(img.getBase64Image()), "png"));
        return img;
    }

    @Override
    public String getPluginImageDescription(String typ, String name, String config, String params, PluginQuestionDto q) {
        return con(typ).getPluginImageDescription(typ, name, config, params, q);
    }

    @Override
    public List<PluginDatasetDto> generateDatasets(String typ, String name, String config) {
        return con(typ).generateDatasets(typ, name, config);
    }

    @Override
    public Vector<String> getVars(String typ, String name, String config) {
        return con(typ).getVars(typ, name, config);
    }

    @Override
    public Vector<String[]> getImageTemplates(String typ, String name, String config) {
        return con(typ).getImageTemplates(typ, name, config);
    }

    @Override
    public String getAngabe(String typ, String name, String config, String text) {
        return con(typ).getAngabe(typ, name, config, text);
    }

    @Override
    public String modifyAngabe(String typ, String name, String config, String text, PluginQuestionDto q) {
        return con(typ).modifyAngabe(typ, name, config, text, q);
    }

    @Override
    public String modifyAngabeTextkomplett(String typ, String name, String config, String text, PluginQuestionDto q) {
        return con(typ).modifyAngabeTextkomplett(typ, name, config, text, q);
    }

    @Override
    public String getHTML(String typ, String name, String config, String text, PluginQuestionDto q) {
        return con(typ).getHTML(typ, name, config, text, q);
    }

    @Override
    public String getMaxima(String typ, String name, String config, String text, PluginQuestionDto q, PluginMaximaCalcModeDto mode) {
        return con(typ).getMaxima(typ, name, config, text, q, mode);
    }

    @Override
    public PluginDto loadPluginDto(String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        return con(typ).loadPluginDto(typ, name, config, params, q, nr);
    }

    /** the image of an in-process plugin is stored in the image service, so the page can load it by its URL */
    @Override
    public PluginDto loadPluginDto(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q, int nr) {
        PluginDto dto = loadPluginDto(typ, name, config, params, q, nr);
        if (imageService != null && dto instanceof InternPlugin.Dto d && d.getImage() != null)
            d.setImageUrl(imageService.getURL(imageService.saveBase64Image(d.getImage(), "png")));
        return dto;
    }

    @Override
    public String updatePluginstringJavascript(String typ, String name, String config, String pluginDef, String jsResult) {
        return con(typ).updatePluginstringJavascript(typ, name, config, pluginDef, jsResult);
    }

    @Override
    public PluginScoreInfoDto score(String typ, String name, String config, PluginDto pluginDto, String antwort, ToleranzDto toleranz,
                                    VarHashDto vars, PluginAnswerDto answer, double answerOut) {
        return con(typ).score(typ, name, config, pluginDto, antwort, toleranz, vars, answer, answerOut);
    }

    @Override
    public CalcErgebnisDto parserPlugin(String typ, String name, String config, VarHashDto vars, CalcParamsDto params, CalcErgebnisDto... p) {
        return con(typ).parserPlugin(typ, name, config, vars, params, p);
    }

    @Override
    public String parserPluginEinheit(String typ, String name, String config, String... p) {
        return con(typ).parserPluginEinheit(typ, name, config, p);
    }
}
