/*
 * A text value; it prints in double quotes with backslash and quote escaped, which Calculate's
 * string parser reads back.
 */
package at.letto.math.calculate;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

public class CalcString extends CalcErgebnis {
    private final String wert;

    /**
     * null is stored as empty text.
     */
    public CalcString(String wert) { this.wert = wert == null ? "" : wert; }

    public String toStringUnquoted() { return wert; }

    @Override
    public String toString(PrintPrecision pp) { return "\"" + wert.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    @Override
    protected void fillDto(CalcErgebnisDto d) { d.setName(wert); }
}
