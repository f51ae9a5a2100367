package at.letto.plugins.dto;

/** How the Maxima code of a plugin is computed */
public class PluginMaximaCalcModeDto {
}
