package at.letto.math;

import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.tools.EH_Erg;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unit and range defaults of a category for new datasets, kept as text, one setting or entry per line:
 * <pre>
 * useEinheiten=true
 * defaultDS=1-10
 * U;V;true;1-100        formula letter;unit;replace;range
 * </pre>
 * An entry applies to every dataset name that starts with its formula letter (the longest one wins).
 * With replace it replaces the built-in SI unit of that letter, otherwise its unit only fills in where
 * there is no built-in one.
 */
public class Variable implements Serializable {

    private static final Pattern SETTING = Pattern.compile("^(useEinheiten|defaultDS)\\s*=(.*)$");

    private boolean useEinheiten = true;
    private String defaultDS = "1-10";
    private final Map<String, EH_Erg> ehErgaenzung = new LinkedHashMap<>();

    public Variable(String text) {
        if (text == null) return;
        int nr = 0;
        for (String zeile : text.split("\\r?\\n")) {
            String z = zeile.trim();
            if (z.isEmpty()) continue;
            Matcher m = SETTING.matcher(z);
            if (m.matches()) {
                if (m.group(1).equals("useEinheiten")) useEinheiten = Boolean.parseBoolean(m.group(2).trim());
                else defaultDS = m.group(2).trim();
            } else {
                String[] t = z.split(";", 4);
                ehErgaenzung.put("" + nr++, new EH_Erg(t[0].trim(), t.length > 3 ? t[3].trim() : "",
                        t.length > 2 && Boolean.parseBoolean(t[2].trim()), t.length > 1 ? t[1].trim() : ""));
            }
        }
    }

    public boolean isUseEinheiten() { return useEinheiten; }

    public void setUseEinheiten(boolean useEinheiten) { this.useEinheiten = useEinheiten; }

    /** the entries, keyed by an id; can be changed */
    public Map<String, EH_Erg> getEhErgaenzung() { return ehErgaenzung; }

    /** the range for dataset names without an own default */
    public String getDefaultDS() { return defaultDS; }

    public void setDefaultDS(String defaultDS) { this.defaultDS = defaultDS == null ? "" : defaultDS; }

    private EH_Erg find(String name) {
        EH_Erg best = null;
        for (EH_Erg e : ehErgaenzung.values())
            if (e.getBez() != null && !e.getBez().isEmpty() && name.startsWith(e.getBez())
                    && (best == null || e.getBez().length() > best.getBez().length())) best = e;
        return best;
    }

    /** the default unit for a dataset name */
    public String getDefaultEH(String name) {
        EH_Erg e = find(name);
        PhysicalDimension d = EinheitenParser.getSIDimension(name);
        if (e != null && (e.isReplace() || d == null) && e.getEinheit() != null) return e.getEinheit();
        return d != null ? d.getGrundEinheit().toString() : "";
    }

    /** the default range for a dataset name, "" when the category has none for it */
    public String getDefaultDS(String name) {
        EH_Erg e = find(name);
        return e != null && e.getDatasetInit() != null ? e.getDatasetInit() : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("useEinheiten=" + useEinheiten + "\ndefaultDS=" + defaultDS + "\n");
        for (EH_Erg e : ehErgaenzung.values())
            sb.append(n(e.getBez())).append(";").append(n(e.getEinheit())).append(";").append(e.isReplace())
                    .append(";").append(n(e.getDatasetInit())).append("\n");
        return sb.toString();
    }

    private static String n(String s) { return s == null ? "" : s.trim().replace("\n", " "); }
}
