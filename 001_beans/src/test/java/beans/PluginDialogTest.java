/*
 * Tests the plugin dialog on question 101. Plugins are added by type, one is configured through
 * the Plot config handler, previewed, renamed and another removed. ok then writes the plugin
 * definitions into the question, and the save also stores new dataset definitions. A second test
 * checks that the warning dialog script is queued only for a forbidden call in a config. dialog
 * opens the question and loads its plugins before any step, and warned reads the PrimeFaces
 * scripts queued for the current request.
 */
package beans;

import at.letto.edit.restclient.EditStore;

import beans.plugins.plot.ConfPlotHandler;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.primefaces.context.PrimeRequestContext;

import plugins.service.LettoQuestionPlugin;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** The plugin dialog (PluginHandlerBean) on question 101 and the plugin manager stand-in. */
class PluginDialogTest {

    @AfterEach
    void reset() throws Exception {
        BeanSession.resetStore();
    }

    /**
     * True when the request context has queued the script that shows the piWarnDialog widget.
     */
    static boolean warned() {
        return PrimeRequestContext.getCurrentInstance(FacesContext.getCurrentInstance()).getScriptsToExecute()
                .contains("PF('piWarnDialog').show();");
    }

    static PluginHandlerBean dialog(BeanSession s) throws Exception {
        s.bean(EditQuestionBean.class).showQuestion(101);
        PluginHandlerBean p = s.bean(PluginHandlerBean.class);
        p.loadPluginsForQuestion(0);
        return p;
    }

    @Test
    void addConfigureRenameRemoveSave() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            PluginHandlerBean p = dialog(s);
            // Added plugins are named Plugin1 and Plugin2 in order of adding, which the lookups
            // below rely on.
            p.setPluginTyp("Plot");
            p.addPlugin();
            p.setPluginTyp("MultiMeter");
            p.addPlugin();
            assertNotNull(((LettoQuestionPlugin) p.getPluginList().get("Plugin2")).getJsfRessourceConfigDialog());
            LettoQuestionPlugin plot = (LettoQuestionPlugin) p.getPluginList().get("Plugin1");
            p.configPlugin(plot);
            assertEquals("pluginconf/confPlugin.xhtml", p.getConfDialView());
            ConfPlotHandler conf = s.bean(ConfPlotHandler.class);   // the handler CDI gives by its name
            conf.setPlugin(plot);
            p.setConfigHandler(conf);
            conf.setPlotString("DS(I, 1-5, A)\nP = U*I");
            p.storePluginParams();
            p.pluginFocus(plot);                                    // preview
            assertTrue(p.getPluginImage().startsWith("<img src=\"data:image/png;base64,"));
            ((LettoQuestionPlugin) p.getPluginList().get("Plugin1")).setName("Kennlinie");  // the row shows the list's (new) object
            p.pluginChangeName();
            // removePlugin gets only the event, so it must take the row from the link's client id,
            // here row 0.
            AjaxBehaviorEvent del = mock(AjaxBehaviorEvent.class);  // "Entfernen" in the row of Plugin2, now first
            UIComponent link = mock(UIComponent.class);
            when(del.getComponent()).thenReturn(link);
            when(link.getClientId()).thenReturn("plugin_form:pi:0:del");
            p.removePlugin(del);
            p.ok();
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            // Only the renamed plot remains; its two config lines are joined with a semicolon
            // inside the PI tag.
            assertEquals("[PI Kennlinie Plot \"DS(I, 1-5, A);P = U*I\"]", e.getQ().getPlugins());
            assertTrue(e.saveQuestion());
            var saved = EditStore.get().question(101).orElseThrow();
            assertEquals(e.getQ().getPlugins(), saved.getPlugins());
            assertTrue(saved.getDatasetDefinitions().stream().anyMatch(d -> d.getName().equals("I") && d.getEinheit().equals("A")));
        }
    }

    @Test
    void warningOnlyForForbiddenCall() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            PluginHandlerBean p = dialog(s);
            p.setPluginTyp("Dsr");
            p.addPlugin();
            // A plain numeric assignment must queue no warning.
            p.getLoadedPlugin().setConfig("R = 100");
            p.ok();
            assertFalse(warned());
            // With the N call in the config, ok must queue the warning script.
            p.getLoadedPlugin().setConfig("R = N(3)");
            p.ok();
            assertTrue(warned());
        }
    }
}
