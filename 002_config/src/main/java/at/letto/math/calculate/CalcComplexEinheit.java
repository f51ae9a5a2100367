package at.letto.math.calculate;

import at.letto.math.einheiten.Einheit;

/** A complex number with a unit, e.g. an impedance (3+4i) Ω. */
public class CalcComplexEinheit extends CalcPhysical {

    public CalcComplexEinheit(CalcComplex siWert, Einheit einheit, boolean ehForce) {
        super(siWert, einheit, ehForce);
    }
}
