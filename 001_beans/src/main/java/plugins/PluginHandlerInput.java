/*
 * Holds a plugin definition string and turns it into a plugin instance by reflection. It also
 * keeps the parameter text, which subclasses expose next to their abstract answer and image
 * accessors.
 */
package plugins;

import java.lang.reflect.Constructor;

import lombok.Getter;

import plugins.service.LettoQuestionPlugin;

public abstract class PluginHandlerInput {

    private String params="";
    private LettoQuestionPlugin pi;

    @Getter
    private String pluginDef;

    public abstract String getAnswer();

    public abstract void setAnswer(String answer) ;

    public abstract String getImg();

    public String getParameter() {
        return params;
    }

    public void setParameter(String params) {
        this.params = params;
    }

    /**
     * piDef has the form class;#;name;#;params with params optional; a.B;#;P1 loads class a.B with
     * name P1 and empty params, and the class needs a public (String, String) constructor.
     */
    public void setPluginDef(String piDef) {
        this.pluginDef = piDef;
        // Runs outside the try, so a null piDef throws, and pluginDef has already been set by
        // then.
        String[] parameters = piDef.split(";#;");
        try {
            String className = parameters[0];
            String name = parameters[1];
            String params="";
            try {
                params = parameters[2];
            } catch ( Exception e1 ) {}

            // From here on, failures such as an unknown class, a missing constructor or a failed
            // cast are swallowed and leave the previous pi and params in place.
            Class<?> c = Class.forName(className);
            Constructor<?> constructor = c.getConstructor(String.class,String.class);
            setPi((LettoQuestionPlugin) constructor.newInstance(name, params));
            // params is replaced only after the instance has been created and stored.
            this.params = params;
        } catch (Exception e) {
        }
    }

    public LettoQuestionPlugin getPi() {
        return pi;
    }

    public void setPi(LettoQuestionPlugin pi) {
        this.pi = pi;
    }
}
