package beans;

import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.TokenException;

import beans.letto.ErrMsgInterface;

import javax.faces.context.FacesContext;

/**
 * Unwraps the results of the service calls in the beans: a token error throws TokenException,
 * any other error is shown to the user and gives null (get) or false (check).
 */
public class DTO {

    private static final String ERRMSG = "DTO.errMsgInterface";

    /** From now on the errors of this session are shown in the error dialog of the given bean. */
    public DTO(ErrMsgInterface errMsgInterface) {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc != null) fc.getExternalContext().getSessionMap().put(ERRMSG, errMsgInterface);
    }

    public static <T> T get(DtoAndMsg<T> d) {
        return check(d, null) ? d.getData() : null;
    }

    public static boolean check(DtoAndMsg<?> d) {
        return check(d, null);
    }

    /** As check; the message names the service that gave the error. */
    public static boolean check(DtoAndMsg<?> d, Object service) {
        if (d == null) return false;
        Msg msg = d.getMsg();
        if (msg != null && msg.getMsgType() == Msg.MsgType.TOKENERROR) throw new TokenException(msg.getMeldung());
        if (d.checkOk()) return true;
        show(msg, service == null ? "" : service.getClass().getSimpleName() + ": ");
        return false;
    }

    private static void show(Msg msg, String prefix) {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc == null) {
            System.out.println(prefix + msg.getMeldung());
            return;
        }
        Object e = fc.getExternalContext().getSessionMap().get(ERRMSG);
        if (e instanceof ErrMsgInterface) {
            ((ErrMsgInterface) e).getErrMsg().show(msg);
        } else {
            components.Msg.err(prefix + msg.getMeldung(), msg.getStackTrace());
        }
    }
}
