/*
 * An unknown variable: it stays in the formula tree unevaluated, reports itself to containsVar and
 * collectVars, and prints as its name.
 */
package at.letto.math.calculate;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Set;

/** A variable whose value is not known. */
public class CalcVar extends CalcErgebnis {
    private final String name;

    public CalcVar(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Matches only the exact name, case included.
     */
    @Override public boolean containsVar(String n) { return name.equals(n); }
    @Override public boolean isKonkret() { return false; }
    @Override void collectVars(Set<String> vars) { vars.add(name); }
    @Override public String toString(PrintPrecision pp) { return name; }
    @Override protected void fillDto(CalcErgebnisDto d) { d.setName(name); }
}
