package beans.letto.testBeanComponents;

import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.tools.Cmd;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * @FWB Diese Klasse enthält alle Methoden, die die Antworten einer Frage kontrollieren
 */
public class AnswerCheckMethods {
    /**
     * Separates the inputs of one subquestion; "<d>" is declared next to it but not used by the
     * methods here.
     */
    public static final String splitAnswer = "<n>";
    public static final String splitAnswerDetail = "<d>";
    public static final String splitCloze = "<c>";

    /**
     * Accepts both <Q> and [Q] brackets with optional spaces and digits, e.g. "[ Q2 ]" yields name
     * "Q2" and nr "2", while "<Q>" leaves nr null.
     */
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");   // Pattern für <Q> [Q] <Q1> [Q2] ...

    /**
     * @FWB return true, wenn in der Antwort keine Eingaben enthalten sind
     * @FWDOKU - Testsystem - Antworten
     */
    public static boolean isEmpty(TestAntwortDto answer) {
        return Cmd.isEmpty(getAnswerText(answer));
    }

    /**
     * @FWB asemmeln den Text für die gesamte Antwort
     *  -- alle Eingaben mit <c> getrennt (cloze mit sub fragen)
     * @FWDOKU - Testsystem - Antworten
     */
    public static String getAnswerText(TestAntwortDto answer) {
        // A null answer counts as empty, so isEmpty(null) is true.
        if (answer==null) return "";
        // leere Subfragen werden ignoriert, dann sind alle leer, dann liefere einen leeren String
        // Subquestions with an empty sq name are skipped, and so are those whose inputs are all
        // blank or "0", so no stray "<c>" separators appear.
        String erg = answer.getSqAntworten().stream()
                .filter(sq -> !Cmd.isEmpty(sq.getSq()))
                .map(sq -> getAnswerTextSubQuest(sq))
                .filter(text -> !Cmd.isEmpty(text))
                .collect(Collectors.joining(splitCloze));
        if (erg.length()==0) return "";
        return erg.trim();
    }

    /**
     * @FWB assemble den Antwortstring für eine Einzelfrage einer Cloze-Frage
     * @FWB mehrere Antworten für Einzelfrage per <n> getrennt
     * @FWDOKU - Testsystem - Antworten
     */
    public static String getAnswerTextSubQuest(TestAntwortSqDto sq) {
        sq.getParent();
        StringBuilder sb = new StringBuilder();
        // Eingaben der Einzelfrage zusammensetzen
        boolean allEmpty = true;
        int i = 0;
        for (TestAnswerDetailDto detail : sq.getAntworten()) {
            // Separators are added even for blank inputs so positions stay aligned, e.g. "", "5"
            // gives "<n>5".
            if (i++>0) sb.append(splitAnswer);
            // An input of only "0" counts as blank, so inputs "0" and "" give "" rather than
            // "0<n>".
            if (!Cmd.isEmpty(detail.getInput()) && !detail.getInput().equals("0")) allEmpty=false;  // leere Eingabe oder bedeutungslose nullen lösen es auf leere Antworten auf.
            sb.append(detail.getInput());
        }
        // wenn nur leere Eingaben -> ergebnis ist leer
        if (allEmpty) return "";
        return sb.toString();
    }


}
