package at.letto.tools.rest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The result of a service call: the data and a message that is never null. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DtoAndMsg<T> {

    private T data;
    private Msg msg = new Msg();

    public static <T> DtoAndMsg<T> ok(T data) {
        return new DtoAndMsg<>(data, new Msg());
    }

    public static <T> DtoAndMsg<T> error(String meldung) {
        return new DtoAndMsg<>(null, new Msg(Msg.MsgType.ERROR, meldung));
    }

    public static <T> DtoAndMsg<T> tokenError(String meldung) {
        return new DtoAndMsg<>(null, new Msg(Msg.MsgType.TOKENERROR, meldung));
    }

    /** OK, info and warning results carry usable data; errors do not. */
    public boolean checkOk() {
        return msg == null || (msg.getMsgType() != Msg.MsgType.ERROR && msg.getMsgType() != Msg.MsgType.TOKENERROR);
    }

    /** The data of a good result; a token error throws TokenException, any other error MsgException. */
    public static <T> T get(DtoAndMsg<T> d) {
        if (d == null) return null;
        if (d.getMsg() != null && d.getMsg().getMsgType() == Msg.MsgType.TOKENERROR) throw new TokenException(d.getMsg().getMeldung());
        if (!d.checkOk()) throw new MsgException(d.getMsg().getMeldung());
        return d.getData();
    }
}
