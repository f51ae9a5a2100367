package at.letto.export.restclient;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.math.Werte;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.html.HTMLmain;
import at.letto.math.html.HTMLParser;
import at.letto.question.restclient.FrageRechner;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import org.mapstruct.factory.Mappers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the print renderer of the LeTTo export server, which can't be had here: a plain text
 * document of the exported questions instead of PDF/TeX. Parameters: print_printmode (Tex.PRINTMODE:
 * the question; with results; with formulas; with all information), print_datasets or
 * print_rdp_datasets (dataset numbers as "1,3,5-7" or "all"; default 1), print_rekursiv "false" =
 * without subcategories, print_line (a line after each question), print_newPage (a form feed between
 * questions); the print_rdp_* values (oral exam) are printed as the head of the sheet.
 */
final class TextDruck {

    private static final ExportQuestionMapper_V1 MAPPER = Mappers.getMapper(ExportQuestionMapper_V1.class);

    private static final String[][] RDP = {
            {"print_rdp_schule", "Schule"}, {"print_rdp_schuljahr", "Schuljahr"}, {"print_rdp_klasse", "Klasse"},
            {"print_rdp_schueler", "Kandidat/in"}, {"print_rdp_fach", "Prüfungsgebiet"}, {"print_rdp_thema", "Themenbereich"},
            {"print_rdp_schwerpunkt", "Schwerpunktfach"}, {"print_rdp_wahlfach", "Wahlfach"}, {"print_rdp_termin", "Termin"},
            {"print_rdp_datum", "Datum"}, {"print_rdp_pruefer", "Prüfer/in"}, {"print_rdp_beisitzer", "Beisitzer/in"}};

    private TextDruck() { }

    static String druck(ImportExportDto dto, Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        boolean rdp = p.keySet().stream().anyMatch(k -> k.startsWith("print_rdp_"));
        Tex.PRINTMODE mode = Tex.PRINTMODE.PRINTFRAGE;
        try { mode = Tex.PRINTMODE.valueOf(p.getOrDefault("print_printmode", "PRINTFRAGE")); } catch (IllegalArgumentException ignore) { }
        List<Integer> datasets = datasets(p.getOrDefault(rdp ? "print_rdp_datasets" : "print_datasets", "1"));
        if (rdp) {
            linie(sb.append("Mündliche Reife- und Diplomprüfung\n"), '=');
            for (String[] f : RDP) if (p.get(f[0]) != null && !p.get(f[0]).isBlank()) sb.append(f[1]).append(": ").append(p.get(f[0])).append('\n');
            sb.append('\n');
        }
        List<ExportQuestionV1> fragen = new ArrayList<>();
        if (dto instanceof ExportCategoryV1 c) sammle(c, !"false".equals(p.get("print_rekursiv")), "", fragen, sb);
        else if (dto instanceof ExportQuestionV1 q) fragen.add(q);
        String trenner = "true".equals(p.get("print_newPage")) ? "\f" : "\n";
        for (int i = 0; i < fragen.size(); i++) {
            if (i > 0) sb.append(trenner);
            frage(sb, MAPPER.mapDto(fragen.get(i), new CycleAvoidingMappingContext()), i + 1, mode, datasets);
            if ("true".equals(p.get("print_line"))) linie(sb, '-');
        }
        if (fragen.isEmpty()) sb.append("(keine Fragen)\n");
        return sb.toString();
    }

    /** the questions of a category (and of its subcategories), the categories listed with their path */
    private static void sammle(ExportCategoryV1 c, boolean rekursiv, String pfad, List<ExportQuestionV1> fragen, StringBuilder sb) {
        String p = pfad.isEmpty() ? c.getName() : pfad + "/" + c.getName();
        sb.append("Kategorie ").append(p).append(": ").append(c.getQuestions().size()).append(" Fragen\n");
        fragen.addAll(c.getQuestions());
        if (rekursiv) for (ExportCategoryV1 k : c.getCategories()) sammle(k, true, p, fragen, sb);
    }

    private static void frage(StringBuilder sb, QuestionDTO q, int nr, Tex.PRINTMODE mode, List<Integer> datasets) {
        linie(sb.append("\nFrage ").append(nr).append(": ").append(q.getName()).append(" (").append(q.getPunkte()).append(" Punkte)\n"), '-');
        for (int ds : datasets) {
            FrageRechner.Ergebnis e = FrageRechner.rechne(q, ds);
            if (datasets.size() > 1) sb.append("Datensatz ").append(ds + 1).append(":\n");
            String text = q.getQuestionText().getText();
            sb.append(new HTMLmain(text == null ? "" : text, HTMLParser.HTMLPARSEMODE.GUI)
                    .toString(HTMLMODE.TEXT, e.vars, new PrintPrecision(Werte.PRINTPREC), 0).replaceAll("<[^>]+>", "")).append('\n');
            if (mode == Tex.PRINTMODE.PRINTERGEBNIS || mode == Tex.PRINTMODE.PRINTINFO) {
                sb.append("Ergebnisse:\n");
                e.ergebnisse().values().forEach(it -> sb.append("  ").append(it.getName()).append(" = ").append(it.getWert()).append('\n'));
            }
        }
        if (mode == Tex.PRINTMODE.PRINTFORMEL || mode == Tex.PRINTMODE.PRINTINFO) {
            sb.append("Formeln:\n");
            if (q.getMaxima() != null && !q.getMaxima().isBlank()) sb.append("  ").append(q.getMaxima().trim().replace("\n", "\n  ")).append('\n');
            for (SubQuestionDTO sq : q.getSubQuestions())
                if (sq.getMode() == SQMODE.CALCULATED)
                    for (AnswerDTO a : sq.getAnswers())
                        sb.append("  ").append(sq.getName()).append(" = ").append(a.getText())
                          .append(a.getEinheit() == null || a.getEinheit().isBlank() ? "" : " [" + a.getEinheit() + "]").append('\n');
        }
        if (mode == Tex.PRINTMODE.PRINTINFO && q.getQuestionInfo() != null && !q.getQuestionInfo().isBlank())
            sb.append("Info: ").append(q.getQuestionInfo()).append('\n');
    }

    /** dataset numbers (0-based) of "1,3,5-7" or "all"; ";" also separates; numbers outside 1..40 are left out */
    static List<Integer> datasets(String def) {
        List<Integer> l = new ArrayList<>();
        String t = def.replace(';', ',').replaceAll("\\s", "");
        for (String x : t.split(",")) {
            try {
                if (x.equals("all")) for (int i = 1; i <= FrageRechner.DATASETS; i++) l.add(i);
                else if (x.contains("-")) for (int i = Integer.parseInt(x.split("-")[0]); i <= Integer.parseInt(x.split("-")[1]); i++) l.add(i);
                else if (!x.isEmpty()) l.add(Integer.parseInt(x));
            } catch (RuntimeException ignore) { }
        }
        List<Integer> r = l.stream().filter(i -> i >= 1 && i <= FrageRechner.DATASETS).distinct().map(i -> i - 1).toList();
        return r.isEmpty() ? List.of(0) : r;
    }

    private static StringBuilder linie(StringBuilder sb, char c) {
        return sb.append(String.valueOf(c).repeat(60)).append('\n');
    }
}
