package at.letto.tools.rest;

/** An error whose text is a message (or message key) for the user. */
public class MsgException extends RuntimeException {
    public MsgException(String message) {
        super(message);
    }
}
