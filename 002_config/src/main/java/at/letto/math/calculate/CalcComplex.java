package at.letto.math.calculate;

import at.letto.math.Werte;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

public class CalcComplex extends CalcNumerical {
    private final Complex wert;

    public CalcComplex(Complex wert) { this.wert = wert; }

    /** parses "3+4i", "3-4j", "5∠53.13°" or a real number */
    public CalcComplex(String s) {
        CalcErgebnis e = Calculate.calculate(s, null, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        // A real result such as "5" is accepted and becomes 5+0i; any other result type, including
        // a value with unit, is rejected.
        if (e instanceof CalcComplex) wert = ((CalcComplex) e).wert;
        else if (e instanceof CalcLong || e instanceof CalcDouble) wert = new Complex(e.toDouble(), 0);
        else throw new NumberFormatException("keine komplexe Zahl: " + s);
    }

    public Complex toComplex() { return wert; }

    @Override
    public double toDouble() {
        if (wert.getIm() != 0) throw new ArithmeticException("Die Zahl " + this + " ist nicht reell!");
        return wert.getRe();
    }

    @Override public double doubleNorm() { return wert.abs(); }
    @Override public CalcNumerical neg() { return new CalcComplex(wert.neg()); }
    @Override public boolean isNull() { return wert.getRe() == 0 && wert.getIm() == 0; }

    @Override
    public CalcNumerical roundRel(int n) {
        Complex c = new Complex(Werte.roundRel(wert.getRe(), n), Werte.roundRel(wert.getIm(), n));
        // Keeps the print form of the value, for example j instead of i, in the rounded copy.
        c.printmode = wert.printmode;
        return new CalcComplex(c);
    }

    @Override
    public CalcErgebnis setEinheit(Einheit e, boolean force) {
        // A dimensionless unit without a name leaves the number bare.
        if (e == null || (e.isEins() && e.getName().isEmpty())) return this;
        return new CalcComplexEinheit(this, e, force);
    }

    @Override
    public String toString(PrintPrecision pp) { return wert.toString(pp); }
}
