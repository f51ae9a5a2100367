package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Vector;

/**
 * Wrapper Klasse für Matching und MC Inputfelder
 */
@Data
@NoArgsConstructor
public class Matching_MC_Input {
    private List<InputMC> inputsMC = new Vector<InputMC>();

    public Matching_MC_Input(SubQuestionDTO sq) {
        addInputsMCtoSQ(sq);
    }

    // Change event on "check" checkbox
    public void changeCheckBox(SubQuestionDTO sq) {
        addInputsMCtoSQ(sq);
        clearInputSingleCheckBoxes(sq);
        autoFraction(sq);
    }

    public void clearInputSingleCheckBoxes(SubQuestionDTO sq) {
        // only one input may checked at singlechoice mode
        if (sq != null && sq.getMode() == SQMODE.SINGLECHOICE) {
            inputsMC.forEach(mc -> mc.check = false);
        }
    }

    public void defineInputMC() {
        inputsMC.clear();
        for (int i=0; i<20; i++) inputsMC.add(new InputMC());
    }

    public void autoFraction (SubQuestionDTO sq) {
        // prüfe ob Multichoice mode
        if (sq.getMode() != SQMODE.MULTICHOICE && sq.getMode() != SQMODE.SINGLECHOICE) return;
        if (sq.getMode() == SQMODE.SINGLECHOICE) return;
        // count selected Answers
        int CountSelected = 0;
        for (AnswerDTO a: sq.getAnswers()) {
            double Proz=a.getFraction();
            if (Proz>0) CountSelected++;
        }
        // Integer division spreads 100 among the right answers. With 3 right answers each gets 33
        // and 1 point is left over, and the correction below adds it to the first right answer.
        Integer Prozent = CountSelected !=0 ? 100/CountSelected : 0;
        for (AnswerDTO a: sq.getAnswers()) {
            double Proz=a.getFraction();
            if (Proz>0) a.setFraction(Prozent); else a.setFraction(-100);
            // With HundertProz every right answer gets 100. With Mild a wrong answer costs the
            // share of one right answer and not -100.
            if (sq.getSchwierigkeit() != null && sq.getSchwierigkeit() == Schwierigkeit.HundertProz && Proz>0) a.setFraction(100);
            if (sq.getSchwierigkeit() != null && sq.getSchwierigkeit() == Schwierigkeit.Mild && Proz<=0) a.setFraction(-Prozent);
        }
        // Korrigiere Rundungsfehler mit immer 1% mehr für die ersten (solange, bis der Rundungsfehler von 100% beseitigt ist
        if (Prozent*CountSelected!=100 && sq.getSchwierigkeit() != Schwierigkeit.HundertProz) {
            Integer Korr=100-Prozent*CountSelected;
            for (AnswerDTO a: sq.getAnswers()) {
                // Korr counts the points that are still missing; each right answer takes one, so
                // the first Korr right answers are the ones corrected.
                if (Korr <= 0) return;
                double Proz=a.getFraction();
                // The earlier loop set every wrong answer to a value of at most 0, so only right
                // answers get the extra point.
                if (Proz>0) { a.setFraction(a.getFraction()+1); Korr--; }
            }
        }
    }

    /**
     * Die Funktion kopiert die nicht leeren Inputfelder in die SubQuestion zurück und macht die Felder wieder leer
     *
     * @param sq enthält die Subquestion, an deren Matchingantworten die Inhalte der Inputfelder angehängt werden
     */
    public void addInputsMCtoSQ(SubQuestionDTO sq) {
        // Alle Modes außer Matching und Multichoice werden hier übersprungen
        if (sq==null) return;
        if (sq.getMode()==SQMODE.ZUORDNUNG || sq.getMode()==SQMODE.MULTICHOICE || sq.getMode()==SQMODE.SINGLECHOICE) {
            // In neue Antworten umwandeln  und inputsMC löschen und feldX auf leer setzen
            boolean added = false;
            for (InputMC inp : inputsMC) {
                if (!inp.feld1.isEmpty() || !inp.feld2.isEmpty()) {
                    added = true;
                    // The new answer starts without a parent; setParent below links it to sq after
                    // it is added.
                    AnswerDTO a = new AnswerDTO();
                    if (sq.getMode() == SQMODE.ZUORDNUNG) {
                        a.setText(inp.feld1);
                        a.setAnswer(inp.feld2);
                    } else {
                        a.setText(inp.feld1);
                        a.setFeedback(inp.feld2);
                        a.setCheck(inp.check);
                    }
                    sq.getAnswers().add(a);
                    a.setParent(sq);
                }
                // Every input field is emptied after the copy, also the empty ones, so a second
                // call never adds the same answer twice.
                inp.check = false;
                inp.feld1 = "";
                inp.feld2 = "";
            }
            // bei Inputs werden die fractions automatisch neu gesetzt
            if (added) autoFraction(sq);
        }
        if (sq.getMode() == SQMODE.ZUORDNUNG) {
            // Leerzeichen am Anfang und Ende löschen
            for (AnswerDTO a: sq.getAnswers()) {
                a.setText(a.getText().trim());
                // getAnswer is trimmed for every matching answer, so in ZUORDNUNG mode this
                // assumes no answer has a null answer.
                a.setAnswer(a.getAnswer().trim());
            }
        }
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public class InputMC {
        private boolean check=false;    // checkbox markiert?
        private String feld1="";        // Inhalt von Inputfeld 1
        private String feld2="";        // Inhalt von Inputfeld 2

        // Change event on "check" checkbox
        public void changeCheckBox(SubQuestionDTO sq) {
            if (sq != null && sq.getMode() == SQMODE.SINGLECHOICE) {
                // This is an inner, non-static class, so the fields of the enclosing wrapper are
                // reached here. The click leaves only this field checked and sets every existing
                // singlechoice answer to -100.
                inputsMC.forEach(mc -> mc.check = false);               // set all checkbox of singlechoice to false
                sq.getAnswers().forEach(a -> a.setFraction(-100.0));    // set all fractions from singlechoice answers to -100
                check = true;
            }
        }
    }

}
