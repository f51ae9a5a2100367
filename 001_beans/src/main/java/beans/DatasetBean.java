/*
 * Backs the dataset dialogs for the question being edited, which it always reads from the injected
 * EditQuestionBean. The dialog fields insNewDS, insNewDsWert and insNewDsEH are filled by
 * insertDatasetStart, editDatasetStart or insertDatasetChangeName and then used by insertDataset
 * or changeDataset. selectedDataset is the state these steps share: insertDataset and insDataset
 * set it, and deleteDataset and changeDataset act on it. addDataset is the common path that
 * creates a definition from the unit defaults of a Variable, or returns the existing definition of
 * the same name.
 */
package beans;

import at.letto.data.dto.enums.Encoding;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.math.Variable;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.tools.Cmd;

import beans.tools.DatasetService;
import beans.tools.Import;
import beans.tools.QuestionService;

import components.Msg;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

/**
 * Named dataset and session scoped, so the dialog fields and the selection persist across the
 * requests of one user.
 */
@Named("dataset")
@SessionScoped
@Data
public class DatasetBean extends EditBase implements Serializable {
    /**
     * Source of the question that every method works on, through getQ.
     */
    @Inject EditQuestionBean editQuestion;
    /**
     * Provides the unit-correction Variable and the selected category node.
     */
    @Inject TreeBean tree;

    // Datasetverwaltung ==============================================================================================
    private String insNewDS = "";
    /**
     * Range text from the dialog; when it is empty and the unit is also empty, insertDataset
     * derives the values itself.
     */
    private String insNewDsWert = "";
    /**
     * Unit text from the dialog.
     */
    private String insNewDsEH = "";
    private int dsNr = 0;
    /**
     * Target of deleteDataset and changeDataset, and the source of editDatasetStart's prefill.
     */
    private DatasetDefinitionDTO selectedDataset;
    /**
     * Static, so a single service instance is shared by all sessions.
     */
    public static DatasetService dsService = new DatasetService();

    public QuestionDTO getQ() {
        return editQuestion.getQ();
    }

    /**
     * Dialog für neue Datensätze wird initialisiert => Datensätze eintragen
     */
    public void insertDatasetStart() {
        // Clears the fields so values from a previous dialog are not shown.
        insNewDS = "";
        insNewDsWert = "";
        insNewDsEH = "";
    }

    /**
     * Dialog für vorhandene Datensätze wird initialisiert => Datensätze korrigieren
     */
    public void editDatasetStart() {
        // With nothing selected, this behaves like insertDatasetStart.
        if (selectedDataset == null) {
            insNewDS = "";
            insNewDsWert = "";
            insNewDsEH = "";
        } else {
            insNewDS = selectedDataset.getName();
            insNewDsWert = selectedDataset.getZahlenbereich();
            insNewDsEH = selectedDataset.getEinheit();
        }
    }

    /**
     * Setzt für den eingegebenen Datensatznamen die Default-Einheit und den Default-Wertebereich.
     */
    public void insertDatasetChangeName() {
        // An empty name also clears the defaults, so none are left over from an earlier name.
        if (Cmd.isEmpty(insNewDS)) {
            insNewDsEH = "";
            insNewDsWert = "";
            return;
        }
        QuestionDTO question = this.getQ();
        Variable variable = tree.getVariable();
        if (variable.isUseEinheiten()) insNewDsEH = "";      // keine neue Einheit!
        // The unit default is taken only when the Variable uses unit correction; the range default
        // is always taken from it.
        insNewDsEH = variable.isUseEinheiten() ? variable.getDefaultEH(insNewDS) : "";
        insNewDsWert = variable.getDefaultDS(insNewDS);
    }

    /**
     * Legt einen neuen Datensatz mit dem eingegebenen Bezeichner an
     */
    public void insertDataset() {
        QuestionDTO question = this.getQ();
        String name = insNewDS;
        if (name == null || name.isEmpty()) return;
        // Braces and underscores are removed before validation, so U_{R1} becomes UR1, which then
        // has to be a letter followed by word characters; a name such as 1a is rejected.
        name = name.replaceAll("[\\{\\}\\_]", "");
        if (!name.matches("[A-Za-z]\\w*")) {
            Msg.err("Datensätze dürfen keine Sonderzeichen enthalten!", "");
            return;
        }

        // ist dieser Datensatz bereits vorhanden?
        try {
            // If the name lookup throws, the duplicate check is skipped and creation goes on.
            List<String> names = QuestionService.getDatasetNames(question);
            if (names.contains(name)) {
                Msg.err("Diese Datensatzbezeichnung existiert schon!", "Bitte geben Sie einen anderen Variablennamen ein.");
                return;
            }
        } catch (Exception e) {
        }

        // weder Wertebereich noch Einheit eingegeben?
        if (insNewDsWert.isEmpty() && insNewDsEH.isEmpty()) {
            PhysicalDimension EH = EinheitenParser.getSIDimension(name);
            String einheit = EH!=null ? EH.getGrundEinheit().toString() : "";
            selectedDataset = addDataset(question, name, einheit, tree.getVariable());
            // addDataset returns null when no items could be generated; in that case it has
            // already removed the definition.
            if (selectedDataset == null) {
                Msg.err("Fehler bei Datensatzerzeugung", "Der Datensatz konnte nicht erzeugt werden.");
                return;
            }
        } else {
            // A range or unit was entered, so those inputs are used directly, with the cleaned name.
            selectedDataset = dsService.newDatasetDefinitionDTO(question, name, insNewDsWert, insNewDsEH);
            question.getDatasetDefinitions().add(selectedDataset);
        }
        // Shows the items generated for the new selection.
        Msg.info("Datensätze definiert:", selectedDataset.getItems());
    }

    /**
     * parst alle Zeilen aus der hochgeladenen Datei in neue Datensätze
     *
     * @param event Inhalt aus der hochgeladenen Datei
     */
    public void importDatasets(FileUploadEvent event) throws Exception {
        QuestionDTO question = this.getQ();
        // Without a question, nothing is read from the upload.
        if (question == null) return;
        InputStream in = event.getFile().getInputStream();
        // The upload is always decoded as UTF-8.
        Encoding encode = Encoding.UTF8;
        java.io.BufferedReader datei = Import.getReader(in, encode);
        String s;
        // Each line is imported on its own, and a line that throws is skipped without stopping the
        // rest.
        while ((s = datei.readLine()) != null) {
            try {
                dsService.importDataset(question, s);
            } catch (Exception e) {
            }
        }
    }

    public void deleteDataset() {
        QuestionDTO question = this.getQ();
        if (selectedDataset == null) return;
        // Removes the selection from the question's list; selectedDataset itself keeps its
        // reference.
        getQ().getDatasetDefinitions().remove(selectedDataset);
    }

    public void changeDataset() {
        QuestionDTO question = this.getQ();
        if (selectedDataset == null) return;
        String name = insNewDS;
        if (name == null || name.isEmpty()) return;
        name = name.replaceAll("[\\{\\}\\_]", "");
        if (!name.matches("[A-Za-z]\\w*")) {
            Msg.err("Datensätze dürfen keine Sonderzeichen enthalten!", "");
            return;
        }

        // ist dieser Datensatz bereits vorhanden?
        try {
            // The check uses the selection's parent question, so keeping the current name
            // (renaming R1 to R1) is also reported as a duplicate.
            List<String> names = QuestionService.getDatasetNames(selectedDataset.getParent());
            if (names.contains(name)) {
                Msg.err("Diese Datensatzbezeichnung existiert schon!", "Bitte geben Sie einen anderen Variablennamen ein.");
                return;
            }
        } catch (Exception e) {
        }
        // Only the name changes; the range and the unit stay as they were.
        selectedDataset.setName(name);
    }

    public void insDataset() {
        QuestionDTO q = this.getQ();
        // Request parameters sent by the client-side call: ds is the typed name, full selects the
        // formula form, and id is the target passed to the script.
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String val = params.get("ds");
        // Only the exact string true selects the formula form.
        boolean full = params.get("full").equals("true");
        String id = params.get("id");

        // Validation runs before stripping, so braces and underscores are allowed here after the
        // first letter.
        if (!val.matches("[a-zA-Z][\\w\\{\\}\\_]*")) {
            Msg.err("Ungültige Datensatzbezeichnung", "Datensätze müssen mit einem Buchstaben beginnen und dürfen keine Sonderzeichen enthalten!");
            return;
        }
        String var = val.replaceAll("[\\{\\}\\_]", "");
        PhysicalDimension EH = EinheitenParser.getSIDimension(var);
        String einheit = EH!=null ? EH.getGrundEinheit().toString() : "";
        String ins;
        // For example, if the formula symbol were U: UR1 gives $U_{R1} = {UR1}$, U1 gives $U_1 =
        // {U1}$, and U gives $U = {U}$. A name that does not start with the symbol is used as it
        // is, and without full only {UR1} is inserted.
        if (full) {
            String F = EH!=null ? EH.getFormelZeichen() : "";
            String bez = F;
            if (var.startsWith(F) && !F.isEmpty()) {
                String index = var.substring(F.length());
                if (index.length() == 0) bez = bez + index;
                else if (index.length() == 1) bez = bez + "_" + index;
                else bez = bez + "_{" + index + "}";
                ins = "$" + bez + " = {" + var + "}$";
            } else ins = "$" + var + " = {" + var + "}$";
        } else ins = "{" + var + "}";

        tree.getSelNode().get();
        // The unit defaults come from the category tree's correction text rather than from
        // tree.getVariable(), which insertDataset uses.
        String ehKorr = tree.findEinheitenKorrText();
        Variable varEH = new Variable(ehKorr);
        selectedDataset = addDataset(q, var, einheit, varEH);
        QuestionService.loadDataset(q,0,"");
        // id stammt aus dem Request und wird als JavaScript-String eingesetzt
        String safeId = id == null ? null : id.replace("\\", "\\\\").replace("'", "\\'");
        // Tells the client to replace the word at id with the generated text.
        PrimeFaces.current().executeScript(String.format("replaceWord('%s','%s',%s);", safeId, ins, true));
    }

    /**
     * fügt einen vordefinierten Datensatz zur Frage hinzu. es dürfen keine gleichen Bezeichner vorkommen
     * @param q Frage
     * @param name Bezeichner
     * @param EH Basiseinheit
     * @param variable Variable mit den Einheiten-Vorgaben
     * @return Datensatz
     */
    public DatasetDefinitionDTO addDataset(QuestionDTO q, String name, String EH, Variable variable) {
        DatasetDefinitionDTO ds = dsService.newDatasetDefinitionDTO(q);
        if (Cmd.isEmpty(name)) Msg.err("Datensatz-Bezeichner darf nicht leer sein!", "");
        // Warns only for Q followed by exactly one digit, so Q1 matches and Q12 does not.
        if (name.matches("Q\\d")) Msg.warn("Datensatzbezeichner mit Qxx führen zu einer Deaktivierung der Folgefehlerbehandlung!", "Wenn Sie Folgefehlerbehandlung in der Frage brauchen, dann benennen Sie die Variablen bitte anders.");
        if (variable.isUseEinheiten()) EH = "";      // keine neue Einheit!

        // wenn dieser Datensatz schon vorhanden ist, bleibt er wie er ist!
        if (dsService.getDataset(q, name) == null) {
            EH = variable.isUseEinheiten() ? variable.getDefaultEH(name) : "";
            String defaultDataset = variable.getDefaultDS(name);
            // A blank default for this name falls back to the Variable's general default.
            if (defaultDataset.trim().length() == 0) defaultDataset = variable.getDefaultDS();
            DatasetDefinitionDTO newDS = dsService.newDatasetDefinitionDTO(q, name, defaultDataset, EH);
            q.getDatasetDefinitions().add(newDS);
            // A definition whose items could not be generated is taken out again, and null returned.
            if (newDS.getItems() == null) { q.getDatasetDefinitions().remove(newDS); return null; }
            ds = newDS;
        } else ds = dsService.getDataset(q, name);
        return ds;
    }


    public void onDatasetEdit(CellEditEvent e) {
        FacesContext context = FacesContext.getCurrentInstance();
        // Resolves the table row variable ds of the edited cell.
        DatasetDefinitionDTO ds = context.getApplication().evaluateExpressionGet(context, "#{ds}", DatasetDefinitionDTO.class);
        // The question's own definition with the same name is preferred, and the row object is
        // used when there is none.
        Optional<DatasetDefinitionDTO> dx = getQ().getDatasetDefinitions().stream()
                .filter((d) -> d.getName().equals(ds.getName())).findFirst();
        DatasetDefinitionDTO d = dx.isPresent() ? dx.get() : ds;
        if (d == null) {
            Msg.err("Datensatz konnte nicht aufgelöst werden!", "");
            return;
        }
        // When generation fails, range and unit are cleared so that no unresolvable definition
        // remains.
        if (dsService.generateDataset(d, 40) == null) {
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehler bei Datensatzerzeugung", "Der eingegebene String konnte nicht zu einer korrekten Datensatzdefinition aufgelöst werden.");
            FacesContext.getCurrentInstance().addMessage(null, message);
            d.setZahlenbereich("");
            d.setEinheit("");
        } else {
            Msg.info("Datensätze definiert:", d.getItems());
        }
    }
}
