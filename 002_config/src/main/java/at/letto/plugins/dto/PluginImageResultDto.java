package at.letto.plugins.dto;

/** Extra results of drawing a plugin image */
public class PluginImageResultDto {
}
