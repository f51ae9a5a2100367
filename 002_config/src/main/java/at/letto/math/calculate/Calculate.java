/*
 * Turns formula text into a result in two steps: the nested Parser reads the text into a tree of
 * values, CalcVar and CalcFormel nodes, and eval then replaces variables from the VarHash or by
 * constants and hands every formula whose arguments are all concrete to Arithmetik.apply. Formulas
 * with an unknown variable stay as partly evaluated trees unless numeric mode demands a value. The
 * Maxima flag switches both steps: the parser then reads no units and no i/j suffix, and eval
 * knows only the %-constants.
 */
package at.letto.math.calculate;

import at.letto.math.VarHash;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Evaluates formulas: numbers (with units after them: 5 mA), variables from a VarHash, + - * / ^ (or **),
 * the sign, brackets, lists [1,2] and matrix([1,2],[3,4]), complex numbers (3+4i, 5∠53.13°) and the usual
 * functions (sqrt, exp, ln/log, lg, sin ... atan2, abs, arg, re, im, conj, floor, ceil, round, min, max, det).
 * Constants: pi, e, i, j (in Maxima syntax %pi, %e, %i).
 */
public class Calculate {


    public static CalcErgebnis calculate(String formel) {
        return calculate(formel, null, new CalcParams());
    }

    public static CalcErgebnis calculate(String formel, VarHash vars) {
        return calculate(formel, vars, new CalcParams());
    }

    /**
     * Parses and calculates a formula with the variables of vars (may be null).
     * @throws IllegalArgumentException on a syntax error, ArithmeticException on a calculation error
     */
    public static CalcErgebnis calculate(String formel, VarHash vars, CalcParams params) {
        // A null params object falls back to the defaults.
        if (params == null) params = new CalcParams();
        if (formel == null) throw new IllegalArgumentException("Die Formel fehlt!");
        // Only the Maxima calc mode changes how the text is parsed here; solution mode is off.
        Parser p = new Parser(formel, params.getCalcMode() == CALCMODE.MAXIMA, false);
        CalcErgebnis t = p.parseAll();
        // NOOPT returns the parsed tree without evaluating it.
        if (params.getOptMode() == ZielEinheit.OPTMODE.NOOPT) return t;
        return eval(t, vars, params);
    }

    /** The names of all variables the formula uses (function names and Maxima constants such as %pi excluded). */
    public static HashSet<String> calculateUsedVars(String formel) {
        // Parsed in standard syntax; only %-names are removed, so plain constant names such as pi
        // are collected like variables, while function names never appear because calls become
        // CalcFormel nodes.
        CalcErgebnis t = new Parser(formel, false, false).parseAll();
        HashSet<String> vars = new HashSet<>();
        t.collectVars(vars);
        vars.removeIf(v -> v.startsWith("%"));
        return vars;
    }

    /**
     * Reads back a printed value (numbers with units, 3+4i, lists, formulas); names such as e or i are kept
     * as variables, since a printed value writes constants as numbers or in Maxima form (%pi).
     */
    static CalcErgebnis parseWert(String s) {
        // Standard syntax reads units and 3+4i, while the Maxima calc mode makes eval ignore pi,
        // e, i and j; STANDARD opt mode keeps unknown names as variables instead of throwing.
        return eval(new Parser(s, false, false).parseAll(), null, new CalcParams(ZielEinheit.OPTMODE.STANDARD, CALCMODE.MAXIMA));
    }

    static CalcErgebnis.ParseResult parsePartial(String s, CalcErgebnis.ParseMode mode) {
        Parser p = new Parser(s, false, mode == CalcErgebnis.ParseMode.LOESUNG);
        // expr instead of parseAll stops at the first part it cannot read, and pos marks the rest:
        // for "2+3)" the rest is ")".
        CalcErgebnis t = p.expr();
        return new CalcErgebnis.ParseResult(s.substring(p.pos), eval(t, null, new CalcParams()));
    }

    // ------------------------------------------------------------------------------------------- evaluation

    static CalcErgebnis eval(CalcErgebnis n, VarHash vars, CalcParams p) {
        if (n instanceof CalcVar) {
            String name = ((CalcVar) n).getName();
            // A variable from vars wins over a constant of the same name.
            if (vars != null && vars.containsKey(name)) return vars.getErgebnis(name);
            CalcErgebnis k = konstante(name, p.getCalcMode() == CALCMODE.MAXIMA);
            if (k != null) return k;
            // Only numeric mode requires every variable to have a value.
            if (p.getOptMode() == ZielEinheit.OPTMODE.NUMERIC) throw new ArithmeticException("Die Variable " + name + " ist nicht definiert!");
            return n;
        }
        if (n instanceof CalcFormel) {
            CalcFormel f = (CalcFormel) n;
            CalcErgebnis[] a = new CalcErgebnis[f.getArgs().length];
            boolean konkret = true;
            for (int i = 0; i < a.length; i++) {
                a[i] = eval(f.getArgs()[i], vars, p);
                // Arguments are evaluated first, so with x unknown x+2*3 stays a + formula whose
                // right argument is already the result of 2*3.
                konkret &= a[i].isKonkret();
            }
            if (!konkret) return new CalcFormel(f.getOp(), a);
            return Arithmetik.apply(f.getOp(), a, p);
        }
        return n;
    }

    static boolean isKonstante(String name, boolean maxima) { return konstante(name, maxima) != null; }

    private static CalcErgebnis konstante(String name, boolean maxima) {
        // The %-forms are constants in both syntaxes.
        switch (name) {
            case "%pi": return new CalcDouble(Math.PI);
            case "%e": return new CalcDouble(Math.E);
            case "%i": return new CalcComplex(new Complex(0, 1));
        }
        // In Maxima syntax pi, e, i and j are ordinary names.
        if (maxima) return null;
        switch (name) {
            case "pi": return new CalcDouble(Math.PI);
            case "e": return new CalcDouble(Math.E);
            case "i": return new CalcComplex(new Complex(0, 1));
            case "j": {
                Complex c = new Complex(0, 1);
                // j gives the same value as i but prints with j.
                c.printmode = ZielEinheit.COMPLEXMODE.kartj;
                return new CalcComplex(c);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------- parser

    /** Recursive-descent parser building a tree of values, CalcVar and CalcFormel. */
    static class Parser {
        final String s;
        /**
         * Cursor shared by all parse methods; each level saves it before looking ahead and
         * restores it when nothing matches, so unread whitespace and operators stay in the rest.
         */
        int pos = 0;
        final boolean maxima;
        /** solution value: no variables allowed */
        final boolean loesung;

        Parser(String s, boolean maxima, boolean loesung) {
            this.s = s;
            this.maxima = maxima;
            this.loesung = loesung;
        }

        IllegalArgumentException err(String msg) {
            // Reports a 1-based position.
            return new IllegalArgumentException(msg + " an Position " + (pos + 1) + " in '" + s + "'");
        }

        void ws() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        CalcErgebnis parseAll() {
            CalcErgebnis e = expr();
            ws();
            if (pos < s.length()) throw err("Unerwartetes Zeichen '" + s.charAt(pos) + "'");
            return e;
        }

        /**
         * Precedence from loose to tight: expr (+ -), term (* / ·), unary sign, polar (∠), power
         * (^ **), primary; so -2^2 is neg(2^2) and -5∠30 is neg(5∠30).
         */
        CalcErgebnis expr() {
            CalcErgebnis l = term();
            while (true) {
                int save = pos;
                ws();
                if (pos >= s.length() || (s.charAt(pos) != '+' && s.charAt(pos) != '-')) { pos = save; return l; }
                String op = String.valueOf(s.charAt(pos++));
                // When the right operand cannot be read, the operator is given back: parseAll then
                // stops at it ("2+" fails at the +), while a partial parse leaves it in the rest.
                try { l = new CalcFormel(op, l, term()); } catch (IllegalArgumentException e) { pos = save; return l; }
            }
        }

        CalcErgebnis term() {
            CalcErgebnis l = unary();
            while (true) {
                int save = pos;
                ws();
                if (pos >= s.length()) { pos = save; return l; }
                char c = s.charAt(pos);
                // A ** left over when power gives up is not read as a product; · is stored as *.
                if (!(c == '*' || c == '/' || c == '·') || s.startsWith("**", pos)) { pos = save; return l; }
                pos++;
                try { l = new CalcFormel(c == '/' ? "/" : "*", l, unary()); } catch (IllegalArgumentException e) { pos = save; return l; }
            }
        }

        CalcErgebnis unary() {
            ws();
            if (pos < s.length() && s.charAt(pos) == '-') { pos++; return new CalcFormel("neg", unary()); }
            if (pos < s.length() && s.charAt(pos) == '+') { pos++; return unary(); }
            return polar();
        }

        CalcErgebnis polar() {
            CalcErgebnis l = power();
            int save = pos;
            ws();
            if (pos < s.length() && s.charAt(pos) == '∠') {
                pos++;
                try { return new CalcFormel("∠", l, power()); } catch (IllegalArgumentException e) { pos = save; return l; }
            }
            pos = save;
            return l;
        }

        CalcErgebnis power() {
            CalcErgebnis b = primary();
            int save = pos;
            ws();
            int len = s.startsWith("**", pos) ? 2 : s.startsWith("^", pos) ? 1 : 0;
            if (len == 0) { pos = save; return b; }
            pos += len;
            // The exponent is read by unary, so 2^3^2 is 2^(3^2) and 2^-1 works.
            try { return new CalcFormel("^", b, unary()); } catch (IllegalArgumentException e) { pos = save; return b; }
        }

        CalcErgebnis primary() {
            ws();
            if (pos >= s.length()) throw err("Es fehlt ein Ausdruck");
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                CalcErgebnis e = expr();
                ws();
                if (pos >= s.length() || s.charAt(pos) != ')') throw err("Es fehlt eine schließende Klammer");
                pos++;
                // A closing bracket may be followed by a unit, as in (3+4i) Ω.
                return einheit(e);
            }
            if (c == '[') {
                pos++;
                // A list becomes a "[" formula of its elements; matrix(...) is read as an ordinary
                // function call.
                return new CalcFormel("[", args(']'));
            }
            if (c == '"') return string();
            // A number may start with its decimal point, as in .5.
            if (Character.isDigit(c) || (c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) return number();
            if (Character.isLetter(c) || c == '_' || c == '%') return ident();
            throw err("Unerwartetes Zeichen '" + c + "'");
        }

        CalcErgebnis[] args(char close) {
            List<CalcErgebnis> l = new ArrayList<>();
            ws();
            // An empty list or argument list gives no arguments.
            if (pos < s.length() && s.charAt(pos) == close) { pos++; return new CalcErgebnis[0]; }
            while (true) {
                l.add(expr());
                ws();
                if (pos < s.length() && s.charAt(pos) == ',') { pos++; continue; }
                if (pos < s.length() && s.charAt(pos) == close) { pos++; return l.toArray(new CalcErgebnis[0]); }
                throw err("Es fehlt '" + close + "'");
            }
        }

        CalcErgebnis string() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                // A backslash takes the next character literally, which undoes CalcString's
                // escaping.
                if (c == '\\' && pos < s.length()) sb.append(s.charAt(pos++));
                else if (c == '"') return new CalcString(sb.toString());
                else sb.append(c);
            }
            throw err("Es fehlt das schließende Anführungszeichen");
        }

        static boolean identPart(char c) { return Character.isLetterOrDigit(c) || c == '_'; }

        CalcErgebnis number() {
            int st = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            boolean ganz = true;
            if (pos < s.length() && s.charAt(pos) == '.') {
                ganz = false;
                pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            }
            // An exponent is read only when digits follow the e, optionally after a sign;
            // otherwise the e stays unread.
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int q = pos + 1;
                if (q < s.length() && (s.charAt(q) == '+' || s.charAt(q) == '-')) q++;
                if (q < s.length() && Character.isDigit(s.charAt(q))) {
                    ganz = false;
                    pos = q;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
            }
            String z = s.substring(st, pos);
            CalcNumerical v;
            if (ganz) {
                // Integers too large for a long, such as twenty nines, become doubles.
                try { v = new CalcLong(Long.parseLong(z)); } catch (NumberFormatException e) { v = new CalcDouble(Double.parseDouble(z)); }
            } else v = new CalcDouble(Double.parseDouble(z));
            // A trailing i or j makes the number imaginary unless a letter, digit or _ follows, so
            // 3i is imaginary but 3in is not; the imaginary part is always a double.
            if (!maxima && pos < s.length() && (s.charAt(pos) == 'i' || s.charAt(pos) == 'j')
                    && !(pos + 1 < s.length() && identPart(s.charAt(pos + 1)))) {
                Complex c = new Complex(0, v.toDouble());
                if (s.charAt(pos) == 'j') c.printmode = ZielEinheit.COMPLEXMODE.kartj;
                v = new CalcComplex(c);
                pos++;
            }
            return einheit(v);
        }

        CalcErgebnis ident() {
            int st = pos++;
            while (pos < s.length() && identPart(s.charAt(pos))) pos++;
            String name = s.substring(st, pos);
            int save = pos;
            ws();
            // A name followed by a bracket, even after spaces, is a function call.
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                return new CalcFormel(name, args(')'));
            }
            pos = save;
            if (loesung && !isKonstante(name, maxima)) {
                // In solution mode only constants are allowed as names; the cursor goes back to
                // the name so the error points at it.
                pos = st;
                throw err("Eine Variable ist hier nicht erlaubt");
            }
            return new CalcVar(name);
        }

        static boolean unitLetter(char c) { return Character.isLetter(c) || c == '°' || c == '%' || c == '€' || c == 'Ω' || c == 'µ'; }

        /** a unit after a number or bracket (not in Maxima syntax): 5 mA, (3+4i) Ω */
        CalcErgebnis einheit(CalcErgebnis v) {
            if (maxima) return v;
            int save = pos;
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
            int st = pos, depth = 0;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // Collects the longest run that can belong to a unit: letters and unit signs,
                // digits, ^ * / · ² ³, a minus right after ^ (m^-1), and balanced brackets.
                if (unitLetter(c) || Character.isDigit(c) || "^*/·²³".indexOf(c) >= 0) pos++;
                else if (c == '-' && pos > st && s.charAt(pos - 1) == '^') pos++;
                else if (c == '(') { depth++; pos++; }
                else if (c == ')' && depth > 0) { depth--; pos++; }
                else break;
            }
            String kand = s.substring(st, pos);
            // The cursor is reset, so nothing is consumed unless a unit is found.
            pos = save;
            // A run starting with a digit or an operator is no unit.
            if (kand.isEmpty() || !unitLetter(kand.charAt(0))) return v;
            for (int end = kand.length(); end > 0; end--) {
                // Shorter tries end only before *, / or ·, so when m*x is no unit but m is, 5 m*x
                // becomes 5 m times x.
                if (end < kand.length() && "*/·".indexOf(kand.charAt(end)) < 0) continue;
                Einheit e;
                try { e = EinheitenParser.parseSIEinheit(kand.substring(0, end)); } catch (IllegalArgumentException ex) { continue; }
                pos = st + end;
                // A numeric value goes through wertToSIwert and is tagged with the unit without
                // force.
                if (v instanceof CalcNumerical) return e.wertToSIwert((CalcNumerical) v).setEinheit(e, false);
                // Any other bracketed value keeps the unit as an einheit formula, which CalcFormel
                // prints back.
                return new CalcFormel("einheit", v, new CalcString(e.toString()));
            }
            return v;
        }
    }
}
