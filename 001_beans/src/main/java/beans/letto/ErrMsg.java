package beans.letto;

import at.letto.tools.rest.Msg;

import java.io.Serializable;
import java.util.Map;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;

@Named("errMsg")
@RequestScoped
@Data
public class ErrMsg implements Serializable {
    private String header, stack, typ;

    /**
     * Reads header, stack and typ from request parameters (a missing one stays null); any failure
     * is only printed and leaves the fields partly set.
     */
    public void define() {
        try {
            Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            header = params.get("header");
            stack = params.get("stack");
            if (stack != null) stack = stack.replaceAll("\r\n\t", "</br>");
            typ = params.get("typ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the message into the bean, then re-renders the errStack component before showing the
     * dialog so it displays the new text.
     */
    public void show(Msg msg) {
        header = msg.getMeldung();
        stack = msg.getStackTrace();
        typ = msg.getMsgType().toString();
        PrimeFaces.current().ajax().update("errStack");
        PrimeFaces.current().executeScript("PF('errStack').show();");
    }

}
