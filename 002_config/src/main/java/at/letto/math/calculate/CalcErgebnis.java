package at.letto.math.calculate;

import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Result of a calculation: a number, a complex number, a value with unit, a vector, matrix, string or formula. */
public abstract class CalcErgebnis implements Serializable {

    /** STANDARD parses a formula; LOESUNG parses a solution value (numbers with units, no variables). */
    public enum ParseMode { STANDARD, LOESUNG }

    /** Result of a partial parse: the value of the leading part and the text that was not parsed. */
    public static class ParseResult {
        public String rest;
        public CalcErgebnis ergebnis;

        public ParseResult(String rest, CalcErgebnis ergebnis) {
            this.rest = rest;
            this.ergebnis = ergebnis;
        }
    }

    protected ZielEinheit zielEinheit;

    public ZielEinheit getZielEinheit() { return zielEinheit; }

    public void setZielEinheit(ZielEinheit zielEinheit) { this.zielEinheit = zielEinheit; }

    /** The value with the unit e (the value is the SI value); only numbers can have a unit. */
    public CalcErgebnis setEinheit(Einheit e, boolean force) {
        throw new UnsupportedOperationException("Der Wert " + this + " kann keine Einheit haben!");
    }

    public double toDouble() {
        throw new ArithmeticException("Der Wert " + this + " ist keine reelle Zahl!");
    }

    /** true when the variable occurs in the (unevaluated) formula */
    public boolean containsVar(String name) { return false; }

    /** false for variables and formulas that could not be calculated */
    public boolean isKonkret() { return true; }

    void collectVars(Set<String> vars) { }

    /** prints the value rounded as pp says (null = full precision) in a form the parser reads back */
    public abstract String toString(PrintPrecision pp);

    @Override
    public String toString() { return toString(null); }

    public CalcErgebnisDto toCalcErgebnisDto(boolean json) {
        CalcErgebnisDto d = new CalcErgebnisDto();
        d.setString(toString());
        if (zielEinheit != null) d.setZielEinheit(zielEinheit.toString());
        if (json) {
            d.setTyp(getClass().getSimpleName());
            fillDto(d);
        }
        return d;
    }

    /** adds name, unit and parts of the value to the tree form of the dto */
    protected void fillDto(CalcErgebnisDto d) { }

    /** Parses the leading part of s; the text that cannot be parsed is returned as rest. */
    public static ParseResult parse(String s, ParseMode mode) {
        return Calculate.parsePartial(s, mode);
    }

    /** Parses and calculates the whole string; throws when it is no valid formula. */
    public static CalcErgebnis parse(String s, CalcParams params) {
        return Calculate.calculate(s, null, params);
    }

    /** Rebuilds a value from its dto (from the tree when present, else from the string). */
    public static CalcErgebnis parse(CalcErgebnisDto d) {
        if (d == null) return null;
        CalcErgebnis r = d.getTyp() == null ? Calculate.parseWert(d.getString()) : fromDto(d);
        if (d.getZielEinheit() != null && !d.getZielEinheit().isEmpty()) {
            try { r.setZielEinheit(new ZielEinheit(d.getZielEinheit())); } catch (Exception ignore) { }
        }
        return r;
    }

    private static CalcErgebnis fromDto(CalcErgebnisDto d) {
        List<CalcErgebnis> p = new ArrayList<>();
        if (d.getParams() != null) for (CalcErgebnisDto x : d.getParams()) p.add(parse(x));
        switch (d.getTyp()) {
            case "CalcLong": return new CalcLong(d.getString());
            case "CalcDouble": return new CalcDouble(d.getString());
            case "CalcComplex": return new CalcComplex(d.getString());
            case "CalcString": return new CalcString(d.getName());
            case "CalcVar": return new CalcVar(d.getName());
            case "CalcFormel": return new CalcFormel(d.getName(), p.toArray(new CalcErgebnis[0]));
            case "CalcVector": return new CalcVector(p.stream().map(x -> (CalcNumerical) x).toArray(CalcNumerical[]::new));
            case "CalcMatrix": return new CalcMatrix(p.stream().map(x -> ((CalcVector) x).getWerte()).toArray(CalcNumerical[][]::new));
            case "CalcPhysical":
            case "CalcComplexEinheit":
                return p.get(0).setEinheit(Einheit.parseEinheit(d.getEinheit()), "=".equals(d.getName()));
            default: return Calculate.parseWert(d.getString());
        }
    }
}
