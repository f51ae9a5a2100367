/*
 * Base bean for the edit beans. It supplies the edit and Dorreza REST clients from the
 * microservice configuration, holds a pending callback in a `MethodCall`, and wraps saving the
 * question with that callback. It also reads typed configuration values through the edit service
 * using the login token, with `false`, `0` or an empty string when a value is missing.
 */
package beans;

import at.letto.edit.restclient.EditService;
import at.letto.dorreza.restclient.RestDorrezaService;

import beans.login.LoginEdit;
import beans.tools.MethodCall;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

@Named
@ViewScoped
@Getter
@Setter
public class EditBase implements Serializable {
    @Inject protected EditQuestionBean editQuestion;
    @Inject protected LoginEdit login;
    @Inject protected Config config;

    /**
     * Filled in `init`; the getters below fetch it again only if it is still null.
     */
    protected EditService editService;
    protected RestDorrezaService dorrezaService;

    public EditService getEditService() {
        if (editService==null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            editService = mc.getLettoEditService();
        }
        return editService;
    }

    public RestDorrezaService getDorrezaService() {
        if (dorrezaService==null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
            dorrezaService = mc.getDorrezaService();
        }
        return dorrezaService;
    }

    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        dorrezaService = mc.getDorrezaService();
    }

    /**
     * Stores the callback that another dialog is to run later; setting it here does not call it.
     */
    protected MethodCall methodCall = new MethodCall();

    /**
     * Setzt eine Methode für den Callback aus einem anderen Dialog
     */
    public void callFunction(Object o, String name, Object... params) {
        methodCall.setFunction(o, name, params);
    }

    public void callFunction(Object o, String name) {
        methodCall.setFunction(o, name);
    }

    public boolean saveQuestion(String callFunction, Object ... params) {
        // Returns false only when the save failed, a callback name was given and registering it
        // threw nothing; every other case, including a failed save without a callback, returns
        // true.
        if (!editQuestion.saveQuestion() && callFunction != null) {
            try {
                callFunction(this, callFunction, params);
                return false;
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * liest einen Konfigurationsparameter als boolean aus
     * @param param Parametername
     * @return Wert
     */
    public boolean confBoolean(String param) {
        Boolean b = DTO.get(getEditService().conf.loadConf(param, Boolean.class, login.getLoginToken()));
        // A missing value reads as false, so an unknown parameter behaves like a disabled option.
        return (b!=null) ? b : false;
    }

    /**
     * liest einen Konfigurationsparameter als Integer Wert aus
     * @param param Parametername
     * @return Wert
     */
    public int confInteger(String param) {
        Integer ret = DTO.get(getEditService().conf.loadConf(param, Integer.class, login.getLoginToken()));
        return ret != null ? ret : 0;
    }

    public double confDouble(String param) {
        Double ret = DTO.get(getEditService().conf.loadConf(param, Double.class, login.getLoginToken()));
        return ret != null ? ret : 0;
    }

    public String confString(String param) {
        String ret = DTO.get(getEditService().conf.loadConf(param, String.class, login.getLoginToken()));
        return ret != null ? ret : "";
    }
}
