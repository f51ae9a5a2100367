/*
 * Holds the object chosen for printing (category tree, question list, question, test or activity)
 * together with the print options a view edits, and hands them to an export service. print() turns
 * ausgArt into a Tex print mode and packs every option as a string into a parameter map. It then
 * picks the ExportMapService mapper that matches the runtime type of printObject and passes
 * everything to ImportExportBean.export. getDatasetNumbers turns a dataset text such as "1,3,5-7"
 * or "all" into zero-based indices. getName builds the HTML label shown for the selection.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.tools.tex.Tex;

import beans.login.LoginEdit;

import components.Msg;

import conf.Config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang.StringEscapeUtils;

import service.export.ExportMapService;
import service.export.ImportExportBean;

@Data
@Named("pdf")
@ViewScoped
@EqualsAndHashCode
@ToString
public class PDFBean implements Serializable {

    private static final long serialVersionUID = -1L;


    @Inject private LoginEdit login;
    @Inject private Config config;
    @Inject private ImportExportBean export;

    // darzustellendes Objekt Aufgabe, Kategorie, Test, AufgabenListe
    private Object printObject;

    /**
     * ausgTyp takes 0 for PDF or 1 for TeX. maxDatasets caps the dataset numbers: "all" yields
     * indices 0 to 39, and range ends above 40 are clipped to 40.
     */
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    private static final int maxDatasets = 40;
    private int     ausgTyp = ausgPdf;
    /**
     * Mode selector read by print(): 1 gives PRINTERGEBNIS, 2 PRINTFORMEL and 3 PRINTINFO; 0 or
     * any other value keeps PRINTFRAGE.
     */
    private int     ausgArt = 0;
    private String  datasets = "1";
    private boolean rekursiv = true;
    private boolean newPage = false;
    private boolean line = false;
    private boolean subcat;

    private ExportMapService exportMapService;

    @PostConstruct
    public void init() {
        exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
    }

    public void print() {
        // Parsing here only reports a malformed dataset text through Msg.err. The export below
        // still receives the raw datasets string, not the parsed list.
        getDatasetNumbers(datasets);
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
        if (ausgArt == 1) printmode = Tex.PRINTMODE.PRINTERGEBNIS;
        if (ausgArt == 2) printmode = Tex.PRINTMODE.PRINTFORMEL;
        if (ausgArt == 3) printmode = Tex.PRINTMODE.PRINTINFO;

        if (printObject == null) {
            Msg.err("Nichts ausgewählt!");
            return;
        }

        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());

        // Every value is stored as text, so rekursiv true becomes "true" and ausgTyp 1 becomes
        // "1".
        Map<String,String> print_params = new HashMap<>();

        print_params.put("print_printmode",printmode.toString());
        print_params.put("print_ausgTyp","" + ausgTyp);
        print_params.put("print_ausgArt","" + ausgArt);
        print_params.put("print_datasets",datasets);
        print_params.put("print_rekursiv","" + rekursiv);
        print_params.put("print_newPage","" + newPage);
        print_params.put("print_line","" + line);
        print_params.put("print_subcats","" + subcat);


        // Each branch titles the export "Druck " plus the object's name. Tests and activities only
        // show a warning, and an object of any other type produces no export and no message.
        if (printObject instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto) printObject;
            export.export(ExportMapService::map_cat_v1, exportMapService, c, "Druck " + c.getName(), print_params);
        } else if (printObject instanceof QuestionListDTO) {
            QuestionListDTO ql = (QuestionListDTO) printObject;
            export.export(ExportMapService::map_question_v1, exportMapService, ql, "Druck " + ql.getName(), print_params);
        } else if (printObject instanceof QuestionDTO) {
            QuestionDTO q = (QuestionDTO) printObject;
            export.export(ExportMapService::map_questionDto_v1, exportMapService, q, "Druck " + q.getName(), print_params);
        } else if (printObject instanceof TestEigenschaftsDto) {
            Msg.warn("Noch nicht implementiert","");
        } else  if (printObject instanceof ActivityDto) {
            Msg.warn("Noch nicht implementiert","");
        }
    }

    public static Vector<Integer> getDatasetNumbers(String dsDef) {
        Vector<Integer> erg = new Vector<>();
        // Semicolons count as commas and all whitespace is removed, so "1; 3 - 5" becomes "1,3-5"
        // before splitting.
        String t = dsDef.replaceAll(";", ",");
        t = t.replaceAll("\\s", "");
        // "all" anywhere in the text wins, so "1,all" still yields all 40 indices.
        if (t.contains("all")) {
            for (int i = 0; i < maxDatasets; i++) erg.add(i);
        } else {
            try {
                String[] p = t.split(",");
                for (int i = 0; i < p.length; i++) {
                    if (p[i].contains("-")) {
                        // "5-" splits into one part, so reading index 1 throws
                        // ArrayIndexOutOfBoundsException, handled as a malformed number.
                        int b = Integer.parseInt(p[i].split("-")[0]);
                        int e = Integer.parseInt(p[i].split("-")[1]);
                        int last = Math.min(e, maxDatasets);
                        // Numbers are one-based in the text and zero-based in the result: "3-5"
                        // adds 2, 3 and 4, and "38-50" adds only 37 to 39. When the start exceeds
                        // the end, nothing is added.
                        for (int j = b; j <= last; j++) erg.add(j - 1);
                    } else {
                        // There is no range check here, so "0" yields -1 and "99" yields 98.
                        erg.add(Integer.parseInt(p[i]) - 1);
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // Entries parsed before the bad part stay in the returned list, so "2,x" returns
                // [1]. An empty text fails on parseInt("") and returns an empty list.
                Msg.err("Fehler bei der Eigabe der Seitenzahlen!<br>Bitte Geben Sie die Seiten in der Form 1,3,5-7,... ein.", "");
            }
        }
        return erg;
    }

    public boolean isRekursivVisible() {
        // The recursive option only applies to category trees.
        return printObject instanceof CategoryTreeDto;
    }

    /**
     * Returns HTML markup with a type-specific icon, so the view must render it unescaped; the name in
     * it is escaped.
     */
    public String getName() {
        if (printObject instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto) printObject;
            return "<i class=\"pi pi-folder-open yellow\"></i> " + StringEscapeUtils.escapeHtml(c.getName());
        } else if (printObject instanceof QuestionListDTO) {
            QuestionListDTO ql = (QuestionListDTO) printObject;
            return "<i class=\"pi pi-file-o green\"></i> " + StringEscapeUtils.escapeHtml(ql.getName());
        } else if (printObject instanceof QuestionDTO) {
            QuestionDTO q = (QuestionDTO) printObject;
            return "<i class=\"pi pi-file-o green\"></i> " + StringEscapeUtils.escapeHtml(q.getName());
        } else if (printObject instanceof TestEigenschaftsDto) {
            TestEigenschaftsDto t = (TestEigenschaftsDto) printObject;
            return "<i class=\"pi pi-book black\"></i> "  + StringEscapeUtils.escapeHtml(t.getName());
        } else if (printObject instanceof ActivityDto) {
            ActivityDto t = (ActivityDto) printObject;
            return "<i class=\"pi pi-book black\"></i> "  + StringEscapeUtils.escapeHtml(t.getName());
        }

        // Plain text fallback, used when nothing is selected or the type is unknown.
        return "Nichts definiert!";
    }


}
