package at.letto.math.einheiten;

import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.complex.Complex;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A physical unit: the factor that turns a value in this unit into its SI value, and the exponents of the
 * SI base units m, kg, s, A, K, mol, cd (plus € as an own base for money).
 */
public class Einheit implements Serializable {

    /** Symbols of the base dimensions, in the order of the exponent array. */
    public static final String[] BASIS = {"m", "kg", "s", "A", "K", "mol", "cd", "€"};

    /** The dimensionless unit without a factor. */
    public static final Einheit EINS = new Einheit("", 1, new int[BASIS.length]);

    private final String name;
    private final double faktor;
    private final int[] dim;

    public Einheit(String name, double faktor, int[] dim) {
        this.name = name == null ? "" : name;
        this.faktor = faktor;
        this.dim = Arrays.copyOf(dim, BASIS.length);
    }

    /** Parses a unit string such as "mA", "m/s^2" or "kg*m^2"; throws on an unknown unit. */
    public static Einheit parseEinheit(String s) {
        return EinheitenParser.parseSIEinheit(s);
    }

    public double getFaktor() { return faktor; }
    public int[] getDim() { return Arrays.copyOf(dim, dim.length); }
    public String getName() { return name; }

    public boolean isDimensionslos() { return Arrays.stream(dim).allMatch(x -> x == 0); }

    public boolean gleicheDimension(Einheit e) { return Arrays.equals(dim, e.dim); }

    /** true when the unit is neither a factor nor a dimension (1, or no unit). */
    public boolean isEins() { return isDimensionslos() && faktor == 1; }

    public Einheit mul(Einheit e) {
        int[] d = new int[dim.length];
        for (int i = 0; i < d.length; i++) d[i] = dim[i] + e.dim[i];
        return new Einheit(name + "*" + e.name, faktor * e.faktor, d);
    }

    public Einheit div(Einheit e) {
        int[] d = new int[dim.length];
        for (int i = 0; i < d.length; i++) d[i] = dim[i] - e.dim[i];
        return new Einheit(name + "/" + e.name, faktor / e.faktor, d);
    }

    public Einheit pow(int n) {
        int[] d = new int[dim.length];
        for (int i = 0; i < d.length; i++) d[i] = dim[i] * n;
        return new Einheit(name + "^" + n, Math.pow(faktor, n), d);
    }

    /** n-th root of the SI unit; throws when an exponent is not divisible by n. */
    public Einheit root(int n) {
        int[] d = new int[dim.length];
        for (int i = 0; i < d.length; i++) {
            if (dim[i] % n != 0) throw new ArithmeticException("Die Einheit " + this + " hat keine " + n + ". Wurzel!");
            d[i] = dim[i] / n;
        }
        return siEinheit(d);
    }

    /** The coherent SI unit with the same dimension (factor 1). */
    public Einheit toSI() { return siEinheit(dim); }

    /** Coherent SI unit for the exponents, named after a derived unit (V, W, ...) when one fits exactly. */
    public static Einheit siEinheit(int[] dim) {
        if (Arrays.stream(dim).allMatch(x -> x == 0)) return EINS;
        String n = EinheitenParser.siName(dim);
        if (n == null) {
            StringBuilder z = new StringBuilder(), nn = new StringBuilder();
            int nenner = 0;
            for (int i = 0; i < dim.length; i++) {
                if (dim[i] > 0) z.append(z.length() > 0 ? "*" : "").append(BASIS[i]).append(dim[i] > 1 ? "^" + dim[i] : "");
                if (dim[i] < 0) {
                    nn.append(nn.length() > 0 ? "*" : "").append(BASIS[i]).append(dim[i] < -1 ? "^" + (-dim[i]) : "");
                    nenner++;
                }
            }
            n = (z.length() > 0 ? z.toString() : "1") + (nenner == 0 ? "" : "/" + (nenner > 1 ? "(" + nn + ")" : nn.toString()));
        }
        return new Einheit(n, 1, dim);
    }

    /** A value given in this unit converted to its SI value (e.g. 5 in mA gives 0.005). */
    public CalcNumerical wertToSIwert(CalcNumerical w) {
        if (faktor == 1 || w instanceof CalcPhysical) return w;
        if (w instanceof CalcComplex) {
            Complex c = ((CalcComplex) w).toComplex();
            Complex r = new Complex(mul(c.getRe(), faktor), mul(c.getIm(), faktor));
            r.printmode = c.printmode;
            return new CalcComplex(r);
        }
        double r = mul(w.toDouble(), faktor);
        if (w instanceof CalcLong && r == Math.rint(r) && Math.abs(r) < 9e15) return new CalcLong((long) r);
        return new CalcDouble(r);
    }

    /** Product rounded as a decimal product, so that 2.2*1000 gives 2200 and not 2200.0000000000005. */
    static double mul(double a, double b) {
        if (!Double.isFinite(a) || !Double.isFinite(b)) return a * b;
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Einheit)) return false;
        Einheit e = (Einheit) o;
        return Arrays.equals(dim, e.dim) && Math.abs(faktor - e.faktor) <= 1e-12 * Math.abs(faktor);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(dim); }

    @Override
    public String toString() { return name; }
}
