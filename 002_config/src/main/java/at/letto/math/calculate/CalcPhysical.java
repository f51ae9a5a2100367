/*
 * A number with unit: the SI value is stored once and the unit only decides how it prints.
 * Changing the unit keeps the SI value and only checks that the dimension matches; printing picks
 * a display unit from the target unit and its mode, divides the SI value by that unit's factor and
 * appends the unit name.
 */
package at.letto.math.calculate;

import at.letto.math.complex.Complex;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * A number with a unit. The number is kept as SI value; the unit says how it is shown
 * (SI value 0.005 with unit mA prints as "5 mA").
 */
public class CalcPhysical extends CalcNumerical {
    protected final CalcNumerical wert;
    protected final Einheit einheit;
    /** the answer must be given in exactly this unit */
    protected final boolean ehForce;

    public CalcPhysical(CalcNumerical siWert, Einheit einheit, boolean ehForce) {
        // A nested value with unit is unwrapped, so the stored value is never itself a
        // CalcPhysical.
        this.wert = siWert instanceof CalcPhysical ? ((CalcPhysical) siWert).wert : siWert;
        this.einheit = einheit;
        this.ehForce = ehForce;
    }

    /** the SI value without unit */
    public CalcNumerical getWert() { return wert; }
    public Einheit getEinheit() { return einheit; }
    public boolean isEhForce() { return ehForce; }

    @Override public double toDouble() { return wert.toDouble(); }
    @Override public double doubleNorm() { return wert.doubleNorm(); }
    @Override public boolean isNull() { return wert.isNull(); }
    /**
     * Rebuilt through setEinheit, so a complex value comes back as CalcComplexEinheit.
     */
    @Override public CalcNumerical neg() { return (CalcNumerical) wert.neg().setEinheit(einheit, ehForce); }
    @Override public CalcNumerical roundRel(int n) { return (CalcNumerical) wert.roundRel(n).setEinheit(einheit, ehForce); }

    /** another unit of the same dimension; throws for a unit of another dimension */
    @Override
    public CalcErgebnis setEinheit(Einheit e, boolean force) {
        if (e == null || (e.isEins() && e.getName().isEmpty())) return wert;
        if (!e.gleicheDimension(einheit))
            throw new IllegalArgumentException("Die Einheit " + e + " passt nicht zu " + einheit + "!");
        // The SI value is not converted, only shown in the new unit.
        return wert.setEinheit(e, force);
    }

    /** the unit the value is printed in: the target unit if it fits, in SI or with prefix as the mode says */
    Einheit anzeigeEinheit() {
        Einheit e = einheit;
        if (zielEinheit == null) return e;
        if (zielEinheit.getEinheit() != null && zielEinheit.getEinheit().gleicheDimension(einheit)) e = zielEinheit.getEinheit();
        if (zielEinheit.getMode() == ZielEinheit.MODE.SI) return einheit.toSI();
        if (zielEinheit.getMode() == ZielEinheit.MODE.PREFIX) {
            Einheit si = einheit.toSI();
            double v = Math.abs(wert.doubleNorm());
            // Prefixes only go before a simple unit name without *, /, ^ or brackets, and not for
            // 0.
            if (si.getName().matches("[^*/^()]+") && v != 0) {
                // The exponent is rounded down to a multiple of 3: 0.005 A gives log10 -2.3,
                // exponent -3, index 3, prefix m, so 5 mA; the index is clamped to the p to T
                // range.
                int exp = (int) Math.floor(Math.log10(v) / 3) * 3;
                String[] p = {"p", "n", "µ", "m", "", "k", "M", "G", "T"};
                int i = Math.max(0, Math.min(p.length - 1, exp / 3 + 4));
                try { return Einheit.parseEinheit(p[i] + si.getName()); } catch (Exception ignore) { }
            }
            return si;
        }
        return e;
    }

    static double teile(double a, double f) {
        // BigDecimal.valueOf would throw for NaN and infinities, so they pass through unchanged.
        if (f == 1 || !Double.isFinite(a)) return a;
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(f), MathContext.DECIMAL64).doubleValue();
    }

    @Override
    public String toString(PrintPrecision pp) {
        Einheit e = anzeigeEinheit();
        CalcNumerical v;
        if (wert instanceof CalcComplex) {
            Complex c = ((CalcComplex) wert).toComplex();
            Complex r = new Complex(teile(c.getRe(), e.getFaktor()), teile(c.getIm(), e.getFaktor()));
            // A complex mode other than standard in the target unit overrides the value's own
            // print form.
            r.printmode = zielEinheit != null && zielEinheit.getComplexMode() != ZielEinheit.COMPLEXMODE.standard ? zielEinheit.getComplexMode() : c.printmode;
            v = new CalcComplex(r);
        } else if (wert instanceof CalcLong && e.getFaktor() == 1) v = wert;
        else v = new CalcDouble(teile(wert.toDouble(), e.getFaktor()));
        String s = v.toString(pp);
        // A complex number is bracketed unless it prints as a plain number, so the unit covers the
        // whole value: (3+4i) Ω.
        if (v instanceof CalcComplex && !s.matches("[-+]?[0-9.E]+")) s = "(" + s + ")";
        // A degree sign follows the number directly, other units come after a space.
        return s + (e.getName().equals("°") ? "" : " ") + e;
    }

    @Override
    protected void fillDto(CalcErgebnisDto d) {
        d.setEinheit(einheit.toString());
        // The name "=" marks a forced unit, read back by CalcErgebnis.fromDto.
        d.setName(ehForce ? "=" : "");
        d.getParams().add(wert.toCalcErgebnisDto(true));
    }
}
