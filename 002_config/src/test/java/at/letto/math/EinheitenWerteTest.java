/*
 * Checks unit parsing with SI prefixes and compound units, parsing of values with prefixes,
 * rounding to standard resistor series, and the text forms of target units and variable
 * definitions, which must be written back exactly as they were read.
 */
package at.letto.math;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EinheitenWerteTest {

    @Test
    void einheitenMitVorsatzUndZusammengesetzt() {
        // The prefix k gives factor 1000, and kΩ has the same dimension as V/A.
        Einheit kOhm = EinheitenParser.parseSIEinheit("kΩ");
        assertEquals(1000, kOhm.getFaktor(), 1e-9);
        assertTrue(kOhm.gleicheDimension(EinheitenParser.parseSIEinheit("V/A")));
        Einheit a = EinheitenParser.parseSIEinheit("m/s^2");
        // Eight base exponents: 1 at index 0 for metres and -2 at index 2 for seconds.
        assertArrayEquals(new int[]{1, 0, -2, 0, 0, 0, 0, 0}, a.getDim());
        assertTrue(EinheitenParser.parseSIEinheit("kg*m^2/s^2").gleicheDimension(EinheitenParser.parseSIEinheit("J")));
        assertEquals(0.005, EinheitenParser.parseSIEinheit("mA").wertToSIwert(new CalcDouble(5)).toDouble(), 1e-15);
        // A variable name such as U12 is expected to map to voltage with base unit V; a name with
        // no known dimension gives null.
        assertEquals("V", EinheitenParser.getSIDimension("U12").getGrundEinheit().toString());
        assertNull(EinheitenParser.getSIDimension("xyz"));
    }

    @Test
    void unbekannteEinheitWirft() {
        Exception e = assertThrows(IllegalArgumentException.class, () -> EinheitenParser.parseSIEinheit("m/xyz"));
        assertTrue(e.getMessage().contains("xyz"));
        assertThrows(IllegalArgumentException.class, () -> new ZielEinheit("=kq"));
    }

    @Test
    void wertMitVorsatz() {
        // A trailing prefix scales the number: -2.5m = -0.0025 and 4.7k = 4700; an empty text or a
        // prefix alone throws.
        assertEquals(-0.0025, Werte.parseWert("-2.5m"), 0);
        assertEquals(4700, Werte.parseWert("4.7k"), 0);
        assertEquals(12, Werte.parseWert("12"), 0);
        assertThrows(NumberFormatException.class, () -> Werte.parseWert(""));
        assertThrows(NumberFormatException.class, () -> Werte.parseWert("m"));
    }

    @Test
    void reihenRunden() {
        // getWert rounds down to the series (5 to 4.7), getAuf rounds up (5 to 5.6, and 8.3 into
        // the next decade, 10); in E24, 4800 goes down to 4700 and 0.0201 up to 0.022.
        assertEquals(4.7, Werte.getWert(5, Werte.E12), 0);
        assertEquals(5.6, Werte.getAuf(5, Werte.E12), 0);
        assertEquals(10, Werte.getAuf(8.3, Werte.E12), 0);
        assertEquals(4700, Werte.getWert(4800, Werte.E24), 0);
        assertEquals(0.022, Werte.getAuf(0.0201, Werte.E24), 0);
    }

    @Test
    void zielEinheitWirdWieGelesenGeschrieben() {
        // The leading = forces the unit, pol sets polar output, sig4 four significant digits, and
        // mA factor 0.001.
        ZielEinheit ze = new ZielEinheit("=mA,pol,numeric,sig4,fp(t:s)");
        assertEquals(ZielEinheit.FORCEMODE.FORCE, ze.getForce());
        assertEquals(ZielEinheit.COMPLEXMODE.pol, ze.getComplexMode());
        assertEquals(4, ze.getPrintPrec().stellen);
        assertEquals(0.001, ze.getEinheit().getFaktor(), 1e-15);
        assertEquals("=mA,pol,numeric,sig4,fp(t:s)", ze.toString());
        assertEquals("m/s^2", new ZielEinheit("m/s^2").toString());
        assertNull(new ZielEinheit("").getEinheit());
    }

    @Test
    void variableTextWirdWieGelesenGeschrieben() {
        // A symbol line with an empty unit still gives R2 the unit Ω, and a symbol with no line
        // gets an empty range.
        String text = "useEinheiten=true\ndefaultDS=1-10\nU;kV;true;1-100\nR;;false;E12:1k-100k\n";
        Variable v = new Variable(text);
        assertEquals(text, v.toString());
        assertEquals("kV", v.getDefaultEH("U1"));
        assertEquals("Ω", v.getDefaultEH("R2"));
        assertEquals("E12:1k-100k", v.getDefaultDS("R2"));
        assertEquals("", v.getDefaultDS("x"));
    }
}
