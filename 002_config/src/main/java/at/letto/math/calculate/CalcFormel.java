/*
 * Holds an unevaluated operator or function node and prints it back as formula text, adding
 * brackets around operands that could bind wrongly; fillDto turns the node into a dto whose name
 * is the operator and whose params are the argument dtos.
 */
package at.letto.math.calculate;

import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.einheiten.PrintPrecision;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A formula that is not (yet) calculated: an operator (+ - * / ^ ∠, neg for the sign, [ for a list)
 * or a function name, with its arguments.
 */
public class CalcFormel extends CalcErgebnis {
    private final String op;
    private final CalcErgebnis[] args;

    public CalcFormel(String op, CalcErgebnis... args) {
        this.op = op;
        this.args = args;
    }

    public String getOp() { return op; }
    public CalcErgebnis[] getArgs() { return args; }

    /**
     * True for the six one-character operators and for neg.
     */
    boolean isOperator() { return "+-*/^∠".contains(op) && op.length() == 1 || op.equals("neg"); }

    @Override public boolean isKonkret() { return false; }

    @Override
    public boolean containsVar(String name) { return Arrays.stream(args).anyMatch(a -> a.containsVar(name)); }

    @Override
    void collectVars(Set<String> vars) { for (CalcErgebnis a : args) a.collectVars(vars); }

    private static String arg(CalcErgebnis a, PrintPrecision pp) {
        String s = a.toString(pp);
        // Brackets every operator argument, every negative text and every text with a space (a
        // value with unit), so 2*(3+4) keeps its brackets, at the cost of extra ones as in
        // (2*3)+4.
        return (a instanceof CalcFormel && ((CalcFormel) a).isOperator()) || s.startsWith("-") || s.contains(" ") ? "(" + s + ")" : s;
    }

    @Override
    public String toString(PrintPrecision pp) {
        if (op.equals("neg")) return "-" + arg(args[0], pp);
        if (op.equals("einheit")) return "(" + args[0].toString(pp) + ") " + ((CalcString) args[1]).toStringUnquoted();
        if (isOperator()) return arg(args[0], pp) + op + arg(args[1], pp);
        String l = Arrays.stream(args).map(a -> a.toString(pp)).collect(Collectors.joining(","));
        return op.equals("[") ? "[" + l + "]" : op + "(" + l + ")";
    }

    @Override
    protected void fillDto(CalcErgebnisDto d) {
        d.setName(op);
        for (CalcErgebnis a : args) d.getParams().add(a.toCalcErgebnisDto(true));
    }
}
