package beans.plugins.codecheck;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.PluginHandlerConfig;

/**
 * Plugin-Handler für das Konfigurieren der Plugins CodeCheck und SourceCode: die Konfiguration (JSON) als Text.
 */
@Named("confCode")
@SessionScoped
public class ConfCodeHandler extends PluginHandlerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String answer = "";

    @Override
    public String getAnswer() {
        return answer;
    }

    @Override
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * In einer Plugin-Angabe [PIG name "..."] darf kein " stehen, darum ist ein JSON dort mit ' statt " geschrieben;
     * hier werden die " wieder hergestellt. Ein Text, der schon " enthält, bleibt unverändert.
     */
    public static String reQuoteJSON(String json) {
        if (json == null || json.contains("\"")) return json;
        return json.replace('\'', '"');
    }
}
