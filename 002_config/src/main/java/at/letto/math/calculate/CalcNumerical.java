package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A number: integer, real, complex or a number with unit. */
public abstract class CalcNumerical extends CalcErgebnis {

    /** rounded to n significant digits */
    public abstract CalcNumerical roundRel(int n);

    public abstract CalcNumerical neg();

    /** true when the value is exactly 0 */
    public abstract boolean isNull();

    public long toLong() { return Math.round(toDouble()); }

    /** the real value, for complex numbers the absolute value */
    public double doubleNorm() { return toDouble(); }

    @Override
    public CalcErgebnis setEinheit(Einheit e, boolean force) {
        if (e == null || (e.isEins() && e.getName().isEmpty())) return this;
        return new CalcPhysical(this, e, force);
    }
}
