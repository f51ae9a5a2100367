package at.letto.plugins.dto;

/** Answer data a plugin gets for scoring */
public class PluginAnswerDto {
}
