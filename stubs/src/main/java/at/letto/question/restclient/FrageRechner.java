package at.letto.question.restclient;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.*;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.tools.enums.SQMODE;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the calculation of the LeTTo question server, which can't be had here: the values of
 * a question for one of its 40 dataset numbers, computed with at.letto.math.
 * <ul>
 * <li>Datasets: the items of the dataset (";"-separated SI values, as the editor's DatasetService stores
 *     them; number nr uses item nr modulo their count) with the dataset's unit; vectors and matrices also
 *     give name_i and name_r_c. A dataset without items gets 40 values from its range (erzeugeItems).</li>
 * <li>Maxima: the assignments "name: formula;" of the question's Maxima code, in order, with the
 *     datasets and the earlier results (other statements are skipped).</li>
 * <li>Answers: the formulas of the answers of calculated subquestions (key = subquestion name, with
 *     several answers name.1, name.2 ...), printed in the answer's target unit.</li>
 * </ul>
 * A formula that cannot be calculated gives no value but an error message under its name.
 */
public final class FrageRechner {

    /** the number of datasets of a question */
    public static final int DATASETS = 40;

    private static final Pattern ASSIGN = Pattern.compile("^([A-Za-z_%][A-Za-z0-9_]*)\\s*:(?!=)\\s*(.+)$", Pattern.DOTALL);
    private static final Pattern STRINGTYP = Pattern.compile("^:?\\s*(sS|S|R\\d*(-\\d+)?):.*", Pattern.DOTALL);
    private static final Pattern TYP = Pattern.compile("^:?\\s*(sI|sF|I|F)\\s*:(.*)$", Pattern.DOTALL);
    private static final Pattern BEREICH = Pattern.compile("^(-?[0-9.]+(?:[eE][+-]?\\d+)?[afpnumkMGT]?)-(-?[0-9.]+(?:[eE][+-]?\\d+)?[afpnumkMGT]?)$");
    private static final CalcParams MAXIMA = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA);
    private static final CalcParams FORMEL = new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.STANDARD);

    private FrageRechner() { }

    /** The values of a question for one dataset number. */
    public static class Ergebnis {
        public final int nr;
        /** all variables: datasets (with vector/matrix parts), then the Maxima results */
        public final VarHash vars = new VarHash();
        public final List<String> datasetNamen = new ArrayList<>();
        public final List<String> maximaNamen = new ArrayList<>();
        /** results of the answers with the precision they are printed in */
        public final LinkedHashMap<String, CalcErgebnis> antworten = new LinkedHashMap<>();
        private final Map<String, PrintPrecision> genauigkeit = new HashMap<>();
        /** name of a dataset, assignment or answer -&gt; why it has no value */
        public final LinkedHashMap<String, String> fehler = new LinkedHashMap<>();

        Ergebnis(int nr) { this.nr = nr; }

        /** the Maxima results and the answers (errors as "Fehler: ..."), for the results preview */
        public LinkedHashMap<String, DatasetItem> ergebnisse() {
            LinkedHashMap<String, DatasetItem> m = new LinkedHashMap<>();
            for (String n : maximaNamen) m.put(n, item(n, vars.getErgebnis(n), new PrintPrecision(Werte.PRINTPREC)));
            antworten.forEach((n, w) -> m.put(n, item(n, w, genauigkeit.get(n))));
            fehler.forEach((n, f) -> { if (!datasetNamen.contains(n)) m.put(n, new DatasetItem(nr, n, "Fehler: " + f, "")); });
            return m;
        }

        /** the dataset values (full precision, as they can be edited), then the results */
        public LinkedHashMap<String, DatasetItem> alles(QuestionDTO q) {
            LinkedHashMap<String, DatasetItem> m = new LinkedHashMap<>();
            for (DatasetDefinitionDTO ds : q.getDatasetDefinitions()) {
                String n = ds.getName();
                m.put(n, fehler.containsKey(n) ? new DatasetItem(nr, n, "Fehler: " + fehler.get(n), "") : item(n, vars.getErgebnis(n), null));
            }
            m.putAll(ergebnisse());
            return m;
        }

        public DatasetItem item(String name, CalcErgebnis w, PrintPrecision pp) {
            if (w == null) return new DatasetItem(nr, name, "", "");
            String s = w instanceof CalcString ? ((CalcString) w).toStringUnquoted() : w.toString(pp);
            return new DatasetItem(nr, name, s, tex(w, s));
        }

        /** the datasets alone */
        public VarHash datasets() { return teil(datasetNamen); }

        /** the Maxima results alone */
        public VarHash maxima() { return teil(maximaNamen); }

        private VarHash teil(List<String> namen) {
            VarHash h = new VarHash();
            for (String n : namen) if (vars.containsKey(n)) h.put(n, vars.getErgebnis(n), vars.getZielEinheit(n));
            return h;
        }
    }

    /** The values of question q for dataset number nr (0..39). */
    public static Ergebnis rechne(QuestionDTO q, int nr) {
        Ergebnis e = new Ergebnis(nr);
        for (DatasetDefinitionDTO ds : q.getDatasetDefinitions()) {
            if (ds.getName() == null || ds.getName().isBlank()) continue;
            String name = ds.getName().trim();
            try {
                CalcErgebnis w = datasetWert(ds, nr);
                if (w == null) { e.fehler.put(name, "Der Datensatz " + name + " hat keine Werte!"); continue; }
                put(e, e.datasetNamen, name, w, w.getZielEinheit());
                if (w instanceof CalcVector v)
                    for (int i = 0; i < v.getDimension(); i++) put(e, e.datasetNamen, name + "_" + (i + 1), v.get(i), null);
                if (w instanceof CalcMatrix m)
                    for (int z = 0; z < m.getZeilen(); z++)
                        for (int s = 0; s < m.getSpalten(); s++) put(e, e.datasetNamen, name + "_" + (z + 1) + "_" + (s + 1), m.get(z, s), null);
            } catch (RuntimeException ex) {
                e.fehler.put(name, meldung(ex));
            }
        }
        for (String[] a : zuweisungen(q.getMaxima())) {
            try {
                put(e, e.maximaNamen, a[0], Calculate.calculate(a[1], e.vars, MAXIMA), null);
                e.fehler.remove(a[0]);
            } catch (RuntimeException ex) {
                e.fehler.put(a[0], a[0] + ": " + a[1] + " – " + meldung(ex));
            }
        }
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            if (sq.getMode() != SQMODE.CALCULATED) continue;
            List<AnswerDTO> as = sq.getAnswers().stream().filter(a -> a.getText() != null && !a.getText().isBlank()).toList();
            for (int k = 0; k < as.size(); k++) {
                AnswerDTO a = as.get(k);
                String key = as.size() == 1 ? sq.getName() : sq.getName() + "." + (k + 1);
                try {
                    VarHash v = e.vars;
                    if (a.getMaxima() != null && !a.getMaxima().isBlank()) {
                        v = kopie(e.vars);
                        for (String[] z : zuweisungen(a.getMaxima())) v.put(z[0], Calculate.calculate(z[1], v, MAXIMA));
                    }
                    CalcErgebnis w = kopie(Calculate.calculate(a.getText().trim(), v, FORMEL));
                    PrintPrecision pp = new PrintPrecision(Werte.PRINTPREC);
                    if (a.getEinheit() != null && !a.getEinheit().isBlank()) {
                        ZielEinheit ze = new ZielEinheit(a.getEinheit());
                        w.setZielEinheit(ze);
                        pp = ze.getPrintPrec();
                    }
                    e.antworten.put(key, w);
                    e.genauigkeit.put(key, pp);
                } catch (RuntimeException ex) {
                    e.fehler.put(key, key + ": " + a.getText().trim() + " – " + meldung(ex));
                }
            }
        }
        return e;
    }

    private static void put(Ergebnis e, List<String> namen, String name, CalcErgebnis w, ZielEinheit ze) {
        e.vars.put(name, w, ze);
        if (!namen.contains(name)) namen.add(name);
    }

    /** The Maxima assignments as they are written, not calculated (to see which variables they use). */
    public static VarHash formeln(String maxima) {
        VarHash h = new VarHash();
        for (String[] a : zuweisungen(maxima)) {
            try { h.put(a[0], Calculate.calculate(a[1], null, new CalcParams(ZielEinheit.OPTMODE.NOOPT, CALCMODE.MAXIMA))); }
            catch (RuntimeException ignore) { }
        }
        return h;
    }

    /** The assignments {name, formula} of Maxima code: statements end with ; $ or a line break, comments are dropped. */
    static List<String[]> zuweisungen(String maxima) {
        List<String[]> l = new ArrayList<>();
        if (maxima == null) return l;
        for (String st : maxima.replaceAll("(?s)/\\*.*?\\*/", "").split("[;$\\n]")) {
            Matcher m = ASSIGN.matcher(st.trim());
            if (m.matches()) l.add(new String[]{m.group(1), m.group(2).trim()});
        }
        return l;
    }

    /** The value of dataset number nr of a dataset with its unit; null without items. */
    static CalcErgebnis datasetWert(DatasetDefinitionDTO ds, int nr) {
        List<String> items = items(ds);
        if (items.isEmpty()) return null;
        String item = items.get(nr % items.size());
        if (STRINGTYP.matcher(zb(ds)).matches()) return new CalcString(item);
        CalcErgebnis w = Calculate.calculate(item);
        if (w instanceof CalcLong && zb(ds).matches("^:?\\s*s?F.*")) w = new CalcDouble(w.toDouble());
        ZielEinheit ze = zielEinheit(ds);
        if (ze != null) {
            if (w instanceof CalcComplex c && ze.getComplexMode() != ZielEinheit.COMPLEXMODE.standard) c.toComplex().printmode = ze.getComplexMode();
            if (ze.getEinheit() != null && w instanceof CalcNumerical) w = w.setEinheit(ze.getEinheit(), ze.getForce() == ZielEinheit.FORCEMODE.FORCE);
            w.setZielEinheit(ze);
        }
        return w;
    }

    /** The target unit of a dataset (unit and complex mode), null without one or when it cannot be read. */
    static ZielEinheit zielEinheit(DatasetDefinitionDTO ds) {
        if (ds.getEinheit() == null || ds.getEinheit().isBlank()) return null;
        try { return new ZielEinheit(ds.getEinheit()); } catch (RuntimeException e) { return null; }
    }

    static List<String> items(DatasetDefinitionDTO ds) {
        List<String> l = new ArrayList<>();
        if (ds.getItems() != null) for (String s : ds.getItems().split(";")) if (!s.isBlank()) l.add(s.trim());
        return l;
    }

    private static String zb(DatasetDefinitionDTO ds) { return ds.getZahlenbereich() == null ? "" : ds.getZahlenbereich().trim(); }

    /**
     * Gives every dataset without items 40 values from its range, stored as SI values; true if one was made.
     * Range: an optional type I: (integers) or F:, then values and ranges a-b separated by commas, numbers
     * with SI prefix (4.7k), read in the unit of the dataset. Strings (S:a,b,c) are taken as they are.
     * @throws IllegalArgumentException when a range cannot be read
     */
    public static boolean erzeugeItems(QuestionDTO q) {
        boolean neu = false;
        for (DatasetDefinitionDTO ds : q.getDatasetDefinitions())
            if (items(ds).isEmpty() && !zb(ds).isEmpty()) {
                ds.setItems(String.join(";", erzeuge(ds, new Random())));
                ds.setDataset_items(null);
                neu = true;
            }
        return neu;
    }

    static List<String> erzeuge(DatasetDefinitionDTO ds, Random r) {
        String zb = zb(ds);
        List<String> werte = new ArrayList<>();
        if (STRINGTYP.matcher(zb).matches()) {
            List<String> l = Arrays.stream(zb.substring(zb.indexOf(':') + 1).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
            for (int i = 0; i < DATASETS && !l.isEmpty(); i++) werte.add(l.get(r.nextInt(l.size())));
            return werte;
        }
        Matcher t = TYP.matcher(zb);
        boolean ganz = t.matches() && t.group(1).endsWith("I");
        String def = t.matches() ? t.group(2) : zb;
        List<double[]> teile = new ArrayList<>();
        for (String p : def.replaceAll("\\s", "").split(",")) {
            if (p.isEmpty()) continue;
            Matcher b = BEREICH.matcher(p);
            try {
                teile.add(b.matches() ? new double[]{Werte.parseWert(b.group(1)), Werte.parseWert(b.group(2))}
                                      : new double[]{Werte.parseWert(p), Werte.parseWert(p)});
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Der Zahlenbereich '" + zb + "' des Datensatzes " + ds.getName() + " kann nicht gelesen werden!");
            }
        }
        if (teile.isEmpty()) throw new IllegalArgumentException("Der Datensatz " + ds.getName() + " hat keinen Zahlenbereich!");
        ZielEinheit ze = zielEinheit(ds);
        Einheit eh = ze == null ? null : ze.getEinheit();
        for (int i = 0; i < DATASETS; i++) {
            double[] p = teile.get(r.nextInt(teile.size()));
            double x = p[0] + r.nextDouble() * (p[1] - p[0]);
            CalcNumerical w = ganz ? new CalcLong(Math.round(x)) : new CalcDouble(Werte.roundRel(x, Werte.PRINTPREC));
            if (eh != null) w = eh.wertToSIwert(w);
            werte.add(w.toString(null));
        }
        return werte;
    }

    /**
     * Stores a new value for dataset number nr: a value with unit is taken as it is, a number without
     * unit is read in the dataset's unit; the items are filled up to 40 first.
     */
    public static void setzeWert(DatasetDefinitionDTO ds, int nr, String wert) {
        List<String> items = items(ds);
        if (items.isEmpty()) throw new IllegalArgumentException("Der Datensatz " + ds.getName() + " hat keine Werte!");
        List<String> neu = new ArrayList<>();
        for (int i = 0; i < Math.max(DATASETS, items.size()); i++) neu.add(items.get(i % items.size()));
        String item;
        if (STRINGTYP.matcher(zb(ds)).matches()) item = wert.trim();
        else {
            CalcErgebnis w = Calculate.calculate(wert.trim(), null, FORMEL);
            ZielEinheit ze = zielEinheit(ds);
            if (w instanceof CalcPhysical p) {
                if (ze == null || ze.getEinheit() == null || !ze.getEinheit().gleicheDimension(p.getEinheit()))
                    throw new IllegalArgumentException("Die Einheit von " + wert + " passt nicht zum Datensatz " + ds.getName() + "!");
                w = p.getWert();
            } else if (w instanceof CalcNumerical n && ze != null && ze.getEinheit() != null) w = ze.getEinheit().wertToSIwert(n);
            if (!(w instanceof CalcNumerical || w instanceof CalcVector || w instanceof CalcMatrix))
                throw new IllegalArgumentException(wert + " ist kein Wert!");
            item = w.toString(null);
        }
        neu.set(nr, item);
        ds.setItems(String.join(";", neu));
        ds.setDataset_items(null);
    }

    /** A simple TeX form of a value: its printed form with the unit upright and * as \cdot. */
    static String tex(CalcErgebnis w, String s) {
        if (w instanceof CalcString) return "\\text{" + s + "}";
        int i = s.lastIndexOf(' ');
        if (w instanceof CalcPhysical && i > 0) return s.substring(0, i).replace("*", "\\cdot ") + "\\,\\mathrm{" + s.substring(i + 1) + "}";
        return s.replace("*", "\\cdot ");
    }

    private static String meldung(RuntimeException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static VarHash kopie(VarHash v) {
        VarHash h = new VarHash();
        for (String k : v.keySet()) h.put(k, v.getErgebnis(k), v.getZielEinheit(k));
        return h;
    }

    /** a copy of a value, so a target unit set on it does not change the variable it came from */
    private static CalcErgebnis kopie(CalcErgebnis w) {
        try { return CalcErgebnis.parse(w.toCalcErgebnisDto(true)); } catch (RuntimeException e) { return w; }
    }
}
