package at.letto.tools.rest;

/** A token is missing, invalid or expired. */
public class TokenException extends RuntimeException {
    public TokenException(String message) {
        super(message);
    }
}
