/*
 * A real double result; text is read as a plain number if possible, else calculated as a formula
 * in numeric mode.
 */
package at.letto.math.calculate;

import at.letto.math.Werte;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

public class CalcDouble extends CalcNumerical {
    private final double wert;

    public CalcDouble(double wert) { this.wert = wert; }

    /** a number, or a formula that gives a real number ("1/3", "2*pi") */
    public CalcDouble(String s) {
        double w;
        try { w = Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { w = Calculate.calculate(s, null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).toDouble(); }
        this.wert = w;
    }

    @Override public double toDouble() { return wert; }
    @Override public CalcNumerical neg() { return new CalcDouble(-wert); }
    @Override public boolean isNull() { return wert == 0; }
    @Override public CalcNumerical roundRel(int n) { return new CalcDouble(Werte.roundRel(wert, n)); }

    @Override
    public String toString(PrintPrecision pp) { return Werte.doubleToString(wert, pp, false); }
}
