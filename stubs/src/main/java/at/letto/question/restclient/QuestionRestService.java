package at.letto.question.restclient;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.edit.restclient.EditStore;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.VarHashes;
import at.letto.question.dto.ZwischenErgebnisDto;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;
import at.letto.tools.rest.TokenException;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * STAND-IN for the REST client of the LeTTo question server, which can't be had here. It keeps the
 * questions pushed to it (saveQuestionDto); a question never pushed is read from the edit server's
 * store. Datasets and results are computed in process by FrageRechner for the 40 dataset numbers; a
 * dataset without values gets 40 generated values, which are kept with the question. Every call
 * checks the login token.
 */
public class QuestionRestService {

    /** key of changeOneValue's answer whose name is the new ";"-joined items of the changed dataset */
    public static final String ITEMS_CHANGED = "ds_item_values_changed";

    /** the questions of the question server, by id (shared by all clients, as one server) */
    private static final Map<Integer, QuestionDTO> fragen = new ConcurrentHashMap<>();

    private final String uri, user, password;

    public QuestionRestService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }

    /** Keeps the question (as saved by the edit server) for the calculations. */
    public DtoAndMsg<QuestionDTO> saveQuestionDto(QuestionDTO q, String token) {
        return call(token, () -> {
            if (q == null || q.getId() <= 0) throw new MsgException("Die Frage hat keine Id und kann nicht übernommen werden!");
            QuestionDTO k = EditStore.copy(q);
            erzeugeItems(k);
            fragen.put(k.getId(), k);
            return EditStore.copy(k);
        });
    }

    /** The results (Maxima assignments and answers) of dataset dsNr; an error shows as "Fehler: ...". */
    public DtoAndMsg<Map<String, DatasetItem>> loadResult(int id, int dsNr, String token) {
        return call(token, () -> FrageRechner.rechne(frage(id), nr(dsNr)).ergebnisse());
    }

    /** Datasets and results of all 40 dataset numbers: name -&gt; dataset number -&gt; value. */
    public DtoAndMsg<Map<String, Map<Integer, DatasetItem>>> loadAllResults(int id, String token) {
        return call(token, () -> {
            QuestionDTO q = frage(id);
            Map<String, Map<Integer, DatasetItem>> m = new LinkedHashMap<>();
            for (int nr = 0; nr < FrageRechner.DATASETS; nr++)
                for (DatasetItem it : FrageRechner.rechne(q, nr).alles(q).values())
                    m.computeIfAbsent(it.getName(), k -> new TreeMap<>()).put(nr, it);
            return m;
        });
    }

    /**
     * Sets the value of dataset `name` in dataset number dsNr and gives the whole row recomputed, plus
     * ITEMS_CHANGED with the new items of the dataset as name.
     */
    public DtoAndMsg<Map<String, DatasetItem>> changeOneValue(int id, int dsNr, String name, String wert, String token) {
        return call(token, () -> {
            QuestionDTO q = frage(id);
            DatasetDefinitionDTO ds = q.getDatasetDefinitions().stream().filter(d -> Objects.equals(d.getName(), name)).findFirst()
                    .orElseThrow(() -> new MsgException(name + " ist kein Datensatz der Frage!"));
            try {
                FrageRechner.setzeWert(ds, nr(dsNr), wert == null ? "" : wert);
            } catch (RuntimeException e) {
                throw new MsgException("Der Wert " + wert + " kann nicht übernommen werden: " + e.getMessage());
            }
            fragen.put(q.getId(), q);
            Map<String, DatasetItem> m = new LinkedHashMap<>(FrageRechner.rechne(q, nr(dsNr)).alles(q));
            m.put(ITEMS_CHANGED, new DatasetItem(nr(dsNr), ds.getItems(), "", ""));
            return m;
        });
    }

    /**
     * The variables of dataset dsNr as plugins get them: vars = all (datasets and Maxima results),
     * cvars = the datasets, varsMaxima = the Maxima assignments as formulas (not calculated),
     * mvars = the Maxima results.
     */
    public DtoAndMsg<VarHashes> loadVarhashes(int id, int dsNr, String token) {
        return call(token, () -> {
            QuestionDTO q = frage(id);
            FrageRechner.Ergebnis e = FrageRechner.rechne(q, nr(dsNr));
            return new VarHashes(e.vars.toVarHashDto(true), e.datasets().toVarHashDto(true),
                    FrageRechner.formeln(q.getMaxima()).toVarHashDto(true), e.maxima().toVarHashDto(true));
        });
    }

    /** The intermediate values of dataset dsNr: datasets and Maxima results (full precision), then the errors. */
    public DtoAndMsg<List<ZwischenErgebnisDto>> loadVarhash(int id, int dsNr, String token) {
        return call(token, () -> {
            FrageRechner.Ergebnis e = FrageRechner.rechne(frage(id), nr(dsNr));
            List<ZwischenErgebnisDto> l = new ArrayList<>();
            for (String n : e.vars.keySet()) {
                DatasetItem it = e.item(n, e.vars.getErgebnis(n), null);
                l.add(new ZwischenErgebnisDto(n, it.getWert(), it.getTex()));
            }
            e.fehler.forEach((n, f) -> l.add(new ZwischenErgebnisDto(n, "Fehler: " + f, "")));
            return l;
        });
    }

    /**
     * Calculates the question for all 40 datasets. msg (HTML) lists every formula that cannot be
     * calculated with the first dataset it fails in, and with showErg the values of dataset 1; empty
     * if there is nothing to show. q is the question as the server has it (with generated dataset values).
     */
    public DtoAndMsg<CalcMaximaDto> calcMaxima(int id, Boolean showErg, String token) {
        return call(token, () -> {
            QuestionDTO q = frage(id);
            Map<String, String> fehler = new LinkedHashMap<>();
            FrageRechner.Ergebnis erstes = FrageRechner.rechne(q, 0);
            for (int nr = 0; nr < FrageRechner.DATASETS; nr++) {
                FrageRechner.Ergebnis e = nr == 0 ? erstes : FrageRechner.rechne(q, nr);
                int ds = nr + 1;
                e.fehler.values().forEach(f -> fehler.putIfAbsent(f, "Datensatz " + ds));
            }
            StringBuilder msg = new StringBuilder();
            if (!fehler.isEmpty()) {
                msg.append("<b>Fehler bei der Berechnung:</b><ul>");
                fehler.forEach((f, ds) -> msg.append("<li>").append(html(f)).append(" (").append(ds).append(")</li>"));
                msg.append("</ul>");
            }
            if (Boolean.TRUE.equals(showErg)) {
                msg.append("<b>Werte des Datensatzes 1:</b><table>");
                for (String n : erstes.vars.keySet())
                    msg.append(zeile(n, erstes.item(n, erstes.vars.getErgebnis(n), new PrintPrecision(6)).getWert()));
                Map<String, DatasetItem> erg = erstes.ergebnisse();
                erstes.antworten.keySet().forEach(n -> msg.append(zeile(n, erg.get(n).getWert())));
                msg.append("</table>");
            }
            return new CalcMaximaDto(msg.toString(), EditStore.copy(q));
        });
    }

    /** The question as the server has it: pushed, else from the edit server's store; missing dataset values are generated and kept. */
    private static QuestionDTO frage(int id) {
        QuestionDTO q = fragen.get(id);
        if (q != null) return q;
        q = EditStore.get().question(id).map(EditStore::copy)
                .orElseThrow(() -> new MsgException("Die Frage " + id + " ist am Frageserver nicht bekannt!"));
        if (erzeugeItems(q)) fragen.put(id, q);
        return q;
    }

    private static boolean erzeugeItems(QuestionDTO q) {
        try {
            return FrageRechner.erzeugeItems(q);
        } catch (RuntimeException e) {
            throw new MsgException(e.getMessage());
        }
    }

    private static int nr(int dsNr) {
        if (dsNr < 0 || dsNr >= FrageRechner.DATASETS) throw new MsgException("Es gibt keinen Datensatz " + (dsNr + 1) + "!");
        return dsNr;
    }

    private static String zeile(String name, String wert) {
        return "<tr><td>" + html(name) + "</td><td>" + html(wert) + "</td></tr>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Runs a call for a valid token: a bad token gives a token error, a MsgException an error. */
    private static <T> DtoAndMsg<T> call(String token, Supplier<T> f) {
        try {
            EditStore.get().token(token);
        } catch (TokenException e) {
            return DtoAndMsg.tokenError(e.getMessage());
        }
        try {
            return DtoAndMsg.ok(f.get());
        } catch (MsgException e) {
            return DtoAndMsg.error(e.getMessage());
        }
    }
}
