/*
 * An exact long integer result; rounding to significant digits stays integral.
 */
package at.letto.math.calculate;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class CalcLong extends CalcNumerical {
    private final long wert;

    public CalcLong(long wert) { this.wert = wert; }

    /** @throws NumberFormatException when s is no integer */
    public CalcLong(String s) { this.wert = Long.parseLong(s.trim()); }

    @Override public double toDouble() { return wert; }
    @Override public long toLong() { return wert; }
    @Override public CalcNumerical neg() { return new CalcLong(-wert); }
    @Override public boolean isNull() { return wert == 0; }

    @Override
    public CalcNumerical roundRel(int n) {
        // Nothing to round when n is below 1 or the number has no more than n digits.
        if (n < 1 || Long.toString(Math.abs(wert)).length() <= n) return this;
        // Rounds half up to n significant digits, e.g. 12345 with n = 2 gives 1.2E+4, then 12000.
        return new CalcLong(new BigDecimal(wert).round(new MathContext(n, RoundingMode.HALF_UP)).longValue());
    }

    @Override
    public String toString(PrintPrecision pp) { return Long.toString(wert); }
}
