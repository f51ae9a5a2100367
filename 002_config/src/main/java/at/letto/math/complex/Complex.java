/*
 * Complex arithmetic on a fixed pair of doubles where only printmode can change. Each operation
 * builds a fresh result and passes it through mode, so the result takes the receiver's printmode,
 * not the argument's. The polar constructor sets pol itself, and toString turns the pair into text
 * with Werte.doubleToString.
 */
package at.letto.math.complex;

import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;

/** A complex number; printmode decides how it is printed (3+4i, 3+4j or 5∠53.13°). */
public class Complex implements Serializable {

    private final double re;
    private final double im;
    public ZielEinheit.COMPLEXMODE printmode = ZielEinheit.COMPLEXMODE.standard;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /**
     * Polar form.
     * @param rad true when the angle is in radians, false when in degrees
     */
    public Complex(double betrag, double winkel, boolean rad) {
        double w = rad ? winkel : Math.toRadians(winkel);
        double c = Math.cos(w), s = Math.sin(w);
        // exact values at multiples of 90°
        if (!rad && winkel % 90 == 0) { c = Math.rint(c); s = Math.rint(s); }
        this.re = betrag * c;
        this.im = betrag * s;
        this.printmode = ZielEinheit.COMPLEXMODE.pol;
    }

    public double getRe() { return re; }
    public double getIm() { return im; }
    public double abs() { return Math.hypot(re, im); }
    /** angle in radians */
    public double arg() { return Math.atan2(im, re); }

    /**
     * Copies this number's print style onto the new result, so a chain of operations keeps the
     * style of its leftmost operand.
     */
    private Complex mode(Complex c) { c.printmode = printmode; return c; }

    public Complex add(Complex b) { return mode(new Complex(re + b.re, im + b.im)); }
    public Complex sub(Complex b) { return mode(new Complex(re - b.re, im - b.im)); }
    public Complex mul(Complex b) { return mode(new Complex(re * b.re - im * b.im, re * b.im + im * b.re)); }
    public Complex div(Complex b) {
        double n = b.re * b.re + b.im * b.im;
        if (n == 0) throw new ArithmeticException("Division durch 0");
        return mode(new Complex((re * b.re + im * b.im) / n, (im * b.re - re * b.im) / n));
    }
    public Complex neg() { return mode(new Complex(-re, -im)); }
    public Complex conj() { return mode(new Complex(re, -im)); }
    public Complex exp() { double r = Math.exp(re); return mode(new Complex(r * Math.cos(im), r * Math.sin(im))); }
    public Complex log() {
        if (re == 0 && im == 0) throw new ArithmeticException("Logarithmus von 0");
        return mode(new Complex(Math.log(abs()), arg()));
    }
    public Complex sqrt() {
        double a = abs();
        // Takes the principal root from the modulus: sqrt(-4) gives a = 4, re = sqrt(0) = 0 and im
        // = +sqrt(4) = 2, so 2i. The sign of im follows the input's imaginary part.
        return mode(new Complex(Math.sqrt((a + re) / 2), (im < 0 ? -1 : 1) * Math.sqrt((a - re) / 2)));
    }
    public Complex pow(Complex b) {
        // A zero base is handled here because log() throws on 0; 0^0 gives 1.
        if (re == 0 && im == 0) return mode(new Complex(b.re == 0 && b.im == 0 ? 1 : 0, 0));
        // Whole exponents up to 64 use repeated mul, so i^2 gives exactly -1 with no exp/log
        // rounding; a negative exponent inverts the product.
        if (b.im == 0 && b.re == Math.rint(b.re) && Math.abs(b.re) <= 64) {
            Complex r = new Complex(1, 0), x = this;
            for (int i = 0; i < Math.abs(b.re); i++) r = r.mul(x);
            return mode(b.re < 0 ? new Complex(1, 0).div(r) : r);
        }
        return mode(b.mul(log()).exp());
    }

    public String toString(PrintPrecision pp) {
        if (printmode == ZielEinheit.COMPLEXMODE.pol) {
            double w = Math.toDegrees(arg());
            return Werte.doubleToString(abs(), pp, false) + "∠" + Werte.doubleToString(w, pp, false) + "°";
        }
        String i = printmode == ZielEinheit.COMPLEXMODE.kartj ? "j" : "i";
        String r = Werte.doubleToString(re, pp, false);
        String m = Werte.doubleToString(Math.abs(im), pp, false);
        // The test is on the printed text, so an imaginary part that the precision rounds to "0"
        // is dropped and only the real part shows.
        if (m.equals("0")) return r;
        String ims = m + i;
        if (r.equals("0")) return (im < 0 ? "-" : "") + ims;
        return r + (im < 0 ? "-" : "+") + ims;
    }

    @Override
    public String toString() { return toString(null); }
}
