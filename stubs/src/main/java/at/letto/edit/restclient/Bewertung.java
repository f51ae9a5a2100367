package at.letto.edit.restclient;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.tests.testAnswer.TestAnswerDetailDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortSqDto;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.question.restclient.FrageRechner;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Score;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

/**
 * STAND-IN for the scoring of the LeTTo edit server, which can't be had here: shows a question of a
 * test attempt and scores a student's answer against the question's correct answers.
 * <ul>
 * <li>The answer holds the inputs per subquestion name (sq = Q1, Q2 ... as the markers in the text;
 *     a question with one subquestion also takes the only input of any name, e.g. "Q").</li>
 * <li>CALCULATED (and numeric modes): the input is calculated with at.letto.math and compared with the
 *     answer's formula (with the question's dataset values) within the answer's tolerance:
 *     "1%" = relative, a number = absolute in the answer's unit, empty = exact.</li>
 * <li>MULTICHOICE/SINGLECHOICE: the choices are listed as a), b) ... and the input names the letters;
 *     the fractions of the named answers are added (Moodle), more than one letter on single choice gives 0.</li>
 * <li>TEXT: the input equals an answer (case and spaces ignored); REGEXP: the input matches an answer.</li>
 * </ul>
 * Each subquestion counts with its grade; the points are the question's points in the test times the
 * reached part: OK = all, Falsch = nothing (also an empty answer), else TeilweiseOK.
 */
public final class Bewertung {

    private Bewertung() { }

    /** The variables of the question for dataset number datensatz as the question server computes them (items are SI values). */
    public static VarHash variablen(QuestionDTO q, int datensatz) {
        return FrageRechner.rechne(q, datensatz).vars;
    }

    /** Number of datasets of the question (the shortest item list; 1 without datasets). */
    public static int anzahlDatensaetze(QuestionDTO q) {
        return q.getDatasetDefinitions().stream().filter(ds -> ds.getItems() != null && !ds.getItems().isBlank())
                .mapToInt(ds -> ds.getItems().split(";").length).min().orElse(1);
    }

    public static boolean isChoice(SubQuestionDTO sq) {
        return sq.getMode() == SQMODE.MULTICHOICE || sq.getMode() == SQMODE.SINGLECHOICE;
    }

    /** Shown order of the answers of a choice subquestion (indexes), natural order if none is stored. */
    static List<Integer> order(SubQuestionDTO sq, Map<String, List<Integer>> reihenfolge) {
        List<Integer> o = reihenfolge == null ? null : reihenfolge.get(sq.getName());
        if (o != null && o.size() == sq.getAnswers().size()) return o;
        List<Integer> n = new ArrayList<>();
        for (int i = 0; i < sq.getAnswers().size(); i++) n.add(i);
        return n;
    }

    /** The question text for the student: dataset values put in for {name}, the choices listed as a), b) ... */
    public static String frage(QuestionDTO q, int datensatz, Map<String, List<Integer>> reihenfolge) {
        VarHash vars = variablen(q, datensatz);
        String text = Objects.toString(q.getQuestionText().getText(), "");
        for (String n : vars.keySet()) text = text.replace("{" + n + "}", vars.getErgebnis(n).toString());
        StringBuilder sb = new StringBuilder(text);
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            if (!isChoice(sq)) continue;
            if (q.getSubQuestions().size() > 1) sb.append("<p>").append(sq.getName()).append(":</p>");
            sb.append("<ol type=\"a\">");
            for (int i : order(sq, reihenfolge)) sb.append("<li>").append(sq.getAnswers().get(i).getText()).append("</li>");
            sb.append("</ol>");
        }
        return sb.toString();
    }

    /** Scores the answer; returns a copy with points and bewertung set. */
    public static TestAntwortDto score(QuestionDTO q, int datensatz, Map<String, List<Integer>> reihenfolge,
                                       double punkte, TestAntwortDto antwort) {
        TestAntwortDto erg = EditStore.copy(antwort == null ? new TestAntwortDto() : antwort);
        List<SubQuestionDTO> sqs = q.getSubQuestions();
        if (sqs.isEmpty()) {
            erg.setPoints(0);
            erg.setBewertung(Score.NotScored);
            return erg;
        }
        VarHash vars = variablen(q, datensatz);
        double summeGewicht = sqs.stream().mapToDouble(SubQuestionDTO::getGrade).sum();
        double erreicht = 0;
        for (SubQuestionDTO sq : sqs) {
            double gewicht = summeGewicht > 0 ? sq.getGrade() / summeGewicht : 1.0 / sqs.size();
            erreicht += gewicht * teilPunkte(sq, eingabe(erg, sq, sqs.size() == 1), vars, order(sq, reihenfolge));
        }
        erg.setPoints(Math.round(punkte * erreicht * 100) / 100.0);
        erg.setBewertung(erreicht >= 1 - 1e-9 ? Score.OK : erreicht <= 1e-9 ? Score.Falsch : Score.TeilweiseOK);
        return erg;
    }

    /** The input of the subquestion (its inputs joined); with a single subquestion the only input of any name. */
    private static String eingabe(TestAntwortDto a, SubQuestionDTO sq, boolean einzige) {
        List<TestAntwortSqDto> l = a.getSqAntworten() == null ? List.of() : a.getSqAntworten();
        Optional<TestAntwortSqDto> s = l.stream().filter(x -> Objects.equals(x.getSq(), sq.getName())).findFirst();
        if (s.isEmpty() && einzige && l.size() == 1) s = Optional.of(l.get(0));
        return s.map(x -> x.getAntworten().stream().map(TestAnswerDetailDto::getInput).filter(Objects::nonNull)
                .map(String::trim).filter(i -> !i.isEmpty()).collect(Collectors.joining(" "))).orElse("");
    }

    /** Reached part 0..1 of one subquestion. */
    static double teilPunkte(SubQuestionDTO sq, String input, VarHash vars, List<Integer> order) {
        if (input == null || input.isBlank()) return 0;
        List<AnswerDTO> answers = sq.getAnswers();
        SQMODE mode = sq.getMode() == null ? SQMODE.CALCULATED : sq.getMode();
        switch (mode) {
            case MULTICHOICE:
            case SINGLECHOICE: {
                Set<Integer> gewaehlt = new LinkedHashSet<>();
                for (char c : input.toLowerCase().toCharArray())
                    if (c >= 'a' && c - 'a' < order.size()) gewaehlt.add(order.get(c - 'a'));
                if (mode == SQMODE.SINGLECHOICE && gewaehlt.size() > 1) return 0;
                double f = gewaehlt.stream().mapToDouble(i -> answers.get(i).getFraction()).sum() / 100;
                return Math.max(0, Math.min(1, f));
            }
            case TEXT: {
                String in = input.trim().replaceAll("\\s+", " ");
                return best(answers.stream().filter(a -> in.equalsIgnoreCase(Objects.toString(a.getText(), "").trim().replaceAll("\\s+", " "))));
            }
            case REGEXP:
                return best(answers.stream().filter(a -> { try { return input.trim().matches(a.getText()); } catch (RuntimeException e) { return false; } }));
            default: {
                CalcErgebnis ist;
                try {
                    ist = Calculate.calculate(input.trim().replaceAll("^(-?\\d+),(\\d+)$", "$1.$2"));
                    ist.toDouble();
                } catch (RuntimeException e) {
                    return 0;
                }
                return best(answers.stream().filter(a -> imToleranzbereich(a, ist, vars)));
            }
        }
    }

    private static double best(java.util.stream.Stream<AnswerDTO> richtige) {
        return Math.max(0, richtige.mapToDouble(AnswerDTO::getFraction).max().orElse(0) / 100);
    }

    /** true if the value ist lies within the tolerance of the answer's result (compared in SI units when the answer has a unit). */
    static boolean imToleranzbereich(AnswerDTO a, CalcErgebnis ist, VarHash vars) {
        try {
            String eh = Objects.toString(a.getEinheit(), "").trim();
            CalcErgebnis sollE = Calculate.calculate(a.getText(), vars);
            double soll = mitEinheit(sollE, eh), wert = mitEinheit(ist, eh);
            CalcToleranz tol = toleranz(a.getTolerance(), eh);
            double grenze = tol.isRelativ() ? tol.getToleranz() * Math.abs(soll) : tol.getToleranz();
            return Math.abs(soll - wert) <= grenze + 1e-12 * Math.max(1, Math.abs(soll));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The SI value: a value without unit is taken in the answer's unit eh. */
    private static double mitEinheit(CalcErgebnis e, String eh) {
        if (eh.isEmpty() || e instanceof CalcPhysical) return e.toDouble();
        return Calculate.calculate(BigDecimal.valueOf(e.toDouble()).toPlainString() + " " + eh).toDouble();
    }

    /** "1%" = 1 % relative; a number = absolute in the unit eh; empty = exact. */
    static CalcToleranz toleranz(String t, String eh) {
        t = t == null ? "" : t.trim().replace(',', '.');
        if (t.isEmpty()) return new CalcToleranz(0, false);
        if (t.endsWith("%")) return new CalcToleranz(Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100, true);
        return new CalcToleranz(Math.abs(mitEinheit(Calculate.calculate(t), eh)), false);
    }
}
