package at.letto.globalinterfaces;

import at.letto.plugins.dto.PluginQuestionDto;

/**
 * A question as plugins see it.
 */
public interface LettoQuestion {

    /** data of the question a plugin works with */
    PluginQuestionDto toPluginQuestionDto();

    /** adds a dataset the plugin needs, unless the question already has one of that name */
    void addDataset(String name, String bereich, String einheit, boolean useTemplate);
}
