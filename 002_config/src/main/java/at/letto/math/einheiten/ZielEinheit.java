/*
 * The constructor parses a target-unit string. It removes a leading "=", splits the rest at commas
 * outside brackets, and sorts each part into a mode token, a print precision, a function parameter
 * or the single unit. Each unit text is validated through EinheitenParser.parseSIEinheit. toString
 * writes the non-default settings back in a fixed order, so that parsing and printing round-trip.
 * The enums carry the tokens plus German text and help, and generalHelp builds a help text from
 * them.
 */
package at.letto.math.einheiten;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.Werte;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Target unit of a result or dataset, written as a string:
 * <pre>[=]unit[,token]...</pre>
 * A leading "=" forces the unit (FORCEMODE.FORCE). The comma-separated tokens are the non-default modes
 * (si, prefix, pol, karti, kartj, numeric, noopt, constsym, dsconst), the print precision (sig4, dec2) and
 * function parameters (fp(t:s)). Example: "=mA,pol,sig4". {@link #toString()} writes the same form back.
 */
@Getter
@Setter
public class ZielEinheit implements Serializable {

    /** How the result is printed with respect to its unit. */
    public enum MODE {
        /**
         * An empty token is never written by toString and is never matched by set, so STANDARD is
         * only reached as the field default.
         */
        STANDARD("", "Standard", "Das Ergebnis wird in der angegebenen Einheit ausgegeben."),
        SI("si", "SI-Basiseinheit", "Das Ergebnis wird in der kohärenten SI-Einheit ohne Vorsatz ausgegeben (A statt mA)."),
        PREFIX("prefix", "SI-Vorsatz", "Das Ergebnis wird mit dem passenden SI-Vorsatz ausgegeben (4.7 kΩ statt 4700 Ω).");
        private final String token, text, help;
        MODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return generalHelp("Ausgabe der Einheit", values()); }
        @Override public String toString() { return token; }
    }

    /** How a complex number is printed. */
    public enum COMPLEXMODE {
        /**
         * This enum has no token and no toString override, so the constant name itself ("pol",
         * "karti", "kartj", "standard") is the token that set matches.
         */
        standard("Standard", "Komplexe Zahlen werden kartesisch mit i ausgegeben: 3+4i."),
        pol("Polarform", "Betrag und Winkel in Grad: 5∠53.13°."),
        karti("kartesisch (i)", "Realteil und Imaginärteil mit i: 3+4i."),
        kartj("kartesisch (j)", "Realteil und Imaginärteil mit j: 3+4j.");
        private final String text, help;
        COMPLEXMODE(String text, String help) { this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
    }

    /** How far a formula is calculated. */
    public enum OPTMODE {
        STANDARD("", "Standard", "Bekannte Werte werden eingesetzt und berechnet, unbekannte Variablen bleiben im Ergebnis stehen."),
        NUMERIC("numeric", "numerisch", "Alles wird zu Zahlen berechnet; eine unbekannte Variable ist ein Fehler."),
        NOOPT("noopt", "nicht berechnen", "Die Formel wird nicht berechnet, sondern so behalten, wie sie eingegeben wurde.");
        private final String token, text, help;
        OPTMODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return generalHelp("Berechnung", values()); }
        @Override public String toString() { return token; }
    }

    /** How constants such as pi appear in the result. */
    public enum CONSTMODE {
        STANDARD("", "Zahlenwert", "Konstanten (pi, e, ...) werden durch ihren Zahlenwert ersetzt."),
        SYMBOLIC("constsym", "symbolisch", "Konstanten bleiben im Ergebnis als Symbol stehen.");
        private final String token, text, help;
        CONSTMODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return generalHelp("Konstanten", values()); }
        @Override public String toString() { return token; }
    }

    /** How the datasets of the question appear in the result. */
    public enum DATASETCONSTMODE {
        STANDARD("", "als Variable", "Datensätze werden als Variable behandelt und bei der Berechnung eingesetzt."),
        CONST("dsconst", "als Konstante", "Datensätze werden wie Konstanten behandelt und bleiben im Ergebnis als Symbol stehen.");
        private final String token, text, help;
        DATASETCONSTMODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        public static String getGeneralHelp() { return generalHelp("Datensätze", values()); }
        @Override public String toString() { return token; }
    }

    /** Whether the answer must be given exactly in the target unit. */
    public enum FORCEMODE {
        /**
         * The "=" token is not handled by set. The constructor reads it as a prefix, and toString
         * puts it in front of the joined parts.
         */
        NOFORCE("", "frei", "Jede passende Einheit wird akzeptiert (z.B. mA statt A)."),
        FORCE("=", "erzwungen", "Die Antwort muss genau in der angegebenen Einheit gegeben werden.");
        private final String token, text, help;
        FORCEMODE(String token, String text, String help) { this.token = token; this.text = text; this.help = help; }
        public String getText() { return text; }
        public String getHelp() { return help; }
        @Override public String toString() { return token; }
    }

    /**
     * getText and getHelp are found by reflection, because each enum declares them on its own. The
     * token is added in brackets only when it is not empty. For MODE this gives "Ausgabe der
     * Einheit:", then one line per constant, such as "SI-Basiseinheit (si): …". A failing lookup
     * becomes an IllegalStateException.
     */
    private static String generalHelp(String titel, Enum<?>[] values) {
        StringBuilder sb = new StringBuilder(titel).append(":");
        for (Enum<?> e : values) {
            String t = e.toString();
            try {
                String text = (String) e.getClass().getMethod("getText").invoke(e);
                String help = (String) e.getClass().getMethod("getHelp").invoke(e);
                sb.append("\n").append(text).append(t.isEmpty() ? "" : " (" + t + ")").append(": ").append(help);
            } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        }
        return sb.toString();
    }

    /**
     * The pattern must match the whole part. For "fp(t:s)", group 1 is "t", a run of word
     * characters, and group 2 is "s", everything up to the last ")".
     */
    private static final Pattern FP = Pattern.compile("^fp\\((\\w+):(.*)\\)$");
    /**
     * "sig4" gives RELATIV with 4 digits and "dec2" gives ABSOLUT with 2. A digit run beyond int
     * range makes Integer.parseInt throw NumberFormatException.
     */
    private static final Pattern PREC = Pattern.compile("^(sig|dec)(\\d+)$");

    /** the unit as written, without "=" and modes */
    private String einheitString = "";
    /** the parsed unit, null when no unit is given */
    private Einheit einheit;
    /**
     * Every default is the empty-token or standard constant, so new ZielEinheit("").toString()
     * yields "".
     */
    private FORCEMODE force = FORCEMODE.NOFORCE;
    private MODE mode = MODE.STANDARD;
    private COMPLEXMODE complexMode = COMPLEXMODE.standard;
    private OPTMODE optMode = OPTMODE.STANDARD;
    private CONSTMODE constMode = CONSTMODE.STANDARD;
    private DATASETCONSTMODE datasetConstMode = DATASETCONSTMODE.STANDARD;
    /**
     * A precision equal to this default, Werte.PRINTPREC significant digits, is left out of
     * toString.
     */
    private PrintPrecision printPrec = new PrintPrecision(Werte.PRINTPREC);
    private List<FunctionParameter> functionParams = new ArrayList<>();

    /** @throws IllegalArgumentException with a readable message on an invalid unit or token */
    public ZielEinheit(String text) {
        // null is treated as an empty text. Only one leading "=" is removed, and it is checked
        // after trimming.
        if (text == null) text = "";
        String t = text.trim();
        if (t.startsWith("=")) { force = FORCEMODE.FORCE; t = t.substring(1); }
        // split at commas outside brackets
        List<String> parts = new ArrayList<>();
        // depth counts open brackets, so a comma inside fp(...) does not split. For example,
        // "mA,fp(x:m),sig4" gives "mA", "fp(x:m)" and "sig4". An unmatched ")" drives depth below
        // zero, and any commas after it are not split.
        int depth = 0, st = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { parts.add(t.substring(st, i)); st = i + 1; }
        }
        // The rest after the last comma is always added, even when empty. Empty parts, for example
        // from "mA,,pol", are skipped below.
        parts.add(t.substring(st));
        String eh = null;
        for (String p0 : parts) {
            String p = p0.trim();
            if (p.isEmpty()) continue;
            Matcher m;
            // Mode tokens are tried first, then precision, then function parameter. So a part such
            // as "pol" or "si" is never taken as the unit.
            if (set(p)) continue;
            if ((m = PREC.matcher(p)).find()) {
                printPrec = new PrintPrecision(m.group(1).equals("sig") ? PrintPrecision.PRECISIONMODE.RELATIV : PrintPrecision.PRECISIONMODE.ABSOLUT, Integer.parseInt(m.group(2)));
            } else if ((m = FP.matcher(p)).find()) {
                // The parameter's unit is parsed only so that an invalid unit throws here. The
                // stored text is trimmed, and the parse result is discarded.
                EinheitenParser.parseSIEinheit(m.group(2));
                functionParams.add(new FunctionParameter(m.group(1), m.group(2).trim()));
            } else if (eh == null) {
                eh = p;
                EinheitenParser.parseSIEinheit(eh);
            } else throw new IllegalArgumentException("Die Zieleinheit '" + text + "' enthält mehr als eine Einheit ('" + eh + "' und '" + p + "')!");
        }
        // This parses the unit text again and sets einheit. No unit leaves an empty string and a
        // null einheit.
        setEinheitString(eh == null ? "" : eh);
    }

    /**
     * Target unit of an answer in a question with these datasets; a function parameter must not have the name
     * of a dataset.
     */
    public ZielEinheit(String text, List<LettoDatasetDefinition> datasets) {
        // Names are compared with equals after the whole text has been parsed, so case counts, and
        // a clash throws only when datasets are given.
        this(text);
        if (datasets != null) for (FunctionParameter fp : functionParams)
            for (LettoDatasetDefinition ds : datasets)
                if (fp.getName().equals(ds.getName()))
                    throw new IllegalArgumentException("Der Funktionsparameter '" + fp.getName() + "' ist schon ein Datensatz der Frage!");
    }

    /** sets a mode from its token, false when the token is no mode */
    private boolean set(String p) {
        // Enums are searched in the order MODE, COMPLEXMODE, OPTMODE, CONSTMODE, DATASETCONSTMODE,
        // and the first match wins. Empty tokens are skipped, so an empty part never resets a
        // mode.
        for (MODE x : MODE.values()) if (!x.toString().isEmpty() && x.toString().equals(p)) { mode = x; return true; }
        for (COMPLEXMODE x : COMPLEXMODE.values()) if (x.toString().equals(p)) { complexMode = x; return true; }
        for (OPTMODE x : OPTMODE.values()) if (!x.toString().isEmpty() && x.toString().equals(p)) { optMode = x; return true; }
        for (CONSTMODE x : CONSTMODE.values()) if (!x.toString().isEmpty() && x.toString().equals(p)) { constMode = x; return true; }
        for (DATASETCONSTMODE x : DATASETCONSTMODE.values()) if (!x.toString().isEmpty() && x.toString().equals(p)) { datasetConstMode = x; return true; }
        return false;
    }

    /** Sets the unit text and parses it; throws on an invalid unit. */
    public void setEinheitString(String s) {
        // The unit is parsed before either field is assigned, so an invalid unit throws and leaves
        // both the old text and the old Einheit unchanged.
        s = s == null ? "" : s.trim();
        Einheit e = s.isEmpty() ? null : EinheitenParser.parseSIEinheit(s);
        einheitString = s;
        einheit = e;
    }

    /** The function parameters; the list can be extended. */
    public List<FunctionParameter> calcFunctionParams() { return functionParams; }

    @Override
    public String toString() {
        // The order is unit, mode, complex, opt, const, dataset mode, precision, then function
        // parameters, and empty entries are dropped. FORCE with "mA", pol and sig4 (when 4 is not
        // the default) gives "=mA,pol,sig4".
        List<String> p = new ArrayList<>();
        p.add(einheitString);
        // standard is mapped to "" because its toString would otherwise print the word "standard".
        p.addAll(Arrays.asList(mode.toString(), complexMode == COMPLEXMODE.standard ? "" : complexMode.toString(),
                optMode.toString(), constMode.toString(), datasetConstMode.toString()));
        // A precision set to null through the setter is skipped, as is one equal to the default.
        if (printPrec != null && !printPrec.equals(new PrintPrecision(Werte.PRINTPREC))) p.add(printPrec.toString());
        for (FunctionParameter fp : functionParams) p.add(fp.toString());
        return force.toString() + p.stream().filter(x -> !x.isEmpty()).collect(Collectors.joining(","));
    }
}
