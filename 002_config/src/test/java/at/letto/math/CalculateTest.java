/*
 * Checks the formula evaluator end to end: numeric evaluation with variables from a VarHash, units
 * carried through arithmetic, round trips of results through the DTO and its text form, and
 * turning editor HTML into plain text and back.
 */
package at.letto.math;

import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.tools.html.HTMLMODE;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CalculateTest {

    @Test
    void formelMitVariablen() {
        VarHash vars = new VarHash();
        vars.put("x", new CalcLong(3));
        vars.put("y", new CalcDouble(0.5));
        // With x=3 and y=0.5: 2*4^2/4 = 8, sqrt(0.25) = 0.5, cos(0)*2^-2 = 0.25, so 8 + 0.5 - 0.25
        // = 8.25.
        assertEquals(8.25, Calculate.calculate("2*(x+1)^2/4 + sqrt(y*y) - cos(0)*2^-2", vars).toDouble(), 1e-12);
        // 2*3^2+1 = 19; with an integer x the result is expected to print without a decimal point.
        assertEquals("19", Calculate.calculate("2*x^2+1", vars).toString());
        // Only variable names are reported; the function name sin is not.
        assertEquals(Set.of("a", "b", "c"), Calculate.calculateUsedVars("a*b+sin(c)^2"));
        assertThrows(IllegalArgumentException.class, () -> Calculate.calculate("2*(x+1", vars));
        // unknown variables stay in the formula
        assertTrue(Calculate.calculate("2*z", vars).containsVar("z"));
    }

    @Test
    void rechnenMitEinheitenUndZuweisungen() {
        VarHash vars = new VarHash();
        // U = 10 V and I = 2 mA = 0.002 A, so R = 10/0.002 = 5000 Ω and P = 10*0.002 = 0.02 W,
        // each taking its unit from the division or product.
        vars.put("U", new CalcDouble(10).setEinheit(Einheit.parseEinheit("V"), false));
        vars.put("I", CalcErgebnis.parse("2 mA", CalcErgebnis.ParseMode.LOESUNG).ergebnis);
        vars.put("R", Calculate.calculate("U/I", vars));
        vars.put("P", Calculate.calculate("U*I", vars));
        CalcErgebnis r = vars.getErgebnis("R");
        assertEquals(5000, r.toDouble(), 1e-9);
        assertEquals("5000 Ω", r.toString());
        assertEquals("0.02 W", vars.getErgebnis("P").toString());
        // Adding volts to amperes mixes dimensions and is expected to throw.
        assertThrows(ArithmeticException.class, () -> Calculate.calculate("U+I", vars));
    }

    @Test
    void werteUeberDtoUndText() {
        VarHash vars = new VarHash();
        vars.put("Z", CalcErgebnis.parse("5∠53.13010235415598° Ω", CalcErgebnis.ParseMode.LOESUNG).ergebnis);
        vars.put("v", Calculate.calculate("[1,2.5,3]"));
        // With NOOPT the formula stays symbolic, and the test expects i to be kept as a variable.
        vars.put("f", Calculate.calculate("2*a+b*i", null, new CalcParams(ZielEinheit.OPTMODE.NOOPT)));
        // Both forms of the DTO, with and without JSON, must give back the same keys and the same
        // printed values.
        for (boolean json : new boolean[]{true, false}) {
            VarHash back = new VarHash(vars.toVarHashDto(json));
            assertEquals(vars.keySet(), back.keySet());
            for (String k : vars.keySet()) assertEquals(vars.getErgebnis(k).toString(), back.getErgebnis(k).toString());
            assertTrue(back.getErgebnis("f").containsVar("b"));
            assertTrue(back.getErgebnis("f").containsVar("i"));
        }
        // Parsing stops where the value and unit end and hands back the remaining text; 12.5 mA
        // gives 0.0125.
        CalcErgebnis.ParseResult pr = CalcErgebnis.parse("12.5 mA rest", CalcErgebnis.ParseMode.LOESUNG);
        assertEquals(" rest", pr.rest);
        assertEquals(0.0125, pr.ergebnis.toDouble(), 1e-15);
    }

    @Test
    void htmlUndTextHinUndZurueck() {
        String gui = "<p>a &lt; b &auml;</p>\n<p>x<b>y</b></p>";
        // Paragraphs become lines, &auml; turns into ä, &lt; stays escaped and inline tags are
        // kept; going back wraps each line in p tags again.
        String text = new HTMLmain(gui, HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.TEXT, null, null, 0);
        assertEquals("a &lt; b ä\nx<b>y</b>", text);
        assertEquals("<p>a &lt; b ä</p>\n<p>x<b>y</b></p>", new HTMLmain(text, HTMLParser.HTMLPARSEMODE.TEXT).toString(HTMLMODE.GUI, null, null, 0));
    }
}
