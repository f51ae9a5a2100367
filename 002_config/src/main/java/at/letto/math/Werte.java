package at.letto.math;

import at.letto.math.einheiten.PrintPrecision;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Number helpers: values with SI prefixes, standard series (E and D), tolerant comparison, printing. */
public class Werte {

    /** default number of significant digits for printing */
    public static final int PRINTPREC = 3;

    /** IEC 60063 E series: values of one decade */
    public static final double[] E3 = {1.0, 2.2, 4.7};
    public static final double[] E6 = {1.0, 1.5, 2.2, 3.3, 4.7, 6.8};
    public static final double[] E12 = {1.0, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2};
    public static final double[] E24 = {1.0, 1.1, 1.2, 1.3, 1.5, 1.6, 1.8, 2.0, 2.2, 2.4, 2.7, 3.0, 3.3, 3.6, 3.9, 4.3,
            4.7, 5.1, 5.6, 6.2, 6.8, 7.5, 8.2, 9.1};
    public static final double[] E48 = {1.00, 1.05, 1.10, 1.15, 1.21, 1.27, 1.33, 1.40, 1.47, 1.54, 1.62, 1.69, 1.78, 1.87,
            1.96, 2.05, 2.15, 2.26, 2.37, 2.49, 2.61, 2.74, 2.87, 3.01, 3.16, 3.32, 3.48, 3.65, 3.83, 4.02, 4.22, 4.42, 4.64,
            4.87, 5.11, 5.36, 5.62, 5.90, 6.19, 6.49, 6.81, 7.15, 7.50, 7.87, 8.25, 8.66, 9.09, 9.53};
    /** decimal geometric (Renard) series with n values per decade */
    public static final double[] D2 = {1.0, 3.2};
    public static final double[] D4 = {1.0, 1.8, 3.2, 5.6};
    public static final double[] D10 = {1.0, 1.25, 1.6, 2.0, 2.5, 3.15, 4.0, 5.0, 6.3, 8.0};
    public static final double[] D20 = {1.0, 1.12, 1.25, 1.4, 1.6, 1.8, 2.0, 2.24, 2.5, 2.8, 3.15, 3.55, 4.0, 4.5, 5.0,
            5.6, 6.3, 7.1, 8.0, 9.0};
    public static final double[] D40 = {1.0, 1.06, 1.12, 1.18, 1.25, 1.32, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2.0, 2.12, 2.24,
            2.36, 2.5, 2.65, 2.8, 3.0, 3.15, 3.35, 3.55, 3.75, 4.0, 4.25, 4.5, 4.75, 5.0, 5.3, 5.6, 6.0, 6.3, 6.7, 7.1, 7.5,
            8.0, 8.5, 9.0, 9.5};

    private static final String PREFIXE = "afpnumkMGT";
    private static final int[] EXPONENT = {-18, -15, -12, -9, -6, -3, 3, 6, 9, 12};

    /** relative tolerance of greaterEquals/lessEquals */
    private static final double EPS = 1e-9;

    /**
     * Parses a number with an optional SI prefix at the end: "-2.5m" = -0.0025, "4.7k" = 4700.
     * @throws NumberFormatException if the string is no such number
     */
    public static double parseWert(String s) {
        if (s == null) throw new NumberFormatException("null");
        s = s.trim();
        if (s.isEmpty()) throw new NumberFormatException("leerer Wert");
        int i = PREFIXE.indexOf(s.charAt(s.length() - 1));
        if (i >= 0) s = s.substring(0, s.length() - 1) + "E" + EXPONENT[i];
        if (!s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) throw new NumberFormatException("keine Zahl: " + s);
        return Double.parseDouble(s);
    }

    /** a >= b with a small relative tolerance */
    public static boolean greaterEquals(double a, double b) {
        return a >= b || Math.abs(a - b) <= EPS * Math.max(Math.abs(a), Math.abs(b));
    }

    /** a <= b with a small relative tolerance */
    public static boolean lessEquals(double a, double b) {
        return a <= b || Math.abs(a - b) <= EPS * Math.max(Math.abs(a), Math.abs(b));
    }

    /** Rounds the magnitude of w down to a value of the series R (one decade, e.g. E12): 5 → 4.7, 560 → 560. */
    public static double getWert(double w, double... R) {
        if (w == 0 || !Double.isFinite(w)) return w;
        if (w < 0) return -getWert(-w, R);
        int e = (int) Math.floor(Math.log10(w));
        for (int d = e + 1; d >= e - 1; d--) {
            for (int i = R.length - 1; i >= 0; i--) {
                double r = reihenwert(R[i], d);
                if (lessEquals(r, w)) return r;
            }
        }
        return reihenwert(R[0], e);
    }

    /** Rounds the magnitude of w up to the next value of the series R: 5 → 5.6 (E12), 8.3 → 10. */
    public static double getAuf(double w, double... R) {
        if (w == 0 || !Double.isFinite(w)) return w;
        if (w < 0) return -getAuf(-w, R);
        int e = (int) Math.floor(Math.log10(w));
        for (int d = e - 1; d <= e + 1; d++) {
            for (double x : R) {
                double r = reihenwert(x, d);
                if (greaterEquals(r, w)) return r;
            }
        }
        return reihenwert(R[0], e + 2);
    }

    private static double reihenwert(double r, int exp) {
        return BigDecimal.valueOf(r).scaleByPowerOfTen(exp).doubleValue();
    }

    /** rounds to n significant digits */
    public static double roundRel(double x, int n) {
        if (x == 0 || !Double.isFinite(x) || n < 1) return x;
        return BigDecimal.valueOf(x).round(new MathContext(n, RoundingMode.HALF_UP)).doubleValue();
    }

    /**
     * Prints a number in a form the parsers read back: rounded as pp says (null = 14 significant digits), plain for
     * 1e-4 <= |x| < 1e7, otherwise with exponent (1.23E-5).
     * @param nullen true keeps trailing zeros up to the precision (2.200), false strips them (2.2)
     */
    public static String doubleToString(double x, PrintPrecision pp, boolean nullen) {
        if (Double.isNaN(x)) return "NaN";
        if (Double.isInfinite(x)) return x > 0 ? "inf" : "-inf";
        if (x == 0) return "0";
        BigDecimal b = BigDecimal.valueOf(x);
        if (pp != null && pp.mode == PrintPrecision.PRECISIONMODE.ABSOLUT) {
            b = b.setScale(Math.max(pp.stellen, 0), RoundingMode.HALF_UP);
            if (!nullen) b = strip(b);
            return b.toPlainString();
        }
        b = b.round(new MathContext(pp != null && pp.stellen > 0 ? pp.stellen : 14, RoundingMode.HALF_UP));
        if (!nullen || pp == null) b = strip(b);
        else if (b.precision() < pp.stellen) b = b.setScale(b.scale() + pp.stellen - b.precision());
        if (b.signum() == 0) return "0";
        int e = b.precision() - b.scale() - 1;
        if (e >= -4 && e < 7) return b.toPlainString();
        BigDecimal m = b.movePointLeft(e);
        if (!nullen || pp == null) m = strip(m);
        return m.toPlainString() + "E" + e;
    }

    private static BigDecimal strip(BigDecimal b) {
        b = b.stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0) : b;
    }
}
