/*
 * Base for plugin configuration handlers, where the plugin's configuration string serves as the
 * handler's answer. The question and its variables are looked up on demand from the CDI bean named
 * editQuestion, and are null or empty when it cannot be reached.
 */
package plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.plugins.dto.PluginQuestionDto;

import beans.EditQuestionBean;

import javax.annotation.PostConstruct;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import plugins.service.LettoQuestionPlugin;

public abstract class PluginHandlerConfig extends PluginHandlerInput {

   protected LettoQuestionPlugin questionPlugin;

    @Override
    public abstract String getAnswer();

    @Override
    public abstract void setAnswer(String answer);

    public void setPlugin(LettoPlugin questionPlugin) {
        // The cast throws ClassCastException for a plugin that is not a LettoQuestionPlugin; the
        // subclass's setAnswer then receives the plugin's configuration.
        this.questionPlugin = (LettoQuestionPlugin) questionPlugin;
        setAnswer( questionPlugin.getConfig());
    }

    @Override
    public String getImg() {
        return "";
    }

    @Override
    public void setPluginDef(String piDef) {
        super.setPluginDef(piDef);
    }

    public PluginQuestionDto getQuestion() {
        try {
            BeanManager bm = CDI.current().getBeanManager();
            // Looks the bean up by its EL name; if none exists, next() throws, and the catch below
            // turns that, like any other failure, into null.
            Bean<?> bean =
                    bm.getBeans("editQuestion").iterator().next();
            CreationalContext<?> ctx = bm.createCreationalContext(bean);
            EditQuestionBean bp = (EditQuestionBean)bm.getReference(bean, EditQuestionBean.class, ctx);
            if  ( bp == null ) return null;
            return bp.getPluginQuestionDto();
        } catch (Exception e) {
            return null;
        }
    }

    public VarHash getVars() {
        return getVars(0);
    }

    /**
     * nr is not used; the variables always come from the current question, none without one.
     */
    public VarHash getVars(int nr) {
        PluginQuestionDto q = getQuestion();
        // Without a question the VarHash is built from null instead of the question's variables.
        return new VarHash(q == null ? null : q.getVars());
    }

    @PostConstruct
    public void init() {
    }

}
