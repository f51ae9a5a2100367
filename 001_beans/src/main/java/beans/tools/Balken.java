package beans.tools;

import java.text.DecimalFormat;

public class Balken {
    private static DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Erzeugt aus einer Prozentzahl einen farbigen HTML Balken
     */
    public String balken(double proz) {
        return Balken.htmlBalken (proz);
    }

    /**
     * Erzeugt aus einer Prozentzahl einen farbigen HTML Balken
     */
    public static String htmlBalken (double proz) {
        return Balken.htmlBalken (proz, 50.0, 50.0);
    }

    /**
     * Erzeugt aus einer Prozentzahl einen farbigen HTML Balken
     */
    public static String htmlBalken (double proz, double grenze1, double grenze2) {
        // Negative percentages render a placeholder instead of a bar, so the div width is never
        // negative.
        if (proz < 0.0) return " --- ";
        String col = "#EEAAAA";
        // Both limits are exclusive and grenze2 is checked last, so with 50/50 a value of exactly
        // 50 stays red and anything above turns green.
        if (proz > grenze1) col = "yellow";
        if (proz > grenze2) col = "lightgreen";

        // proz goes into the width unformatted, so values above 100 widen the div past the cell;
        // only the label is rounded to one decimal.
        return "<table width='100px' class='balken'><tr>"
                + "<td style='width:100%;'><div style='padding-top:1px;height:25px;width:"
                +proz + "%;background-color: " + col + "'>"
                + "<span style='margin-left:6px;'>" + df.format(proz)+"%</span>"
                + "</div>"
                + "</td></tr></table>";
    }
}
