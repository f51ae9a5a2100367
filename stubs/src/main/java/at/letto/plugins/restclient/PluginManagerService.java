package at.letto.plugins.restclient;

import at.letto.globalinterfaces.ImageService;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.tools.dto.ImageBase64Dto;

/**
 * STAND-IN for the plugin manager of a LeTTo server, which can't be had here: it knows the
 * connections to the plugin servers and passes each call to the connection serving the plugin's type.
 */
public interface PluginManagerService extends PluginConnectionService {

    void registerPluginConnectionService(PluginConnectionService service);

    /** the connection serving this plugin type, null if none does */
    PluginConnectionService getPluginConnectionService(String typ);

    /** as getImage, and the image is also stored in the image service (its stored name in imageInfoDto.filename) */
    ImageBase64Dto getImage(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q);

    /** as loadPluginDto; images of the plugin are stored in the image service */
    PluginDto loadPluginDto(ImageService imageService, String typ, String name, String config, String params, PluginQuestionDto q, int nr);
}
