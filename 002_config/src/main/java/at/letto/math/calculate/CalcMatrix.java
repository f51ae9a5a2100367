/*
 * A rectangular matrix of numbers that prints in Maxima form and computes its determinant by
 * Gaussian elimination with row pivoting over complex SI values; the result type follows the
 * entries: integer when all are CalcLong, real when all are real, else complex.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A matrix of numbers, printed in Maxima form matrix([1,2],[3,4]). */
public class CalcMatrix extends CalcErgebnis {
    private final CalcNumerical[][] werte;

    /**
     * Every row must have the length of the first; an empty array is accepted and has 0 rows and 0
     * columns.
     */
    public CalcMatrix(CalcNumerical[][] werte) {
        for (CalcNumerical[] z : werte)
            if (z.length != werte[0].length) throw new IllegalArgumentException("Alle Zeilen einer Matrix müssen gleich lang sein!");
        this.werte = werte;
    }

    /** parses "matrix([1,2],[3,4])" or "[[1,2],[3,4]]" */
    public CalcMatrix(String s) {
        CalcErgebnis e = Calculate.calculate(s, null, new CalcParams());
        if (!(e instanceof CalcMatrix)) throw new NumberFormatException("keine Matrix: " + s);
        werte = ((CalcMatrix) e).werte;
    }

    public int getZeilen() { return werte.length; }
    public int getSpalten() { return werte.length == 0 ? 0 : werte[0].length; }
    public CalcNumerical get(int z, int s) { return werte[z][s]; }

    /** Determinant by Gaussian elimination on the SI values; exactly 0 when the matrix is singular. */
    public CalcNumerical determinante(CalcParams params) {
        int n = getZeilen();
        if (n != getSpalten()) throw new ArithmeticException("Die Determinante gibt es nur für quadratische Matrizen!");
        Complex[][] a = new Complex[n][n];
        boolean ganz = true, reell = true;
        double skala = 1;
        for (int i = 0; i < n; i++) {
            double norm = 0;
            for (int j = 0; j < n; j++) {
                // A value with unit contributes its SI value, without the unit.
                CalcNumerical w = werte[i][j] instanceof CalcPhysical ? ((CalcPhysical) werte[i][j]).getWert() : werte[i][j];
                a[i][j] = w instanceof CalcComplex ? ((CalcComplex) w).toComplex() : new Complex(w.toDouble(), 0);
                ganz &= w instanceof CalcLong;
                reell &= a[i][j].getIm() == 0;
                norm = Math.max(norm, a[i][j].abs());
            }
            // The product of the largest entry of each row scales the tolerance below, for
            // [[1,2],[3,4]] 2*4 = 8.
            skala *= norm;
        }
        Complex det = new Complex(1, 0);
        for (int k = 0; k < n; k++) {
            int p = k;
            // Partial pivoting: the row with the largest entry in column k becomes the pivot; each
            // swap flips the sign of det.
            for (int i = k + 1; i < n; i++) if (a[i][k].abs() > a[p][k].abs()) p = i;
            // When column k holds only zeros from row k down, the matrix is singular and the
            // result is exactly 0.
            if (a[p][k].abs() == 0) return ganz ? new CalcLong(0) : new CalcDouble(0);
            if (p != k) { Complex[] h = a[p]; a[p] = a[k]; a[k] = h; det = det.neg(); }
            det = det.mul(a[k][k]);
            for (int i = k + 1; i < n; i++) {
                Complex f = a[i][k].div(a[k][k]);
                for (int j = k; j < n; j++) a[i][j] = a[i][j].sub(f.mul(a[k][j]));
            }
        }
        // Results within 1e-12 of the scale count as 0. Example [[1,2],[3,4]]: the swap gives det
        // -1, times 3 gives -3, the eliminated row is [0, 2/3], so det = -2, returned as CalcLong
        // -2.
        if (det.abs() <= 1e-12 * skala) return ganz ? new CalcLong(0) : new CalcDouble(0);
        if (ganz) return new CalcLong(Math.round(det.getRe()));
        if (reell) return new CalcDouble(det.getRe());
        return new CalcComplex(det);
    }

    @Override
    public String toString(PrintPrecision pp) {
        return "matrix(" + Arrays.stream(werte).map(z -> "[" + Arrays.stream(z).map(w -> w.toString(pp))
                .collect(Collectors.joining(",")) + "]").collect(Collectors.joining(",")) + ")";
    }

    @Override
    protected void fillDto(CalcErgebnisDto d) {
        for (CalcNumerical[] z : werte) d.getParams().add(new CalcVector(z).toCalcErgebnisDto(true));
    }
}
