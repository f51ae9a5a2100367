/*
 * Static helpers that change a QuestionDTO in place: numbering, adding and removing subquestions,
 * summing points, collecting answers and listing dataset names. Subquestion names of the form Q
 * plus a number link insSubQuestion to getFreeQuestNr.
 */
package beans.tools;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionService {
    
    /**
     * Returns one more than the largest trailing number among all subquestion names, or 0 if no
     * name ends in digits. For example, Q1, Q7 and abc give 8.
     */
    public static int getFreeQuestNr (QuestionDTO q) {
        Pattern p = Pattern.compile("(\\d+)$");
        int Free = -1; int Nr;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            String QName = sq.getName(); 
            Matcher m = p.matcher(QName);
            if(m.find()) {
                // A run of digits too long for an int makes parseInt throw NumberFormatException.
                Nr = Integer.parseInt(m.group(1));
                if(Free < Nr) {Free = Nr;}
            }
        }
        return Free + 1;
    }

    /**
     * Fügt eine neue Subfrage ein
     * @param q Frage wo die Subfrage eingefügt wird
     * @param nr Nummer der neuen Teilfrage
     * @param question_mode Teilmodus der Frage
     * @return Name der Teilfrage
     */
    public static String insSubQuestion(QuestionDTO q, int nr, SQMODE question_mode, int idKompetenz, Level level, String komp, String toleranz, double answerProzent) {
    	// A negative nr asks for the next free number; a given nr is not checked against existing
    	// names.
    	if (nr < 0) nr = getFreeQuestNr(q); 
        SubQuestionDTO new_q = new SubQuestionDTO(q);
        // Teilmodus setzen
        new_q.setMode(question_mode);
        String name = "Q" + nr;
        new_q.setName(name);
        new_q.setGrade(1.0);
        // Kompetenzen setzen
        if (idKompetenz > 0) {
        	// The competence list is replaced only for a positive id; otherwise it keeps whatever
        	// the constructor set.
        	new_q.getKompetenzen().clear();
	        KompetenzSubquestionDTO kl = new KompetenzSubquestionDTO(0, new_q, idKompetenz, level, komp);
	        new_q.getKompetenzen().add(kl);
        }
        // Antwort setzen
        AnswerDTO a = new AnswerDTO(new_q);
        a.setFraction(answerProzent); a.setTolerance(toleranz);
        new_q.getAnswers().add(a);
        q.getSubQuestions().add(new_q);
        // Returns the bracketed name with a trailing space, for example "[Q3] ".
        return "[" + name + "] ";
    }

    /**
     * Berechnet bei MoodleClozeCalc-Fragen die Punkte als Summe der Gewichtungen aller Teilfragen.
     */
    public static void calcPunkte (QuestionDTO q) {
        // Other question types keep their points unchanged.
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
            double points = 0;
            for (SubQuestionDTO sq : q.getSubQuestions()) {
                points += sq.getGrade();
            }
            q.setPunkte(points);
        }
    }
    /**
     * Geht über alle Teilfragen der Frage und gibt alle Antworten zurück
     */
    public static List<AnswerDTO> getNewAnswers (QuestionDTO q) {
        List<AnswerDTO> answers = new Vector<>();
        if (q == null) return answers;
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            // Called for its side effect: every subquestion gets at least one answer, so the
            // result holds at least one answer per subquestion.
            getFirstAnswer(sq);
            for (AnswerDTO a : sq.getAnswers()) {
                answers.add(a);
            }
        }
        return answers;
    }
    
    /**
     * Gibt die erste Antwort zurück.
     */
    public static AnswerDTO getFirstAnswer (SubQuestionDTO sq) {
        if (sq.getAnswers().size() > 0) {
            return sq.getAnswers().get(0);
        } else {
            // Falls keine Antwort definiert => Default Antwort erzeugen 
            AnswerDTO a = new AnswerDTO(sq);
            sq.getAnswers().add(a);
            return a;
        }
    }
    
	/**
	 * SubQuestion löschen
	 * */
	public static void delSubQuestion(QuestionDTO q, String name) {
		for (SubQuestionDTO sq : q.getSubQuestions()) {
			if (sq.getName().equals(name)) {
				// Only the first match is removed, and the break stops the for-each right after
				// the list changes, which would otherwise risk a ConcurrentModificationException.
				q.getSubQuestions().remove(sq);
				break;
			}
		}
	}

	public static void loadDataset(QuestionDTO q, int dsNr, String testDataset ) {

	}
	
    public static Vector<String> getDatasetNames(QuestionDTO q){
        Vector<String> names = new Vector<>();
        for (DatasetDefinitionDTO x : q.getDatasetDefinitions()) {
            names.add(x.getName());
        }
        // Sorted in natural String order, which is case-sensitive.
        Collections.sort(names);
        return names;
    }
}
