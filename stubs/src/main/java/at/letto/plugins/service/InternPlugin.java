package at.letto.plugins.service;

import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.CalcParamsDto;
import at.letto.math.dto.ToleranzDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginDatasetDto;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.plugins.interfaces.PluginDto;
import at.letto.plugins.interfaces.PluginService;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.dto.ImageInfoDto;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.MsgException;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a plugin of the LeTTo plugin server, which can't be had here: one plugin (type, name,
 * configuration) worked in process. The real plugins (circuits, plots, code checks ...) are not
 * rebuilt; every type reads the same configuration, entries separated by ";" or line breaks:
 * <ul>
 * <li>{@code DS(name, range, unit)}: a dataset the plugin needs in its question (range empty = the
 *     category's default range).</li>
 * <li>{@code name = formula}: a value the plugin calculates from the question's variables and the
 *     values before it; {@code loesung = formula} is the result an answer is scored against.</li>
 * <li>{@code f(x, y) = formula}: the plugin as a function, used as name(a, b) in formulas.</li>
 * <li>{@code einheit = unit} (unit of the function's value), {@code angabe = text} (text the plugin
 *     adds to the question text), {@code JS:...} (result of the JavaScript configuration).</li>
 * </ul>
 * Other entries (e.g. a JSON configuration of a code plugin) are kept but not read. The image is a
 * placeholder PNG listing the plugin's values, since no renderer is rebuilt.
 */
public class InternPlugin implements PluginService {

    /** the data a JavaScript view of the plugin starts with */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Dto implements PluginDto {
        private String typ, name, config, params;
        private int nr;
        /** the placeholder image as base64 PNG, and its URL once stored */
        private String image, imageUrl;
        /** the question's variables with the plugin's values */
        private VarHashDto vars;
        /** the result of the JavaScript configuration (JS: entry) */
        private String javascript;
        private boolean pig, result;
    }

    private static final Pattern DS = Pattern.compile("^DS[A-Z]*\\((.*)\\)$");
    private static final Pattern FUNKTION = Pattern.compile("^([A-Za-z_]\\w*)\\(([^)]*)\\)\\s*=\\s*(.+)$");
    private static final Pattern WERT = Pattern.compile("^([A-Za-z_]\\w*)\\s*=\\s*(.+)$");
    private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");
    private static final CalcParams FORMEL = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.STANDARD);

    private final String typ, name, config;
    /** true if the plugin draws an image for the question text */
    private final boolean zeichnend;
    private final List<PluginDatasetDto> datasets = new ArrayList<>();
    /** name -&gt; formula, in order */
    private final LinkedHashMap<String, String> werte = new LinkedHashMap<>();
    private String funktion, funktionFormel, einheit, angabe, javascript;
    private List<String> parameter = new ArrayList<>();

    public InternPlugin(String typ, String name, String config, boolean zeichnend) {
        this.typ = typ;
        this.name = name == null ? "" : name;
        this.config = config == null ? "" : config;
        this.zeichnend = zeichnend;
        for (String e : this.config.split("[;\\n]")) {
            String t = e.trim();
            Matcher m;
            if (t.startsWith("JS:")) javascript = t.substring(3).trim();
            else if ((m = DS.matcher(t)).matches()) {
                String[] a = m.group(1).split(",", -1);
                String bereich = a.length > 2 ? String.join(",", Arrays.copyOfRange(a, 1, a.length - 1)).trim() : a.length > 1 ? a[1].trim() : "";
                datasets.add(new PluginDatasetDto(a[0].trim(), bereich, a.length > 2 ? a[a.length - 1].trim() : "", bereich.isEmpty()));
            } else if ((m = FUNKTION.matcher(t)).matches()) {
                if (funktion != null) continue;
                funktion = m.group(1);
                parameter = Arrays.stream(m.group(2).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
                funktionFormel = m.group(3).trim();
            } else if ((m = WERT.matcher(t)).matches()) {
                switch (m.group(1)) {
                    case "einheit" -> einheit = m.group(2).trim();
                    case "angabe" -> angabe = m.group(2).trim();
                    default -> werte.put(m.group(1), m.group(2).trim());
                }
            }
        }
    }

    public List<PluginDatasetDto> generateDatasets() {
        return new ArrayList<>(datasets);
    }

    /** the datasets, the calculated values and the variables their formulas use (function parameters excluded) */
    public Vector<String> getVars() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        datasets.forEach(d -> s.add(d.getName()));
        werte.forEach((n, f) -> { s.add(n); s.addAll(benutzt(f)); });
        if (funktionFormel != null) benutzt(funktionFormel).stream().filter(v -> !parameter.contains(v)).forEach(s::add);
        return new Vector<>(s);
    }

    private static Set<String> benutzt(String formel) {
        try { return Calculate.calculateUsedVars(formel); } catch (RuntimeException e) { return Set.of(); }
    }

    /** the tag that shows the plugin's image in the question text */
    public String tag() {
        return "[PIG " + name + " \"\"]";
    }

    public Vector<String[]> getImageTemplates() {
        Vector<String[]> v = new Vector<>();
        if (zeichnend) v.add(new String[]{"Bild", tag()});
        return v;
    }

    public String getAngabe(String text) {
        return (text == null ? "" : text) + (angabe != null ? angabe : zeichnend ? tag() : "");
    }

    /** the question's variables (of the dto) with the plugin's values; a value that cannot be calculated is left out */
    public VarHash werte(PluginQuestionDto q) {
        return werte(q == null ? null : q.getVars());
    }

    private VarHash werte(VarHashDto vars) {
        VarHash v = new VarHash(vars);
        for (Map.Entry<String, String> w : werte.entrySet()) {
            try { v.put(w.getKey(), Calculate.calculate(w.getValue(), v, FORMEL)); } catch (RuntimeException ignore) { }
        }
        return v;
    }

    /** "Typ Name: a = 1 Ω, b = 2" with the values of the plugin's variables */
    public String getPluginImageDescription(String params, PluginQuestionDto q) {
        return typ + " " + name + (params == null || params.isBlank() ? "" : " (" + params + ")") + ": " + String.join(", ", zeilen(q));
    }

    private List<String> zeilen(PluginQuestionDto q) {
        VarHash v = werte(q);
        List<String> l = new ArrayList<>();
        for (String n : getVars()) l.add(n + " = " + (v.containsKey(n) ? v.getErgebnis(n).toString(new PrintPrecision(Werte.PRINTPREC)) : "?"));
        if (funktion != null) l.add(funktion + "(" + String.join(",", parameter) + ") = " + funktionFormel);
        return l;
    }

    /** a placeholder PNG: frame, type and name, the values of the plugin's variables */
    public ImageBase64Dto getImage(String params, PluginQuestionDto q) {
        List<String> zeilen = zeilen(q);
        if (params != null && !params.isBlank()) zeilen.add("Parameter: " + params);
        BufferedImage img = new BufferedImage(480, 50 + 18 * zeilen.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(typ + " " + name, 10, 22);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        for (int i = 0; i < zeilen.size(); i++) g.drawString(zeilen.get(i), 10, 46 + 18 * i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new MsgException("Das Bild des Plugins " + name + " kann nicht erzeugt werden: " + e.getMessage());
        }
        return new ImageBase64Dto(Base64.getEncoder().encodeToString(out.toByteArray()),
                new ImageInfoDto(null, 50, getPluginImageDescription(params, q)));
    }

    public String getHTML(String params, PluginQuestionDto q) {
        ImageBase64Dto img = getImage(params, q);
        return "<img src=\"data:image/png;base64," + img.getBase64Image() + "\" alt=\"" + html(img.getImageInfoDto().getAlternate())
                + "\" style=\"width:" + img.getImageInfoDto().getImageWidth() + "%;\">";
    }

    /** {x} of the plugin's variables replaced by their values */
    public String modifyAngabe(String text, PluginQuestionDto q) {
        if (text == null) return null;
        VarHash v = werte(q);
        Vector<String> vars = getVars();
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String n = m.group(1);
            String r = vars.contains(n) && v.containsKey(n) ? v.getErgebnis(n).toString(new PrintPrecision(Werte.PRINTPREC)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    /** the plugin's [PIG name "params"] tags replaced by its image, then its variables by their values */
    public String modifyAngabeTextkomplett(String text, PluginQuestionDto q) {
        if (text == null) return null;
        Matcher m = PluginInfo.pluginPattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(name.equals(m.group("name")) ? getHTML(m.group("par"), q) : m.group()));
        return modifyAngabe(m.appendTail(sb).toString(), q);
    }

    /** Maxima code text followed by the plugin's values and function as Maxima code */
    public String getMaxima(String text) {
        StringBuilder sb = new StringBuilder(text == null || text.isBlank() ? "" : text.trim() + "\n");
        werte.forEach((n, f) -> sb.append(n).append(": ").append(f).append(";\n"));
        if (funktion != null) sb.append(funktion).append("(").append(String.join(",", parameter)).append("):= ").append(funktionFormel).append(";\n");
        return sb.toString();
    }

    public Dto loadPluginDto(String params, PluginQuestionDto q, int nr) {
        return new Dto(typ, name, config, params, nr, getImage(params, q).getBase64Image(), null, werte(q).toVarHashDto(true), javascript, false, false);
    }

    /**
     * The plugin definition with the JavaScript result as its JS: entry (an old one is replaced, an empty
     * result removes it); entries stay separated as in pluginDef (line breaks, else ";").
     */
    public static String updatePluginstringJavascript(String pluginDef, String jsResult) {
        String def = pluginDef == null ? "" : pluginDef;
        String sep = def.contains("\n") ? "\n" : ";";
        List<String> l = new ArrayList<>();
        for (String e : def.split(sep.equals("\n") ? "\\r?\\n" : ";")) if (!e.trim().startsWith("JS:") && !e.isBlank()) l.add(e);
        if (jsResult != null && !jsResult.isBlank()) l.add("JS:" + jsResult.trim().replaceAll("[;\\r\\n]+", " "));
        return String.join(sep, l);
    }

    /**
     * Scores an answer against the plugin's result: loesung calculated with the variables (and the
     * plugin's values), else
     * answerOut. A number is right within the tolerance (relative, absolute in SI units, 0 = exact);
     * a result that is no number is compared as text. The plugin's part is worth 1 point.
     */
    public PluginScoreInfoDto score(String antwort, ToleranzDto toleranz, VarHashDto vars, double answerOut) {
        if (antwort == null || antwort.isBlank()) return new PluginScoreInfoDto(0, 1, Score.Falsch, "Keine Antwort");
        VarHash v = werte(vars);
        CalcErgebnis soll;
        if (werte.containsKey("loesung")) {
            try { soll = Calculate.calculate(werte.get("loesung"), v, FORMEL); }
            catch (RuntimeException e) {
                return antwort.trim().replaceAll("\\s+", " ").equals(werte.get("loesung").replaceAll("\\s+", " "))
                        ? new PluginScoreInfoDto(1, 1, Score.OK, "richtig") : new PluginScoreInfoDto(0, 1, Score.Falsch, "falsch");
            }
        } else soll = new CalcDouble(answerOut);
        CalcErgebnis ist;
        try { ist = Calculate.calculate(antwort.trim(), null, FORMEL); }
        catch (RuntimeException e) { return new PluginScoreInfoDto(0, 1, Score.Falsch, "Die Antwort kann nicht gelesen werden: " + e.getMessage()); }
        if (soll instanceof CalcPhysical s && ist instanceof CalcPhysical i && !s.getEinheit().gleicheDimension(i.getEinheit()))
            return new PluginScoreInfoDto(0, 1, Score.Falsch, "falsche Einheit, richtig ist " + soll);
        double a, e;
        try { a = ist.toDouble(); e = soll.toDouble(); }
        catch (RuntimeException ex) { return new PluginScoreInfoDto(0, 1, Score.Falsch, "falsch, richtig ist " + soll); }
        double tol = toleranz == null ? 0 : toleranz.isRelativ() ? Math.abs(toleranz.getToleranz() * e) : Math.abs(toleranz.getToleranz());
        boolean ok = Math.abs(a - e) <= Math.max(tol, 1e-12 * Math.max(Math.abs(a), Math.abs(e)));
        return ok ? new PluginScoreInfoDto(1, 1, Score.OK, "richtig") : new PluginScoreInfoDto(0, 1, Score.Falsch, "falsch, richtig ist " + soll);
    }

    /** the value of the plugin's function for the arguments p, with the variables vars and the plugin's values */
    public CalcErgebnisDto parserPlugin(VarHashDto vars, CalcParamsDto params, CalcErgebnisDto... p) {
        if (funktion == null) throw new MsgException("Das Plugin " + name + " hat keine Funktion!");
        if (p.length != parameter.size())
            throw new MsgException("Das Plugin " + name + " braucht " + parameter.size() + " Argumente, nicht " + p.length + "!");
        VarHash v = werte(vars);
        for (int i = 0; i < p.length; i++) v.put(parameter.get(i), CalcErgebnis.parse(p[i]));
        CalcParams cp = params == null ? FORMEL : new CalcParams(params.getOptMode() == null ? ZielEinheit.OPTMODE.NUMERIC : params.getOptMode(),
                params.getCalcMode() == null ? CALCMODE.STANDARD : params.getCalcMode());
        return Calculate.calculate(funktionFormel, v, cp).toCalcErgebnisDto(true);
    }

    /** the unit of the function's value: the einheit entry, else the unit of the first argument */
    public String parserPluginEinheit(String... p) {
        if (einheit != null) return einheit;
        return p != null && p.length > 0 && p[0] != null ? p[0] : "";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
