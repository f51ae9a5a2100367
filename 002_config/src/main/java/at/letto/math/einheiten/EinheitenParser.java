/*
 * Turns unit text into Einheit values. A static block fills two ordered tables, prefixes and unit
 * symbols, once. parseSIEinheit normalises the text and runs a recursive-descent Parser: produkt
 * handles * and /, faktor handles brackets, letter runs and exponents, zerlege splits a run, and
 * atom resolves one symbol with an optional prefix. The result is renamed to the trimmed input.
 * Einheit.siEinheit uses siName to pick a name from the same table order. getSIDimension stands
 * apart and maps a variable name to a PhysicalDimension.
 */
package at.letto.math.einheiten;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses unit strings: SI units and common derived units, each with an optional SI prefix (mA, kΩ, µF),
 * combined with *, · and /, brackets and integer exponents (m/s^2, kg*m^2, s^-1, m²).
 */
public class EinheitenParser {

    /**
     * One table entry: the factor to SI, the exponent vector, and whether prefixes may be put in
     * front.
     */
    private static class U {
        final double f; final int[] dim; final boolean prefix;
        U(double f, int[] dim, boolean prefix) { this.f = f; this.dim = dim; this.prefix = prefix; }
    }

    /**
     * Insertion order matters: siName returns the first match, and atom tries prefixes in this
     * order.
     */
    private static final Map<String, U> UNITS = new LinkedHashMap<>();
    private static final Map<String, Double> PREFIX = new LinkedHashMap<>();

    /** exponents of m kg s A K mol cd € */
    private static int[] d(int... x) { return Arrays.copyOf(x, Einheit.BASIS.length); }

    /**
     * Registers a symbol; any exponents left out count as 0.
     */
    private static void u(String s, double f, boolean prefix, int... dim) { UNITS.put(s, new U(f, d(dim), prefix)); }

    static {
        // Prefixes and decimal exponents are paired by index. "da" is listed first so it is tried
        // before "d", and "µ" and "u" both mean 10^-6.
        String[] p = {"da", "Y", "Z", "E", "P", "T", "G", "M", "k", "h", "d", "c", "m", "µ", "u", "n", "p", "f", "a", "z", "y"};
        int[] e = {1, 24, 21, 18, 15, 12, 9, 6, 3, 2, -1, -2, -3, -6, -6, -9, -12, -15, -18, -21, -24};
        // Parsing "1E-3" gives the double nearest to the decimal power, e.g. 0.001.
        for (int i = 0; i < p.length; i++) PREFIX.put(p[i], Double.parseDouble("1E" + e[i]));
        // SI base units (the gram carries the prefixes, so kg = k + g)
        u("m", 1, true, 1);
        // The factor 1e-3 lets prefixes act on the gram: "kg" is 1e3 * 1e-3 = 1 (the product goes
        // through Einheit.mul).
        u("g", 1e-3, true, 0, 1);
        u("s", 1, true, 0, 0, 1);
        u("A", 1, true, 0, 0, 0, 1);
        u("K", 1, true, 0, 0, 0, 0, 1);
        u("mol", 1, true, 0, 0, 0, 0, 0, 1);
        u("cd", 1, true, 0, 0, 0, 0, 0, 0, 1);
        u("€", 1, false, 0, 0, 0, 0, 0, 0, 0, 1);
        // derived units; the first unit with a dimension names SI results (see siName)
        u("Hz", 1, true, 0, 0, -1);
        u("N", 1, true, 1, 1, -2);
        u("Pa", 1, true, -1, 1, -2);
        u("J", 1, true, 2, 1, -2);
        u("W", 1, true, 2, 1, -3);
        u("C", 1, true, 0, 0, 1, 1);
        u("V", 1, true, 2, 1, -3, -1);
        u("Ω", 1, true, 2, 1, -3, -2);
        u("Ohm", 1, true, 2, 1, -3, -2);
        u("S", 1, true, -2, -1, 3, 2);
        u("F", 1, true, -2, -1, 4, 2);
        u("Wb", 1, true, 2, 1, -2, -1);
        u("T", 1, true, 0, 1, -2, -1);
        u("H", 1, true, 2, 1, -2, -2);
        u("lx", 1, true, -2, 0, 0, 0, 0, 0, 1);
        u("lm", 1, true, 0, 0, 0, 0, 0, 0, 1);
        u("Bq", 1, true, 0, 0, -1);
        u("Gy", 1, true, 2, 0, -2);
        u("Sv", 1, true, 2, 0, -2);
        u("kat", 1, true, 0, 0, -1, 0, 0, 1);
        u("VA", 1, true, 2, 1, -3);
        u("var", 1, true, 2, 1, -3);
        // A factor other than 1 scales with the prefix too: kWh is 1000 * 3600 = 3.6e6 J.
        u("Wh", 3600, true, 2, 1, -2);
        u("Ah", 3600, true, 0, 0, 1, 1);
        u("eV", 1.602176634e-19, true, 2, 1, -2);
        u("bar", 1e5, true, -1, 1, -2);
        u("l", 1e-3, true, 3);
        u("L", 1e-3, true, 3);
        u("t", 1e3, true, 0, 1);
        // Without prefixes; "h" and "d" are still read as hour and day because atom checks exact
        // symbols first.
        u("min", 60, false, 0, 0, 1);
        u("h", 3600, false, 0, 0, 1);
        u("d", 86400, false, 0, 0, 1);
        // °C has factor 1 and the exponents of K.
        u("°C", 1, false, 0, 0, 0, 0, 1);
        u("rad", 1, true);
        u("sr", 1, false);
        // The degree is π/180 rad and has no dimension, just like %, which is 0.01.
        u("°", Math.PI / 180, false);
        u("%", 0.01, false);
    }

    /** Name of a derived unit with exactly these exponents, or of a base unit, else null. */
    static String siName(int[] dim) {
        // A single base exponent returns its symbol, so {0,1,0,…} gives "kg" and not "g".
        for (int i = 0; i < Einheit.BASIS.length; i++) {
            int[] b = new int[Einheit.BASIS.length];
            b[i] = 1;
            if (Arrays.equals(b, dim)) return Einheit.BASIS[i];
        }
        // Only prefixable entries with factor 1, a non-zero dimension and an uppercase first
        // letter qualify, so rad, lx, var and Wh never name results. {2,1,-3} gives "W" because W
        // comes before VA, and Ω comes before Ohm.
        for (Map.Entry<String, U> e : UNITS.entrySet())
            if (e.getValue().f == 1 && e.getValue().prefix && Arrays.equals(e.getValue().dim, dim)
                    && !Arrays.stream(dim).allMatch(x -> x == 0) && Character.isUpperCase(e.getKey().charAt(0)))
                return e.getKey();
        // When this returns null, Einheit.siEinheit builds the name from the BASIS symbols.
        return null;
    }

    /**
     * Parses a unit string into an Einheit. An empty string gives {@link Einheit#EINS}.
     * @throws IllegalArgumentException with a readable message when the string is no valid unit
     */
    public static Einheit parseSIEinheit(String s) {
        if (s == null) return Einheit.EINS;
        // Removing whitespace makes "k Ω" equal to "kΩ"; ² and ³ become ordinary exponents.
        String t = s.replaceAll("\\s", "").replace("²", "^2").replace("³", "^3");
        if (t.isEmpty()) return Einheit.EINS;
        Parser p = new Parser(t);
        Einheit e = p.produkt();
        // Leftover text means produkt stopped at a character that is not an operator, e.g. "m)"
        // fails at ')'.
        if (p.pos < t.length())
            throw new IllegalArgumentException("Die Einheit '" + s.trim() + "' ist ungültig (Fehler bei '" + t.substring(p.pos) + "')!");
        // A dimensionless unit with factor 1 such as "rad" or "m/m" keeps its written name; only
        // the text "1" gives the shared EINS.
        if (e.isEins() && !t.equals("1")) return new Einheit(s.trim(), 1, e.getDim());
        if (e.isEins()) return Einheit.EINS;
        // The input text becomes the name and the computed factor stays: "km/h" gets factor
        // 1000/3600.
        return new Einheit(s.trim(), e.getFaktor(), e.getDim());
    }

    private static boolean isUnitChar(char c) {
        return Character.isLetter(c) || c == '°' || c == '%' || c == '€' || c == 'µ' || c == 'Ω';
    }

    /**
     * Recursive descent over the normalised string; pos is the shared cursor, and each method
     * advances it past what it has read.
     */
    private static class Parser {
        final String s;
        int pos = 0;
        Parser(String s) { this.s = s; }

        /**
         * Reads left to right, and each / divides only by the next factor: "J/kg/K" is (J/kg)/K
         * and "m/s*kg" is (m/s)*kg.
         */
        Einheit produkt() {
            Einheit e = faktor();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '*' || c == '·' || c == '⋅') { pos++; e = e.mul(faktor()); }
                else if (c == '/') { pos++; e = e.div(faktor()); }
                else break;
            }
            return e;
        }

        Einheit faktor() {
            // Reached when an operator or bracket ends the text, e.g. "m/".
            if (pos >= s.length()) throw new IllegalArgumentException("Die Einheit '" + s + "' ist unvollständig!");
            char c = s.charAt(pos);
            List<Einheit> atoms = new ArrayList<>();
            // A bracket recurses into produkt, so a following exponent applies to the whole group:
            // (m/s)^2.
            if (c == '(') {
                pos++;
                atoms.add(produkt());
                if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("In der Einheit '" + s + "' fehlt eine schließende Klammer!");
                pos++;
            } else if (c == '1') {
                pos++;
                atoms.add(Einheit.EINS);
            } else if (isUnitChar(c)) {
                int st = pos;
                while (pos < s.length() && isUnitChar(s.charAt(pos))) pos++;
                String run = s.substring(st, pos);
                List<Einheit> l = zerlege(run);
                if (l == null) throw new IllegalArgumentException("Die Einheit '" + run + "' ist unbekannt!");
                atoms.addAll(l);
            } else throw new IllegalArgumentException("Unerwartetes Zeichen '" + c + "' in der Einheit '" + s + "'!");
            // exponent: ^n, ^-n, ^(-n) or digits directly after the unit (m2)
            int n = 1;
            if (pos < s.length() && s.charAt(pos) == '^') {
                pos++;
                boolean kl = pos < s.length() && s.charAt(pos) == '(';
                if (kl) pos++;
                int st = pos;
                // An optional sign is allowed; "^-" with no digits, or a number too large for int,
                // makes parseInt fail, and the error becomes the exponent message.
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                try { n = Integer.parseInt(s.substring(st, pos)); }
                catch (NumberFormatException ex) { throw new IllegalArgumentException("Ungültiger Exponent in der Einheit '" + s + "'!"); }
                if (kl) {
                    if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException("In der Einheit '" + s + "' fehlt eine schließende Klammer!");
                    pos++;
                }
            } else if (c != '1' && pos < s.length() && Character.isDigit(s.charAt(pos))) {
                int st = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                n = Integer.parseInt(s.substring(st, pos));
            }
            Einheit e = Einheit.EINS;
            // The exponent applies only to the last atom: "Nm^2" is N*m^2. A bracket always gives
            // a single atom.
            for (int i = 0; i < atoms.size(); i++) e = e.mul(i == atoms.size() - 1 ? atoms.get(i).pow(n) : atoms.get(i));
            return e;
        }
    }

    /** One unit symbol with optional prefix, or null. */
    private static Einheit atom(String sym) {
        // Exact symbols come first, so "min", "mol", "cd" and "Pa" are not split into a prefix and
        // a unit.
        U u = UNITS.get(sym);
        if (u != null) return new Einheit(sym, u.f, u.dim);
        for (Map.Entry<String, Double> p : PREFIX.entrySet()) {
            // The rest must be non-empty, so a bare prefix such as "k" is no unit; a unit without
            // prefix support, such as "€", is skipped.
            if (sym.length() > p.getKey().length() && sym.startsWith(p.getKey())) {
                U v = UNITS.get(sym.substring(p.getKey().length()));
                if (v != null && v.prefix) return new Einheit(sym, Einheit.mul(v.f, p.getValue()), v.dim);
            }
        }
        return null;
    }

    /** Splits a run of letters into unit atoms (Nm = N*m), preferring one atom (ms = millisecond). */
    private static List<Einheit> zerlege(String run) {
        // The whole run is tried first, so "ms" is the millisecond and not m*s.
        Einheit a = atom(run);
        if (a != null) return new ArrayList<>(List.of(a));
        // The longest leading atom is tried first, with backtracking over the rest: "Nm" tries "N"
        // as the first atom and then "m".
        for (int i = run.length() - 1; i > 0; i--) {
            Einheit first = atom(run.substring(0, i));
            if (first == null) continue;
            List<Einheit> rest = zerlege(run.substring(i));
            if (rest != null) { rest.add(0, first); return rest; }
        }
        // null means no split works; faktor then reports the run as unknown.
        return null;
    }

    /**
     * The physical dimension a variable name stands for by its formula letter (U1 → voltage, R12 → resistance),
     * the longest matching formula letter wins; null when no formula letter fits.
     */
    public static PhysicalDimension getSIDimension(String varName) {
        if (varName == null) return null;
        // Braces and underscores are dropped so "U_{12}" matches like "U12"; the longest
        // getFormelZeichen that is a prefix of the name wins.
        String n = varName.replaceAll("[\\{\\}_]", "").trim();
        return Arrays.stream(PhysicalDimension.values())
                .filter(p -> n.startsWith(p.getFormelZeichen()))
                .max(Comparator.comparingInt(p -> p.getFormelZeichen().length()))
                .orElse(null);
    }
}
