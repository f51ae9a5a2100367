package at.letto.edit.restclient;

import at.letto.data.dto.question.*;
import at.letto.data.dto.question.list.*;
import at.letto.data.dto.question.search.Logik;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.enums.SAVEMODE;
import at.letto.security.LettoToken;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.Msg;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on the questions of the pool, which can't be had here; works on
 * the EditStore of its server. Questions are handed out as copies. The order in a category is the
 * orderColumn (0, 1, ...). Changing questions needs the rights on their category (see CategoryClient).<br>
 * Saving a question that tests use: with the user's setting questChangeTestSolved (SAVEMODE ordinal,
 * unset = ASK) ASK the save is not done and answered with the message "dialogSave" (the same save sent again
 * is the user's confirmation and is done as SPLIT); OVERWRITE changes it
 * for the tests too; SPLIT keeps the tests at the old version (they get a copy in no category), and a
 * change made in a test (idTestfrage) goes to a copy for that test question only.
 */
public class QuestionClient extends EditClient {

    /** message of a save that needs the user's confirmation */
    public static final String DIALOG_SAVE = "dialogSave";
    /** per user: the save last answered with dialogSave (question id and content) */
    private static final Map<Integer, String> gefragt = new HashMap<>();

    public DtoAndMsg<QuestionDTO> loadQuestion(int id, String token) {
        return callSync(token, t -> EditStore.copy(frage(store(), id)));
    }

    /** The questions of a category in their order; anz &gt;= 0 gives the first anz only. */
    public DtoAndMsg<List<QuestionListDTO>> loadQuestionsInCategory(int idCat, int anz, String token) {
        return callSync(token, t -> liste(store(), idCat, anz));
    }

    /** A new question of a type in a category at pos (negative or beyond the end: last); a LinkedQuestion links to idLinkQuestion. */
    public DtoAndMsg<QuestionDTO> insertQuestion(QuestionType typ, int idCat, String name, int pos, int idLinkQuestion, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            darf(s, t, idCat, 0, "Einfügen von Fragen in");
            QuestionDTO q = neu(typ, s.getGlobal().getOrDefault("Toleranz", ""));
            q.setName(name == null || name.isBlank() ? "Neue Frage" : name.trim());
            q.setIdUser(t.getIdUser());
            if (typ == QuestionType.LinkedQuestion) {
                QuestionDTO ziel = frage(s, idLinkQuestion);
                q.setIdUser(ziel.getQuestionType() == QuestionType.LinkedQuestion ? ziel.getIdUser() : ziel.getId());
            }
            ids(s, q, true);
            s.getQuestions().add(q);
            einordnen(s, q, idCat, pos);
            return EditStore.copy(q);
        });
    }

    /** A copy of a question (new ids) in a category at pos. */
    public DtoAndMsg<QuestionDTO> cloneQuestion(int id, int idCat, int pos, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            darf(s, t, idCat, 0, "Einfügen von Fragen in");
            QuestionDTO q = EditStore.copy(frage(s, id));
            ids(s, q, true);
            q.setQuestionComment(null);
            s.getQuestions().add(q);
            einordnen(s, q, idCat, pos);
            return EditStore.copy(q);
        });
    }

    /** Moves a question into a category at pos; taking it out of its category needs the delete right there. */
    public DtoAndMsg<QuestionDTO> moveQuestion(int id, int idCat, int pos, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            QuestionDTO q = frage(s, id);
            darf(s, t, idCat, 0, "Einfügen von Fragen in");
            if (q.getIdCategory() != idCat && q.getIdCategory() > 0) darf(s, t, q.getIdCategory(), 2, "Verschieben von Fragen aus");
            int alt = q.getIdCategory();
            einordnen(s, q, idCat, pos);
            if (alt > 0 && alt != idCat) nummerieren(s, alt);
            return EditStore.copy(q);
        });
    }

    /** Takes a question out of its category (into the trash, no category; tests using it keep it) and gives it back as it was. */
    public DtoAndMsg<QuestionDTO> deleteQuestion(int id, int idCat, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            QuestionDTO q = frage(s, id);
            if (q.getIdCategory() != idCat) throw new MsgException("Die Frage ist nicht in dieser Kategorie!");
            darf(s, t, idCat, 2, "Löschen von Fragen in");
            QuestionDTO alt = EditStore.copy(q);
            q.setIdCategory(0);
            nummerieren(s, idCat);
            return alt;
        });
    }

    /** Stores the order of the given questions of one category (their index in the list). */
    public DtoAndMsg<List<QuestionListDTO>> sortInDatabase(List<QuestionListDTO> liste, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            if (liste.isEmpty()) return new ArrayList<>();
            int idCat = frage(s, liste.get(0).getId()).getIdCategory();
            darf(s, t, idCat, 0, "Ändern von Fragen in");
            List<QuestionDTO> qs = new ArrayList<>();
            for (QuestionListDTO ql : liste) {
                QuestionDTO q = frage(s, ql.getId());
                if (q.getIdCategory() != idCat) throw new MsgException("Die Fragen sind nicht in derselben Kategorie!");
                if (!qs.contains(q)) qs.add(q);
            }
            fragen(s, idCat).stream().filter(q -> !qs.contains(q)).forEach(qs::add);
            for (int i = 0; i < qs.size(); i++) qs.get(i).setOrderColumn(i);
            return liste(s, idCat, -1);
        });
    }

    /** Sorts the questions of a category by name, stores that order and gives the list (anz &gt;= 0: the first anz). */
    public DtoAndMsg<List<QuestionListDTO>> sortQuestions(int idCat, int anz, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            darf(s, t, idCat, 0, "Ändern von Fragen in");
            List<QuestionDTO> qs = fragen(s, idCat);
            qs.sort(Comparator.comparing((QuestionDTO q) -> q.getName() == null ? "" : q.getName(), String.CASE_INSENSITIVE_ORDER));
            for (int i = 0; i < qs.size(); i++) qs.get(i).setOrderColumn(i);
            return liste(s, idCat, anz);
        });
    }

    /**
     * Saves a question (id 0: a new one at the end of its category, or in no category). The answer
     * "dialogSave" (no data) means: tests use it and the user's setting asks first (see class comment).
     */
    public DtoAndMsg<QuestionDTO> saveQuestion(SaveQuestionDto save, String token) {
        DtoAndMsg<DtoAndMsg<QuestionDTO>> r = callSync(token, t -> speichern(store(), t, save));
        return r.getData() != null ? r.getData() : new DtoAndMsg<>(null, r.getMsg());
    }

    private DtoAndMsg<QuestionDTO> speichern(EditStore s, LettoToken t, SaveQuestionDto save) {
        QuestionDTO neu = EditStore.copy(save.getQuestionDto());
        if (neu == null) throw new MsgException("Keine Frage zum Speichern!");
        if (neu.getId() == 0) {
            if (neu.getIdCategory() > 0) darf(s, t, neu.getIdCategory(), 0, "Einfügen von Fragen in");
            else if (t.isStudent()) throw new MsgException("Keine Berechtigung!");
            neu.setIdUser(neu.getQuestionType() != QuestionType.LinkedQuestion ? (save.getIdUser() > 0 ? save.getIdUser() : t.getIdUser()) : neu.getIdUser());
            ids(s, neu, true);
            int idCat = neu.getIdCategory();
            s.getQuestions().add(neu);
            einordnen(s, neu, idCat, -1);
            return DtoAndMsg.ok(EditStore.copy(neu));
        }
        QuestionDTO alt = frage(s, neu.getId());
        List<TestFrageDto> meine = new ArrayList<>(), andere = new ArrayList<>();
        testFragen(s, alt.getId()).forEach(tf -> (tf.getId() == save.getIdTestfrage() ? meine : andere).add(tf));
        // the pool question needs the right on its category, one in no category its owner; in a test its teacher
        boolean recht = alt.getIdCategory() > 0 ? CategoryClient.rechte(s, t, alt.getIdCategory())[0]
                : alt.getIdUser() == t.getIdUser() || CategoryClient.isAdmin(t)
                  || testFragen(s, alt.getId()).stream().anyMatch(tf -> TestData.isLehrer(s, t, TestData.activityOfTest(s, testVon(s, tf)).getIdLk()));
        boolean testRecht = !meine.isEmpty() && TestData.isLehrer(s, t, TestData.activityOfTest(s, testVon(s, meine.get(0))).getIdLk());
        if (!recht && !testRecht) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Frage!");

        boolean inhaltGeaendert = !inhalt(alt).equals(inhalt(neu));
        boolean testsBetroffen = !andere.isEmpty() || !meine.isEmpty() && alt.getIdCategory() > 0;
        SAVEMODE mode = SAVEMODE.ASK;
        String m = s.getUserSettings().getOrDefault(t.getIdUser(), Map.of()).getOrDefault("questChangeTestSolved", s.getGlobal().get("questChangeTestSolved"));
        try { mode = SAVEMODE.values()[Integer.parseInt(m.trim())]; } catch (Exception ignored) { }
        if (save.getSaveMode() != null) mode = save.getSaveMode();
        if (inhaltGeaendert && testsBetroffen && mode == SAVEMODE.ASK) {
            String frage = neu.getId() + inhalt(neu);
            if (!frage.equals(gefragt.remove(t.getIdUser()))) {
                gefragt.put(t.getIdUser(), frage);
                return new DtoAndMsg<>(null, new Msg(Msg.MsgType.WARNING, DIALOG_SAVE));
            }
            mode = SAVEMODE.SPLIT;
        }

        if (!recht && !(inhaltGeaendert && testsBetroffen && mode == SAVEMODE.SPLIT))
            throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Frage!");
        if (inhaltGeaendert && testsBetroffen && mode == SAVEMODE.SPLIT) {
            if (!meine.isEmpty()) {
                // the change is for this test question only: it gets the changed question as its own copy
                neu.setIdCategory(0);
                neu.setOrderColumn(0);
                ids(s, neu, true);
                s.getQuestions().add(neu);
                meine.forEach(tf -> tf.setIdQuestion(neu.getId()));
                CategoryClient.changed(s);
                return DtoAndMsg.ok(EditStore.copy(neu));
            }
            // the tests keep the old version as their own copy
            QuestionDTO kopie = EditStore.copy(alt);
            kopie.setIdCategory(0);
            kopie.setOrderColumn(0);
            ids(s, kopie, true);
            s.getQuestions().add(kopie);
            andere.forEach(tf -> tf.setIdQuestion(kopie.getId()));
        }
        // in place: category, order and owner stay as stored
        neu.setIdCategory(alt.getIdCategory());
        neu.setOrderColumn(alt.getOrderColumn());
        neu.setIdUser(alt.getIdUser());
        ids(s, neu, false);
        String altText = alt.getQuestionText().getText();
        if (!Objects.equals(altText, neu.getQuestionText().getText()) && altText != null && !altText.isEmpty())
            s.getTextHistory().add(new QuestionTextHistoryDTO(s.nextId(), alt.getId(), new Date(), altText));
        s.getQuestions().set(s.getQuestions().indexOf(alt), neu);
        CategoryClient.changed(s);
        return DtoAndMsg.ok(EditStore.copy(neu));
    }

    /** Sets the penalty for a wrong unit (0..1, clamped) of the questions; gives the number changed. */
    public DtoAndMsg<Integer> changePenalty(List<Integer> ids, double penalty, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            for (int id : ids) darf(s, t, frage(s, id).getIdCategory(), 0, "Ändern von Fragen in");
            ids.forEach(id -> frage(s, id).setUnitPenalty(Math.max(0, Math.min(1, penalty))));
            return ids.size();
        });
    }

    /** The tests that use the question, with the path of the test in the course tree. */
    public DtoAndMsg<List<QuestionUsedInTestsDTO>> loadUsedTestsForQuestion(int id, String token) {
        return callSync(token, t -> usedInTests(store(), frage(store(), id).getId()));
    }

    /**
     * The questions of the school's categories that match the search: title and text (also of the
     * feedback) contain the term, a competence of a subquestion or of the category contains it, the
     * category path contains one of the category terms, the author's user name or name contains one of
     * the user terms, the mark (comment icon or comment text) fits. UND: all filled-in criteria, ODER: one.
     */
    public DtoAndMsg<List<QuestionListDTO>> searchQuestion(QuestionSearchDto search, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            List<Predicate<QuestionDTO>> kriterien = new ArrayList<>();
            String title = klein(search.getTitle()), text = klein(search.getText()), komp = klein(search.getKompetenz()),
                    mark = klein(search.getMarkierung());
            List<String> cats = begriffe(search.getCategory()), users = begriffe(search.getUser());
            if (!title.isEmpty()) kriterien.add(q -> klein(q.getName()).contains(title));
            if (!text.isEmpty()) kriterien.add(q -> q.getMoodleTexte().stream().anyMatch(mt -> klein(mt.getText().replaceAll("<[^>]*>", "")).contains(text)));
            if (!komp.isEmpty()) kriterien.add(q -> q.getSubQuestions().stream().flatMap(sq -> sq.getKompetenzen().stream())
                    .anyMatch(k -> klein(k.getKompetenz()).contains(komp)) || klein(s.kategorie(q.getIdCategory()).map(EditStore.Kategorie::getKompetenz).orElse("")).contains(komp));
            if (!cats.isEmpty()) kriterien.add(q -> { String p = klein(pfad(s, q.getIdCategory())); return cats.stream().anyMatch(p::contains); });
            if (!users.isEmpty()) kriterien.add(q -> q.getQuestionType() != QuestionType.LinkedQuestion && s.user((int) q.getIdUser())
                    .map(u -> klein(u.getUsername() + " " + u.getVorname() + " " + u.getNachname())).map(u -> users.stream().anyMatch(u::contains)).orElse(false));
            if (!mark.isEmpty() && !mark.equals("keine einschränkung")) kriterien.add(q -> q.getQuestionComment() != null
                    && (q.getQuestionComment().getIcon() != null && klein(q.getQuestionComment().getIcon().name()).equals(mark) || klein(q.getQuestionComment().getMessage()).contains(mark)));
            if (kriterien.isEmpty()) return new ArrayList<QuestionListDTO>();   // only blanks: nothing matches
            Predicate<QuestionDTO> passt = search.getLogik() == Logik.ODER
                    ? q -> kriterien.stream().anyMatch(k -> k.test(q)) : q -> kriterien.stream().allMatch(k -> k.test(q));
            return s.getQuestions().stream()
                    .filter(q -> q.getIdCategory() > 0 && s.kategorie(q.getIdCategory()).map(k -> k.getIdSchule() == t.getIdSchule()).orElse(false))
                    .filter(passt).map(q -> listDto(s, q)).collect(Collectors.toList());
        });
    }

    /** The earlier texts of a question, newest first. */
    public DtoAndMsg<List<QuestionTextHistoryDTO>> loadHistory(int idQuestion, String token) {
        return callSync(token, t -> store().getTextHistory().stream().filter(h -> h.getIdQuestion() == idQuestion)
                .sorted(Comparator.comparing(QuestionTextHistoryDTO::getDatum).thenComparing(QuestionTextHistoryDTO::getId).reversed())
                .map(EditStore::copy).collect(Collectors.toList()));
    }

    // ---------------- helpers ----------------

    private static QuestionDTO frage(EditStore s, int id) {
        return s.question(id).orElseThrow(() -> new MsgException("Die Frage " + id + " existiert nicht!"));
    }

    /** Throws unless the user has the right (0 insert, 1 change, 2 delete) on the category of his school. */
    private static void darf(EditStore s, LettoToken t, int idCat, int recht, String was) {
        CategoryClient.kategorie(s, t, idCat);
        if (!CategoryClient.rechte(s, t, idCat)[recht])
            throw new MsgException("Sie haben nicht die Berechtigung zum " + was + " dieser Kategorie!");
    }

    /** The questions of a category in their order (the stored objects). */
    private static List<QuestionDTO> fragen(EditStore s, int idCat) {
        return s.getQuestions().stream().filter(q -> idCat > 0 && q.getIdCategory() == idCat)
                .sorted(Comparator.comparingInt(QuestionDTO::getOrderColumn)).collect(Collectors.toList());
    }

    private static List<QuestionListDTO> liste(EditStore s, int idCat, int anz) {
        return fragen(s, idCat).stream().limit(anz >= 0 ? anz : Long.MAX_VALUE).map(q -> listDto(s, q)).collect(Collectors.toCollection(Vector::new));
    }

    /** Puts the question into the category at pos (negative or beyond the end: last) and numbers the category again. */
    private static void einordnen(EditStore s, QuestionDTO q, int idCat, int pos) {
        List<QuestionDTO> qs = fragen(s, idCat);
        qs.remove(q);
        qs.add(pos < 0 || pos > qs.size() ? qs.size() : pos, q);
        q.setIdCategory(idCat);
        for (int i = 0; i < qs.size(); i++) qs.get(i).setOrderColumn(i);
        CategoryClient.changed(s);
    }

    private static void nummerieren(EditStore s, int idCat) {
        List<QuestionDTO> qs = fragen(s, idCat);
        for (int i = 0; i < qs.size(); i++) qs.get(i).setOrderColumn(i);
        CategoryClient.changed(s);
    }

    /** New ids for all parts of the question (alle) or for the new parts (id 0) only. */
    private static void ids(EditStore s, QuestionDTO q, boolean alle) {
        if (alle || q.getId() == 0) q.setId(s.nextId());
        if (q.getQuestionComment() != null) {
            if (alle || q.getQuestionComment().getId() == 0) q.getQuestionComment().setId(s.nextId());
            q.getQuestionComment().setIdQuestion(q.getId());
        }
        for (SubQuestionDTO sq : q.getSubQuestions()) {
            if (alle || sq.getId() == 0) sq.setId(s.nextId());
            for (AnswerDTO a : sq.getAnswers()) if (alle || a.getId() == 0) a.setId(s.nextId());
            for (KompetenzSubquestionDTO k : sq.getKompetenzen()) if (alle || k.getId() == 0) k.setId(s.nextId());
        }
        for (MoodleTextDTO mt : q.getMoodleTexte()) {
            if (alle || mt.getId() == 0) mt.setId(s.nextId());
            for (MoodleFileDTO f : mt.getFiles()) if (alle || f.getId() == 0) f.setId(s.nextId());
        }
        for (DatasetDefinitionDTO ds : q.getDatasetDefinitions()) if (alle || ds.getId() == 0) ds.setId(s.nextId());
        q.addBackReferences();
    }

    /** A new question of a type: question text and feedback, one subquestion ("Q", cloze "Q1" with [Q1] in the text) with its answers. */
    static QuestionDTO neu(QuestionType typ, String toleranz) {
        QuestionDTO q = new QuestionDTO();
        q.setQuestionType(typ);
        q.getQuestionText();
        q.getGeneralFeedback();
        if (typ == QuestionType.LinkedQuestion) return q;
        SQMODE mode = switch (typ) {
            case MoodleMultichoice, MoodleTrueFalse -> SQMODE.MULTICHOICE;
            case MoodleMatching, MoodleRandomsMatch -> SQMODE.ZUORDNUNG;
            case MoodleCalculated, MoodleCalculated_Multi, MoodleCalculated_Simple, MoodleNumerical, MoodleClozeCalc -> SQMODE.CALCULATED;
            default -> SQMODE.TEXT;
        };
        SubQuestionDTO sq = new SubQuestionDTO(q);
        sq.setMode(mode);
        boolean cloze = typ == QuestionType.MoodleCloze || typ == QuestionType.MoodleClozeCalc;
        sq.setName(cloze ? "Q1" : "Q");
        if (cloze) q.getQuestionText().setText("[Q1]");
        q.getSubQuestions().add(sq);
        if (typ == QuestionType.MoodleDescription) {
            sq.setGrade(0);
            q.setPunkte(0);
        }
        if (typ == QuestionType.MoodleTrueFalse) {
            antwort(sq, "true", 100, "");
            antwort(sq, "false", 0, "");
        } else if (mode == SQMODE.MULTICHOICE) {
            antwort(sq, "", 100, "");
            antwort(sq, "", 0, "");
        } else if (mode == SQMODE.ZUORDNUNG) {
            antwort(sq, "", 100, "");
            antwort(sq, "", 100, "");
        } else antwort(sq, "", 100, mode == SQMODE.CALCULATED ? toleranz : "");
        return q;
    }

    private static void antwort(SubQuestionDTO sq, String text, double fraction, String toleranz) {
        AnswerDTO a = new AnswerDTO(sq);
        a.setText(text);
        a.setFraction(fraction);
        a.setTolerance(toleranz == null ? "" : toleranz);
        sq.getAnswers().add(a);
    }

    /** What tests see of a question: everything but the ids, the comment (a mark), the position and the owner. */
    private static String inhalt(QuestionDTO q) {
        QuestionDTO c = EditStore.copy(q);
        c.setQuestionComment(null);
        c.setOrderColumn(0);
        c.setIdCategory(0);
        c.setIdUser(0);
        c.setHidden(false);
        c.getSubQuestions().forEach(sq -> {
            sq.setId(0);
            sq.getAnswers().forEach(a -> a.setId(0));
            sq.getKompetenzen().forEach(k -> k.setId(0));
        });
        c.getMoodleTexte().forEach(mt -> { mt.setId(0); mt.getFiles().forEach(f -> f.setId(0)); });
        c.getDatasetDefinitions().forEach(ds -> ds.setId(0));
        return at.letto.tools.JSON.objToJson(c);
    }

    /** The test questions (of all tests) that use the question. */
    private static List<TestFrageDto> testFragen(EditStore s, int idQuestion) {
        return s.getTests().stream().flatMap(TestData::fragen).filter(tf -> tf.getIdQuestion() == idQuestion).collect(Collectors.toList());
    }

    private static int testVon(EditStore s, TestFrageDto tf) {
        return s.getTests().stream().filter(x -> TestData.fragen(x).anyMatch(f -> f == tf)).findFirst().map(TestInhaltDto::getIdTest).orElse(0);
    }

    private static List<QuestionUsedInTestsDTO> usedInTests(EditStore s, int idQuestion) {
        List<QuestionUsedInTestsDTO> l = new Vector<>();
        for (TestInhaltDto test : s.getTests()) {
            if (TestData.fragen(test).noneMatch(tf -> tf.getIdQuestion() == idQuestion)) continue;
            s.getActivities().stream().filter(a -> Objects.equals(a.getIdTest(), test.getIdTest())).findFirst()
                    .ifPresent(a -> l.add(new QuestionUsedInTestsDTO(test.getIdTest(), a.getName(), testPfad(s, a))));
        }
        return l;
    }

    /** class/subject/folders of an activity, e.g. "1AHEL/AM/Tests" */
    private static String testPfad(EditStore s, EditStore.Activity a) {
        List<String> teile = new LinkedList<>();
        for (EditStore.Activity f = a; f.getIdParentFolder() > 0; ) {
            int idF = f.getIdParentFolder();
            f = s.getActivities().stream().filter(x -> x.getId() == idF).findFirst().orElse(null);
            if (f == null) break;
            teile.add(0, f.getName());
        }
        s.getLehrerKlassen().stream().filter(lk -> lk.getId() == a.getIdLk()).findFirst().ifPresent(lk -> {
            teile.add(0, lk.getAbkGegenstand());
            s.getKlassen().stream().filter(k -> k.getId() == lk.getIdKlasse()).findFirst().ifPresent(k -> teile.add(0, k.getName()));
        });
        return String.join("/", teile);
    }

    /** top-level/.../category */
    private static String pfad(EditStore s, int idCat) {
        LinkedList<String> teile = new LinkedList<>();
        for (EditStore.Kategorie k = s.kategorie(idCat).orElse(null); k != null; k = s.kategorie(k.getIdParent()).orElse(null)) teile.addFirst(k.getName());
        return String.join("/", teile);
    }

    private static QuestionListDTO listDto(EditStore s, QuestionDTO q) {
        QuestionListDTO l = new QuestionListDTO();
        l.setId(q.getId());
        l.setName(q.getName());
        l.setQuestionType(q.getQuestionType());
        l.setIdUser(q.getIdUser());
        l.setIdCategory(q.getIdCategory());
        l.setHidden(q.getHidden());
        l.setLicenceKey(q.getLicenceKey());
        l.setQuestionComment(EditStore.copy(q.getQuestionComment()));
        l.setKompetenzen(q.getSubQuestions().stream().flatMap(sq -> sq.getKompetenzen().stream())
                .map(k -> new QuestionKompetenzDTO(k.getId(), q.getId(), k.getIdKompetenz(), k.getKompetenz(), k.getLevel()))
                .collect(Collectors.toCollection(Vector::new)));
        l.setUsedInTests(usedInTests(s, q.getId()));
        return l;
    }

    private static String klein(String x) {
        return x == null ? "" : x.trim().toLowerCase();
    }

    /** terms separated by commas or blanks, in lower case */
    private static List<String> begriffe(String x) {
        return Arrays.stream(klein(x).split("[,\\s]+")).filter(b -> !b.isEmpty()).collect(Collectors.toList());
    }
}
