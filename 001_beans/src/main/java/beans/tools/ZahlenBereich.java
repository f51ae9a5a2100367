/*
 * Parses a number-range definition and its unit text into public fields that callers read directly
 * after construction. A type prefix such as I:, F3:, M2x3:, C:, S: or R5: picks the dataset type
 * and sets digits, dimensions or length bounds, and the rest of the text becomes the range. The
 * unit text is split at commas: a part naming a complex mode sets cm, and any other part is parsed
 * as an SI unit.
 */
package beans.tools;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.math.Werte;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZahlenBereich {
    /**
     * Starts as standard. A unit part can set it, and the complex branches change it only while it
     * is still standard.
     */
    public ZielEinheit.COMPLEXMODE cm =ZielEinheit.COMPLEXMODE.standard;
    /**
     * Null when the unit text is empty, otherwise the parsed unit or EINS.
     */
    public Einheit einheit=null;
    /**
     * Range text with the type prefix removed.
     */
    public String zb;
    /**
     * Second range of polar or Cartesian complex definitions; empty otherwise.
     */
    public String zbw;
    public DatasetDefinitionDTO.DATASETTYPE modi;
    /**
     * Digits taken from a C or F prefix, else Werte.PRINTPREC; ziffernGen follows it, defaulting
     * to 4.
     */
    public int ziffern;
    /**
     * m1 and m2 hold the vector or matrix size, or the regex length bounds; both are 0 otherwise.
     */
    public int m1;
    public int m2;
    public int ziffernGen;


    /**
     * Zerlegt eine Zahlenbereichsdefinition samt Einheit bzw. Komplex-Modus
     */
    public ZahlenBereich (String zahlenbereich, String einheit) {
        try {
            // A leading "=" is dropped. Later unit parts overwrite earlier ones, and a parse
            // exception ends the loop silently, keeping what was already set.
            String ehs = einheit;
            if (ehs.startsWith("=")) ehs=ehs.substring(1);
            String ex[] = ehs.split(",");
            for(String exx:ex) {
                boolean ok = false;
                // Komplex Modus suchen
                for(ZielEinheit.COMPLEXMODE cx : ZielEinheit.COMPLEXMODE.values()) {
                    if(cx.toString().equals(exx.trim())) {
                        ok=true;
                        cm=cx;
                    }
                }
                // Einheit suchen
                if (!ok) this.einheit = EinheitenParser.parseSIEinheit(exx);
            }
            if (this.einheit == null) this.einheit = Einheit.EINS;
        } catch (Exception e) {
        }
        // An empty unit text leaves no unit at all, overriding the EINS default.
        if(einheit.length() == 0) this.einheit=null;
        zb = zahlenbereich;
        zbw = "";
        // Whitespace is kept only for S, sS and R definitions, where spaces belong to the content.
        if (!zb.startsWith("sS") && !zb.startsWith("S") && !zb.startsWith("R")) zb = zb.replaceAll("\\s", "");
        m1 = 0;
        m2 = 0;
        ziffern = Werte.PRINTPREC;
        ziffernGen = 4;
        Matcher m;
        // Patterns are tried in order and the first match wins; "I:" is tested before the bare "I"
        // fallback further down.
        if ((m = Pattern.compile("^I:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.INT;
            zb = m.group(1);
        } else
        if ((m = Pattern.compile("^M(\\d+)x(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.MATRIX;
            m1 = Integer.parseInt(m.group(1));
            m2 = Integer.parseInt(m.group(2));
            zb = m.group(3);
        } else
        if ((m = Pattern.compile("^M(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.REGULARMATRIX;
            m1 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else
        if ((m = Pattern.compile("^V(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.VECTOR;
            m1 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else
        if ((m = Pattern.compile("^F(\\d*):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.DOUBLE;
            try {
                ziffern = Integer.parseInt(m.group(1));
                ziffernGen = ziffern;
            } catch (Exception e) {}
            zb = m.group(2);
        } else
        if ((m = Pattern.compile("^[cC](\\d*):([^r]*)arg([^r].*°?)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.COMPLEXPOL;
            try {
                ziffern = Integer.parseInt(m.group(1));
                ziffernGen = ziffern;
            } catch (Exception e) {}
            zb = m.group(2);
            zbw = m.group(3);
            if (cm== ZielEinheit.COMPLEXMODE.standard) {
                if (zbw.contains("°")) cm = ZielEinheit.COMPLEXMODE.pol; else cm = ZielEinheit.COMPLEXMODE.pol;
            }
        } else
        if ((m = Pattern.compile("^[cC](\\d*):([^ij]*)[ij]([^ij].*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.COMPLEXKAR;
            try {
                ziffern = Integer.parseInt(m.group(1));
                ziffernGen = ziffern;
            } catch (Exception e) {}
            zb = m.group(2);
            zbw = m.group(3);
            if (cm== ZielEinheit.COMPLEXMODE.standard) {
                // Searches the whole original definition for j to choose kartj over karti.
                if (zahlenbereich.contains("j")) cm = ZielEinheit.COMPLEXMODE.kartj; else cm = ZielEinheit.COMPLEXMODE.karti;
            }
        } else
        if ((m = Pattern.compile("^[cC](\\d*):([^ijr]*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.COMPLEX;
            try {
                ziffern = Integer.parseInt(m.group(1));
                ziffernGen = ziffern;
            } catch (Exception e) {}
            zb = m.group(2);
            if (cm== ZielEinheit.COMPLEXMODE.standard) {
                cm = ZielEinheit.COMPLEXMODE.pol;
            }
        } else
        if ((m = Pattern.compile("^I(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.INT;
        } else
        if ((m = Pattern.compile("^S:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.STRING;
            zb = m.group(1);
        } else
        if ((m = Pattern.compile("^R:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.REGEXP;
            zb = m.group(1);
            // Length bounds run from 1 to the pattern length plus 5, so "R:[a-z]+" gives 1 to 11.
            m1 = 1;
            m2 = zb.length() + 5;
        } else
        if ((m = Pattern.compile("^R(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.REGEXP;
            // "R5:..." fixes the length at exactly 5.
            m1 = Integer.parseInt(m.group(1));
            m2 = Integer.parseInt(m.group(1));
            zb = m.group(2);
        } else
        if ((m = Pattern.compile("^R(\\d+)\\-(\\d+):(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.REGEXP;
            // "R3-8:..." allows lengths from 3 to 8.
            m1 = Integer.parseInt(m.group(1));
            m2 = Integer.parseInt(m.group(2));
            zb = m.group(3);
        } else
        if ((m = Pattern.compile("^sI:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.SORTEDINT;
            zb = m.group(1);
        } else
        if ((m = Pattern.compile("^sF:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.SORTEDFLOAT;
            zb = m.group(1);
        } else
        if ((m = Pattern.compile("^sS:(.*)$").matcher(zb)).find()) {
            modi = DatasetDefinitionDTO.DATASETTYPE.SORTEDSTRING;
            zb = m.group(1);
        } else {
            // Any other text, such as "1..10", becomes DOUBLE with zb unchanged.
            modi = DatasetDefinitionDTO.DATASETTYPE.DOUBLE;
        }
    }

}
