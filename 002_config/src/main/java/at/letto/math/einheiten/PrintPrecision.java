/*
 * A mode and a digit count together say how a number is rounded for printing. The short token
 * form, such as "sig4" or "dec2", is what ZielEinheit reads from and writes into target-unit
 * strings. Equality and hashing use both fields, so two precisions match only when mode and digit
 * count are the same.
 */
package at.letto.math.einheiten;

import java.io.Serializable;
import java.util.Objects;

/** How many digits a number is printed with: significant digits (RELATIV) or decimal places (ABSOLUT). */
public class PrintPrecision implements Serializable {

    /**
     * The token plus the digit count makes up the text form, so the tokens "sig" and "dec" must
     * stay in line with the PREC pattern in ZielEinheit.
     */
    public enum PRECISIONMODE {
        RELATIV("sig", "signifikante Stellen", "Die Zahl wird auf die angegebene Anzahl gültiger Ziffern gerundet (3 Stellen: 0.0123, 1.23, 1230)."),
        ABSOLUT("dec", "Nachkommastellen", "Die Zahl wird auf die angegebene Anzahl Nachkommastellen gerundet (2 Stellen: 0.01, 1.23, 1234.57).");

        private final String token, text, help;
        PRECISIONMODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        /** the token in a target-unit string, followed by the digits (sig4, dec2) */
        public String getToken() { return token; }
    }

    /**
     * The one-argument constructor leaves this default in place, so new PrintPrecision(4) means
     * four significant digits.
     */
    public PRECISIONMODE mode = PRECISIONMODE.RELATIV;
    public int stellen;

    public PrintPrecision(int stellen) { this.stellen = stellen; }

    public PrintPrecision(PRECISIONMODE mode, int stellen) {
        // A null mode falls back to RELATIV, so mode is never null and toString can call getToken
        // safely.
        this.mode = mode == null ? PRECISIONMODE.RELATIV : mode;
        this.stellen = stellen;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrintPrecision && ((PrintPrecision) o).mode == mode && ((PrintPrecision) o).stellen == stellen;
    }

    @Override
    public int hashCode() { return Objects.hash(mode, stellen); }

    /**
     * For example, ABSOLUT with 2 places gives "dec2", and RELATIV with 4 gives "sig4".
     */
    @Override
    public String toString() { return mode.getToken() + stellen; }
}
