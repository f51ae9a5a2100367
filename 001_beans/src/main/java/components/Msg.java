/*
 * Static helpers that add a FacesMessage to the current faces context with no client id, so it
 * counts as a global message, and during an Ajax request ask PrimeFaces to re-render the component
 * with id "msg". Errors go through msg, which also prints both texts to standard output; warnings
 * and infos build their message directly without printing.
 */
package components;

import at.letto.data.dto.ObjAndMsg;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.primefaces.PrimeFaces;

public class Msg  {

    /**
     * Returns the wrapped object on success; otherwise reports the message as an error and returns
     * null, so callers must handle null.
     */
    public static <T> T handleObjAndMsg(ObjAndMsg<T> objAndMsg) {
        if (objAndMsg.isOk()) return objAndMsg.object;
        err(objAndMsg.getMsg(),"");
        return null;
    }

    public static void msg(FacesMessage.Severity severity, String txt1, String txt2) {
        FacesMessage message = new FacesMessage(severity, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        System.out.println(txt1);
        System.out.println(txt2);
        // Only Ajax requests need this explicit update of the message component; a full request
        // renders the whole page.
        if (PrimeFaces.current().isAjaxRequest())
                PrimeFaces.current().ajax().update(new String[]{"msg"});
    }

    public static void err(String txt1, String txt2) { msg(FacesMessage.SEVERITY_ERROR,txt1,txt2); }

    public static void err(String txt1) { msg(FacesMessage.SEVERITY_ERROR,txt1,""); }

    public static void warn(String txt1, String txt2) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_WARN , txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest())
            PrimeFaces.current().ajax().update(new String[]{"msg"});
    }

    public static void info(String txt1, String txt2) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, txt1, txt2);
        FacesContext.getCurrentInstance().addMessage(null, message);
        if (PrimeFaces.current().isAjaxRequest())
            PrimeFaces.current().ajax().update(new String[]{"msg"});
    }

}
