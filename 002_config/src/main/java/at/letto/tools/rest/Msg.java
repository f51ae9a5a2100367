/*
 * Holds a result's status and user text; DtoAndMsg.checkOk counts ERROR and TOKENERROR as failures
 * and the other types as usable data.
 */
package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** The message that comes back with every service result. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Msg {

    public enum MsgType { OK, INFO, WARNING, ERROR, TOKENERROR }

    private MsgType msgType = MsgType.OK;
    private String meldung = "";
    private String stackTrace = "";
    private List<String> details = new ArrayList<>();

    /**
     * Sets only type and text, so the stack trace and details keep their empty defaults.
     */
    public Msg(MsgType msgType, String meldung) {
        this.msgType = msgType;
        this.meldung = meldung;
    }
}
