package at.letto.edit.restclient;

import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import at.letto.tools.rest.TokenException;

import java.util.function.Function;

/**
 * STAND-IN for the REST calls to the LeTTo edit server, which can't be had here: the base of the
 * sub-clients of EditService. Each call checks the token and runs against the shared EditStore.
 */
public abstract class EditClient {

    /** address of the server (set by EditService): chooses the store, the own or another server's */
    String address;

    protected EditStore store() {
        return EditStore.get(address);
    }

    /** Like call, but one call at a time on the store (for calls that read or change several tables together). */
    protected <T> DtoAndMsg<T> callSync(String token, Function<LettoToken, T> f) {
        return call(token, t -> { synchronized (store()) { return f.apply(t); } });
    }

    /** Runs a call for the user of the token: a bad token gives a token error, a MsgException an error. */
    protected <T> DtoAndMsg<T> call(String token, Function<LettoToken, T> f) {
        LettoToken t;
        try {
            t = store().token(token);
        } catch (TokenException e) {
            return DtoAndMsg.tokenError(e.getMessage());
        }
        try {
            return DtoAndMsg.ok(f.apply(t));
        } catch (MsgException e) {
            return DtoAndMsg.error(e.getMessage());
        }
    }
}
