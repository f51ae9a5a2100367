/*
 * Evaluates operators and built-in functions on calculated values: apply dispatches an operator
 * name with its evaluated arguments, sending binary operators to binaer and everything else to
 * funktion. Vectors and matrices are split into elements that are fed back through binaer or
 * funktion one at a time, so unit and type rules live only in the scalar paths. Each scalar is
 * split by num into an exact long, a complex value and a unit, and wert builds the result back,
 * keeping longs exact and falling back to complex arithmetic on overflow or inexact results. Every
 * failure surfaces as an ArithmeticException with a German message.
 */
package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;

import java.util.Arrays;

/** Operators and functions on calculated values (numbers with and without unit, vectors, matrices). */
class Arithmetik {

    /** a number split into value (long or complex) and unit (null = none) */
    private static class Num {
        /**
         * Set only for integer inputs; when non-null, the exact long path is tried first.
         */
        Long l;
        /**
         * num always sets this, also for longs, so the complex fallback works for every input.
         */
        Complex c;
        /**
         * Unit of a CalcPhysical input; null when the value has none.
         */
        Einheit e;
        boolean komplex;

        /**
         * Real means the imaginary part is exactly zero, with no tolerance.
         */
        boolean reell() { return c.getIm() == 0; }
        double re() { return c.getRe(); }
        boolean dimLos() { return e == null || e.isDimensionslos(); }
    }

    /**
     * Unwraps a CalcPhysical into its unit and inner value, then classifies the value. A text,
     * vector or matrix reaching here throws, so callers must split those off first.
     */
    private static Num num(CalcErgebnis x) {
        Num n = new Num();
        CalcErgebnis w = x;
        if (x instanceof CalcPhysical) {
            n.e = ((CalcPhysical) x).getEinheit();
            w = ((CalcPhysical) x).getWert();
        }
        if (w instanceof CalcLong) { n.l = ((CalcLong) w).toLong(); n.c = new Complex(n.l, 0); }
        else if (w instanceof CalcDouble) n.c = new Complex(w.toDouble(), 0);
        else if (w instanceof CalcComplex) { n.c = ((CalcComplex) w).toComplex(); n.komplex = true; }
        else throw new ArithmeticException("Mit " + x + " kann so nicht gerechnet werden!");
        return n;
    }

    /**
     * Picks the narrowest result type: a non-null l gives CalcLong, otherwise a zero imaginary
     * part gives CalcDouble and anything else gives CalcComplex. NaN in either part is rejected. A
     * unit is attached unless it is null or a nameless one-unit.
     */
    private static CalcNumerical wert(Long l, Complex c, Einheit e) {
        CalcNumerical v;
        if (l != null) v = new CalcLong(l);
        else {
            if (Double.isNaN(c.getRe()) || Double.isNaN(c.getIm())) throw new ArithmeticException("Das Ergebnis ist nicht definiert!");
            v = c.getIm() == 0 ? new CalcDouble(c.getRe()) : new CalcComplex(c);
        }
        if (e == null || (e.isEins() && e.getName().isEmpty())) return v;
        return (CalcNumerical) v.setEinheit(e, false);
    }

    private static CalcNumerical wert(Complex c, Einheit e) { return wert(null, c, e); }

    /**
     * Shortcut for a real double result. It still passes the NaN check in wert, so a Math function
     * returning NaN becomes an error, as asin(2) does.
     */
    private static CalcNumerical reell(double d, Einheit e) { return wert(new Complex(d, 0), e); }

    /** SI unit of a product, null when it has no dimension */
    private static Einheit si(Einheit e) { return e == null || e.isDimensionslos() ? null : e.toSI(); }

    /**
     * Guard for functions defined only on plain real numbers: it throws for a dimensioned unit or
     * a non-zero imaginary part, and otherwise returns the real part.
     */
    private static double dimLosReell(Num n, String f) {
        if (!n.dimLos()) throw new ArithmeticException(f + " ist nur für Werte ohne Einheit definiert, nicht für " + n.e + "!");
        if (!n.reell()) throw new ArithmeticException(f + " ist nur für reelle Zahlen definiert!");
        return n.re();
    }

    /**
     * a holds the evaluated operands in order, and binary operators read only a[0] and a[1]. p is
     * passed on only to funktion, where det uses it.
     */
    static CalcErgebnis apply(String op, CalcErgebnis[] a, CalcParams p) {
        switch (op) {
            case "+": case "-": case "*": case "/": case "^": case "∠": return binaer(op, a[0], a[1]);
            case "neg": return neg(a[0]);
            case "[": return liste(a);
            // a[1] is cast to CalcString and parsed as a unit, and a[0] must be numerical. The
            // value goes through the unit's wertToSIwert before the unit is attached.
            case "einheit": {
                Einheit e = Einheit.parseEinheit(((CalcString) a[1]).toStringUnquoted());
                if (!(a[0] instanceof CalcNumerical)) throw new ArithmeticException(a[0] + " kann keine Einheit haben!");
                return e.wertToSIwert((CalcNumerical) a[0]).setEinheit(e, false);
            }
            default: return funktion(op, a, p);
        }
    }

    /**
     * Numbers negate themselves; vectors and matrices are multiplied by the long -1 element by
     * element, which keeps long elements exact.
     */
    private static CalcErgebnis neg(CalcErgebnis x) {
        if (x instanceof CalcNumerical) return ((CalcNumerical) x).neg();
        if (x instanceof CalcVector || x instanceof CalcMatrix) return binaer("*", new CalcLong(-1), x);
        throw new ArithmeticException("Zu " + x + " gibt es kein Negatives!");
    }

    /**
     * All numbers give a vector, and all vectors give a matrix with one row per vector. An empty
     * list becomes an empty vector, because allMatch on an empty stream is true. Mixed numbers and
     * vectors, or any text or matrix, throw.
     */
    private static CalcErgebnis liste(CalcErgebnis[] a) {
        if (Arrays.stream(a).allMatch(x -> x instanceof CalcNumerical))
            return new CalcVector(Arrays.stream(a).map(x -> (CalcNumerical) x).toArray(CalcNumerical[]::new));
        if (a.length > 0 && Arrays.stream(a).allMatch(x -> x instanceof CalcVector))
            return new CalcMatrix(Arrays.stream(a).map(x -> ((CalcVector) x).getWerte()).toArray(CalcNumerical[][]::new));
        throw new ArithmeticException("Eine Liste darf nur Zahlen oder gleich lange Listen enthalten!");
    }

    /**
     * Picks element (i, j) for the element-wise loops. A vector ignores j, and a plain number is
     * returned for every position, which broadcasts it.
     */
    private static CalcNumerical el(CalcErgebnis x, int i, int j) {
        if (x instanceof CalcMatrix) return ((CalcMatrix) x).get(i, j);
        if (x instanceof CalcVector) return ((CalcVector) x).get(i);
        if (x instanceof CalcNumerical) return (CalcNumerical) x;
        throw new ArithmeticException("Mit " + x + " kann so nicht gerechnet werden!");
    }

    /** operators on vectors and matrices work element by element, a number is used for every element */
    private static CalcErgebnis elementweise(String op, CalcErgebnis a, CalcErgebnis b) {
        // Any matrix decides the shape. The other operand must be a number or a matrix with equal
        // rows and columns; a vector is rejected. Here * multiplies element by element, so
        // [[1,2],[3,4]] * 2 gives [[2,4],[6,8]].
        if (a instanceof CalcMatrix || b instanceof CalcMatrix) {
            CalcMatrix m = (CalcMatrix) (a instanceof CalcMatrix ? a : b);
            for (CalcErgebnis x : new CalcErgebnis[]{a, b})
                if (x instanceof CalcVector || (x instanceof CalcMatrix && (((CalcMatrix) x).getZeilen() != m.getZeilen() || ((CalcMatrix) x).getSpalten() != m.getSpalten())))
                    throw new ArithmeticException("Die Größen von " + a + " und " + b + " passen nicht zusammen!");
            CalcNumerical[][] r = new CalcNumerical[m.getZeilen()][m.getSpalten()];
            for (int i = 0; i < r.length; i++)
                for (int j = 0; j < r[i].length; j++) r[i][j] = (CalcNumerical) binaer(op, el(a, i, j), el(b, i, j));
            return new CalcMatrix(r);
        }
        // Otherwise at least one side is a vector. A number is broadcast and two vectors need
        // equal dimension, so [1,2] + 10 gives [11,12].
        CalcVector v = (CalcVector) (a instanceof CalcVector ? a : b);
        if (a instanceof CalcVector && b instanceof CalcVector && ((CalcVector) a).getDimension() != ((CalcVector) b).getDimension())
            throw new ArithmeticException("Die Vektoren " + a + " und " + b + " sind nicht gleich lang!");
        CalcNumerical[] r = new CalcNumerical[v.getDimension()];
        for (int i = 0; i < r.length; i++) r[i] = (CalcNumerical) binaer(op, el(a, i, 0), el(b, i, 0));
        return new CalcVector(r);
    }

    /**
     * Scalar core of every operator. Text allows only + between two texts, as concatenation. A
     * vector or matrix on either side goes to elementweise, which comes back here once per
     * element.
     */
    static CalcErgebnis binaer(String op, CalcErgebnis a, CalcErgebnis b) {
        if (a instanceof CalcString || b instanceof CalcString) {
            if (op.equals("+") && a instanceof CalcString && b instanceof CalcString)
                return new CalcString(((CalcString) a).toStringUnquoted() + ((CalcString) b).toStringUnquoted());
            throw new ArithmeticException("Mit dem Text " + (a instanceof CalcString ? a : b) + " kann nicht gerechnet werden!");
        }
        if (a instanceof CalcVector || a instanceof CalcMatrix || b instanceof CalcVector || b instanceof CalcMatrix)
            return elementweise(op, a, b);
        Num x = num(a), y = num(b);
        switch (op) {
            case "+":
            case "-": {
                Einheit e;
                // Unit rule for + and -: no units gives none, two units need the same dimension,
                // and a single unit is allowed only if dimensionless. With two units the result
                // takes the left one; the numbers are combined without conversion here.
                if (x.e == null && y.e == null) e = null;
                else if (x.e != null && y.e != null ? x.e.gleicheDimension(y.e) : (x.e == null ? y.e : x.e).isDimensionslos())
                    e = x.e != null ? x.e : y.e;
                else throw new ArithmeticException("Die Einheiten von " + a + " und " + b + " passen nicht zusammen!");
                // Two longs are combined exactly. On overflow addExact or subtractExact throws,
                // the catch swallows it and the result is redone in complex doubles, so
                // Long.MAX_VALUE + 1 gives a double instead of wrapping.
                if (x.l != null && y.l != null) {
                    try { return wert(op.equals("+") ? Math.addExact(x.l, y.l) : Math.subtractExact(x.l, y.l), null, e); }
                    catch (ArithmeticException ignore) { }
                }
                return wert(op.equals("+") ? x.c.add(y.c) : x.c.sub(y.c), e);
            }
            case "*": {
                // A unitless factor keeps the other unit as given. Two units are multiplied and
                // reduced by si, which gives null when the product is dimensionless.
                Einheit e = x.e == null ? y.e : y.e == null ? x.e : si(x.e.mul(y.e));
                if (x.l != null && y.l != null) {
                    try { return wert(Math.multiplyExact(x.l, y.l), null, e); } catch (ArithmeticException ignore) { }
                }
                return wert(x.c.mul(y.c), e);
            }
            case "/": {
                // Checked before the long path, so 5/0 throws this message instead of the modulo
                // throwing.
                if (y.c.getRe() == 0 && y.c.getIm() == 0) throw new ArithmeticException("Division durch 0!");
                Einheit e = y.e == null ? x.e : x.e == null ? si(Einheit.EINS.div(y.e)) : si(x.e.div(y.e));
                // Two longs stay exact only when they divide evenly: 6/3 gives CalcLong 2, while
                // 7/2 falls through to complex division and gives CalcDouble 3.5.
                if (x.l != null && y.l != null && x.l % y.l == 0) return wert(x.l / y.l, null, e);
                return wert(x.c.div(y.c), e);
            }
            case "^": {
                if (!y.dimLos()) throw new ArithmeticException("Ein Exponent darf keine Einheit haben!");
                Einheit e = null;
                // A dimensioned base needs a real exponent that is an integer or the reciprocal of
                // one. m^2 uses pow(2), m^0.5 uses root(2) because 1/0.5 = 2, and m^1.5 throws.
                if (x.e != null && !x.e.isDimensionslos()) {
                    if (!y.reell()) throw new ArithmeticException("Eine Größe mit Einheit hat keine komplexe Potenz!");
                    double n = y.re();
                    if (n == Math.rint(n)) e = si(x.e.pow((int) n));
                    else if (1 / n == Math.rint(1 / n)) e = x.e.root((int) Math.rint(1 / n));
                    else throw new ArithmeticException("Die Einheit " + x.e + " kann nicht hoch " + n + " genommen werden!");
                }
                // Non-negative long exponents use repeated exact multiplication, so 2^10 gives
                // CalcLong 1024. Overflow falls through to the floating paths.
                if (x.l != null && y.l != null && y.l >= 0) {
                    try {
                        long r = 1;
                        for (long i = 0; i < y.l; i++) r = Math.multiplyExact(r, x.l);
                        return wert(r, null, e);
                    } catch (ArithmeticException ignore) { }
                }
                // Math.pow is used only where it yields a real result: a non-negative base, or an
                // integral exponent such as (-2)^3. A negative base with a fractional exponent,
                // like (-8)^0.5, takes complex pow.
                if (x.reell() && y.reell() && (x.re() >= 0 || y.re() == Math.rint(y.re())))
                    return reell(Math.pow(x.re(), y.re()), e);
                return wert(x.c.pow(y.c), e);
            }
            case "∠": {
                // The angle must be real and unitless and the magnitude real; the result keeps the
                // magnitude's unit.
                if (!y.dimLos() || !y.reell()) throw new ArithmeticException("Der Winkel " + b + " muss eine reelle Zahl ohne Einheit sein!");
                if (!x.reell()) throw new ArithmeticException("Der Betrag " + a + " muss reell sein!");
                return wert(new Complex(x.re(), y.re(), true), x.e);
            }
        }
        throw new ArithmeticException("Unbekannter Operator " + op);
    }

    /**
     * Functions with their own argument rules come first. All others take exactly one argument,
     * which is mapped element by element over vectors and matrices.
     */
    private static CalcErgebnis funktion(String name, CalcErgebnis[] a, CalcParams p) {
        switch (name) {
            case "matrix": return liste(a);
            case "det":
            case "determinant":
                // Needs exactly one matrix argument; the matrix computes the determinant with the
                // params p.
                if (a.length != 1 || !(a[0] instanceof CalcMatrix)) throw new ArithmeticException(name + " braucht eine Matrix!");
                return ((CalcMatrix) a[0]).determinante(p);
            case "min":
            case "max": {
                if (a.length == 0) throw new ArithmeticException(name + " braucht Argumente!");
                // Scans all arguments, a[0] included, and keeps the first extreme on ties. Each
                // argument must be real and match the current best in unit presence and dimension.
                // The original argument object is returned unchanged, so max(2, 3.5) gives
                // CalcDouble 3.5.
                CalcErgebnis r = a[0];
                for (CalcErgebnis x : a) {
                    Num n = num(x), m = num(r);
                    if (!n.reell()) throw new ArithmeticException(name + " ist nur für reelle Zahlen definiert!");
                    if ((n.e == null) != (m.e == null) || (n.e != null && !n.e.gleicheDimension(m.e)))
                        throw new ArithmeticException("Die Einheiten bei " + name + " passen nicht zusammen!");
                    if (name.equals("min") ? n.re() < m.re() : n.re() > m.re()) r = x;
                }
                return r;
            }
            case "atan2": {
                if (a.length != 2) throw new ArithmeticException("atan2 braucht zwei Argumente!");
                // Arguments come as y then x, as in Math.atan2. Both must be real with matching
                // units, and the result is a unitless double in radians.
                Num y = num(a[0]), x = num(a[1]);
                if ((y.e == null) != (x.e == null) || (y.e != null && !y.e.gleicheDimension(x.e)) || !x.reell() || !y.reell())
                    throw new ArithmeticException("atan2 braucht zwei reelle Werte mit gleicher Einheit!");
                return new CalcDouble(Math.atan2(y.re(), x.re()));
            }
        }
        // Checked before the vector and matrix mapping, so every recursive element call gets
        // exactly one argument.
        if (a.length != 1) throw new ArithmeticException("Die Funktion " + name + " mit " + a.length + " Argumenten ist unbekannt!");
        CalcErgebnis x = a[0];
        if (x instanceof CalcVector) {
            CalcVector v = (CalcVector) x;
            CalcNumerical[] r = new CalcNumerical[v.getDimension()];
            for (int i = 0; i < r.length; i++) r[i] = (CalcNumerical) funktion(name, new CalcErgebnis[]{v.get(i)}, p);
            return new CalcVector(r);
        }
        if (x instanceof CalcMatrix) {
            CalcMatrix m = (CalcMatrix) x;
            CalcNumerical[][] r = new CalcNumerical[m.getZeilen()][m.getSpalten()];
            for (int i = 0; i < r.length; i++)
                for (int j = 0; j < r[i].length; j++) r[i][j] = (CalcNumerical) funktion(name, new CalcErgebnis[]{m.get(i, j)}, p);
            return new CalcMatrix(r);
        }
        // From here on x is a single number; num throws for text.
        Num n = num(x);
        switch (name) {
            case "float":
            // Returned unchanged, so a long stays a long.
            case "numer": return x;
            case "abs":
            case "cabs":
                // A long keeps its exact form; otherwise the magnitude of the complex value
                // becomes a real result with the same unit.
                if (n.l != null) return wert(Math.abs(n.l), null, n.e);
                return reell(n.c.abs(), n.e);
            case "re":
            // For a long, re returns the value itself and im returns the long 0, both keeping the
            // unit.
            case "realpart": return n.l != null ? x : reell(n.c.getRe(), n.e);
            case "im":
            case "imagpart": return n.l != null ? wert(0L, null, n.e) : reell(n.c.getIm(), n.e);
            case "conj":
            case "conjugate": return n.l != null ? x : wert(n.c.conj(), n.e);
            case "arg":
            // Returns a unitless double even when x has a unit.
            case "carg": return new CalcDouble(n.c.arg());
            case "sqrt": {
                // A dimensioned unit is replaced by its root(2). Real non-negative input uses
                // Math.sqrt, and a long perfect square stays long: sqrt(16) gives 4, sqrt(2) gives
                // a double. Negative or complex input takes complex sqrt, as sqrt(-4) does.
                Einheit e = n.dimLos() ? null : n.e.root(2);
                if (n.reell() && n.re() >= 0) {
                    double r = Math.sqrt(n.re());
                    if (n.l != null && r == Math.rint(r)) return wert((long) r, null, e);
                    return reell(r, e);
                }
                return wert(n.c.sqrt(), e);
            }
            case "exp":
                if (!n.dimLos()) throw new ArithmeticException("exp ist nur für Werte ohne Einheit definiert!");
                return wert(n.c.exp(), null);
            case "ln":
            case "log":
                if (!n.dimLos()) throw new ArithmeticException(name + " ist nur für Werte ohne Einheit definiert!");
                // A positive real gives a real logarithm. Zero, negative and complex values go
                // through complex log, as ln(-1) does.
                if (n.reell() && n.re() > 0) return new CalcDouble(Math.log(n.re()));
                return wert(n.c.log(), null);
            case "lg":
            case "log10": return new CalcDouble(Math.log10(dimLosReell(n, name)));
            // Trigonometric and hyperbolic functions need plain real input, which Math takes in
            // radians; the results are unitless.
            case "sin": return reell(Math.sin(dimLosReell(n, name)), null);
            case "cos": return reell(Math.cos(dimLosReell(n, name)), null);
            case "tan": return reell(Math.tan(dimLosReell(n, name)), null);
            case "asin": return reell(Math.asin(dimLosReell(n, name)), null);
            case "acos": return reell(Math.acos(dimLosReell(n, name)), null);
            case "atan": return reell(Math.atan(dimLosReell(n, name)), null);
            case "sinh": return reell(Math.sinh(dimLosReell(n, name)), null);
            case "cosh": return reell(Math.cosh(dimLosReell(n, name)), null);
            case "tanh": return reell(Math.tanh(dimLosReell(n, name)), null);
            case "floor":
            case "ceil":
            case "round": {
                // A long is already whole and is returned as is. Otherwise the real value is
                // rounded and stored as a long with the unit; round uses Math.round, so 2.5 gives
                // 3 and -2.5 gives -2.
                if (n.l != null) return x;
                if (!n.reell()) throw new ArithmeticException(name + " ist nur für reelle Zahlen definiert!");
                double r = name.equals("floor") ? Math.floor(n.re()) : name.equals("ceil") ? Math.ceil(n.re()) : Math.round(n.re());
                return wert((long) r, null, n.e);
            }
            case "sign":
            // Gives the long -1, 0 or 1 for a unitless real value.
            case "signum": return new CalcLong((long) Math.signum(dimLosReell(n, name)));
        }
        throw new ArithmeticException("Die Funktion " + name + " ist unbekannt!");
    }
}
