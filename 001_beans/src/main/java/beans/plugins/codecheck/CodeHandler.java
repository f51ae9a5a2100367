/*
 * Session-scoped CDI bean that holds entered source text as the plugin answer and takes the
 * editor's highlight language and size from the plugin definition. setPluginDef passes the
 * definition through ConfCodeHandler.reQuoteJSON, hands it to the base class, then parses it with
 * Jackson into a BewertungConfiguration. getAnswer/setAnswer and getSave/setSave share the same
 * field.
 */
package beans.plugins.codecheck;

import at.letto.plugins.codecheck.konfiguration.BewertungConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.PluginHandlerInput;

/**
 * PluginHandler für das Anzeigen von Code bzw. für die Eingabe von Quelltext
 */
@Named("code")
@SessionScoped
public class CodeHandler extends PluginHandlerInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private String save; // Quelltext
    private String lang; // Sprache für Syntax-Highlight
    private int width = 70; // Breite der Eingabemaske
    private int height = 30; // Höhe der Eingabemaske

    @Override
    public String getAnswer() {
        return this.save;
    }

    @Override
    public void setAnswer(String answer) {
        this.save = answer;
    }

    @Override
    public String getImg() {
        // No image is offered for this plugin, so callers get an empty string.
        return "";
    }

    @Override
    public void setPluginDef(String piDef) {
        // The rewritten definition, not the raw one, is what the base class stores and Jackson
        // parses.
        piDef = ConfCodeHandler.reQuoteJSON(piDef);
        super.setPluginDef(piDef);
        ObjectMapper mapper = new ObjectMapper();
        BewertungConfiguration conf;
        try {
            conf = mapper.readValue(piDef, BewertungConfiguration.class);
        } catch (Exception e) {
            // If parsing fails, lang, width and height keep their previous values, although the
            // base class already holds the new definition.
            return;
        }
        this.lang = conf.getSprache();
        // A missing or non-numeric height such as "abc" resets to 30 rather than keeping the
        // earlier value.
        try{this.height = Integer.parseInt(conf.getHoehe());}catch(Exception e){this.height = 30;}
        // Width follows the same rule, resetting to 70.
        try{this.width = Integer.parseInt(conf.getBreite());}catch(Exception e){this.width = 70;}
    }

    public String getSave() {
        return save;
    }

    public String getLang() {
        return lang;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
