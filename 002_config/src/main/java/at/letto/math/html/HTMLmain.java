package at.letto.math.html;

import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.tools.html.HTMLMODE;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A text of a question read from editor HTML or plain text, printable in either form. */
public class HTMLmain {

    private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");

    private final List<String> zeilen;

    public HTMLmain(String text, HTMLParser.HTMLPARSEMODE mode) {
        zeilen = HTMLParser.parse(text, mode);
    }

    /**
     * @param mode      GUI gives one paragraph per line, TEXT the lines
     * @param vars      when given, {name} is replaced by the value of the variable
     * @param pp        precision of the replaced values (null = full)
     * @param maxZeilen only the first lines, 0 = all
     */
    public String toString(HTMLMODE mode, VarHash vars, PrintPrecision pp, int maxZeilen) {
        List<String> l = maxZeilen > 0 && zeilen.size() > maxZeilen ? zeilen.subList(0, maxZeilen) : zeilen;
        if (vars != null) l = l.stream().map(z -> einsetzen(z, vars, pp)).collect(Collectors.toList());
        if (mode == HTMLMODE.TEXT) return String.join("\n", l);
        return l.stream().map(z -> "<p>" + (z.trim().isEmpty() ? "&nbsp;" : z) + "</p>").collect(Collectors.joining("\n"));
    }

    private static String einsetzen(String z, VarHash vars, PrintPrecision pp) {
        Matcher m = VAR.matcher(z);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            CalcErgebnis w = vars.getErgebnis(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(w == null ? m.group() : w.toString(pp)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() { return toString(HTMLMODE.TEXT, null, null, 0); }
}
