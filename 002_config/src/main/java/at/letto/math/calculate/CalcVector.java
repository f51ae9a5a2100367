/*
 * A list of numbers; text is calculated by Calculate and must give a vector, and printing writes
 * the entries comma-separated in brackets.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A vector of numbers, printed as [1,2,3]. */
public class CalcVector extends CalcErgebnis {
    private final CalcNumerical[] werte;

    /**
     * The array is kept as given, not copied.
     */
    public CalcVector(CalcNumerical[] werte) { this.werte = werte; }

    /** parses "[1,2,3]" */
    public CalcVector(String s) {
        CalcErgebnis e = Calculate.calculate(s, null, new CalcParams());
        if (!(e instanceof CalcVector)) throw new NumberFormatException("kein Vektor: " + s);
        werte = ((CalcVector) e).werte;
    }

    public int getDimension() { return werte.length; }
    public CalcNumerical get(int i) { return werte[i]; }
    /**
     * Package access for CalcErgebnis.fromDto, which builds matrix rows from vector dtos.
     */
    CalcNumerical[] getWerte() { return werte; }

    @Override
    public String toString(PrintPrecision pp) {
        return "[" + Arrays.stream(werte).map(w -> w.toString(pp)).collect(Collectors.joining(",")) + "]";
    }

    @Override
    protected void fillDto(CalcErgebnisDto d) { for (CalcNumerical w : werte) d.getParams().add(w.toCalcErgebnisDto(true)); }
}
