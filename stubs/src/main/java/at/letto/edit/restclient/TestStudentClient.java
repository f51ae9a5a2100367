package at.letto.edit.restclient;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.tests.*;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.restclient.EditStore.Activity;
import at.letto.edit.restclient.EditStore.Versuch;
import at.letto.edit.restclient.EditStore.VersuchFrage;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on students' test attempts and the dashboard, which can't be had
 * here; works on the shared EditStore. An attempt belongs to its student (its teacher may see it too).
 * Rules: a test starts only when it is visible, its date has come, the password is right and (for a test
 * that must not be left) no attempt was ended by leaving the window. A time-limited attempt (begrenzung,
 * dauer minutes) is ended and scored once its time is over: opening or answering it is then refused with
 * err_test_time_error. Answers are scored when saved (see Bewertung); the student sees points and
 * bewertung while the attempt runs only with feedback after each question or on-ramp, and after the end
 * unless the test shows no results (then the attempt comes without its questions).
 */
public class TestStudentClient extends EditClient {

    private static final Random random = new Random();

    /** The test (for the start page) and this user's attempts. */
    public DtoAndMsg<TestVersucheAndTest> loadTestVersucheByTestAndUser(int idTest, int idUser, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestInhaltDto test = darfStarten(s, t, idTest);
            checkUser(s, t, idUser, test);
            List<TestVersuchDto> l = s.getVersuche().stream().filter(v -> v.getIdTest() == idTest && v.getIdUser() == idUser)
                    .map(v -> { pruefeZeit(s, v); return kopf(v); }).collect(Collectors.toCollection(Vector::new));
            return new TestVersucheAndTest(eigenschaften(s, t, test), l);
        });
    }

    /** Starts an attempt in group idGruppe (-1 = a random group) with the questions drawn, ordered and mixed. */
    public DtoAndMsg<TestVersuchDto> createTestVersuch(int idTest, int idUser, int idGruppe, String password, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestInhaltDto test = darfStarten(s, t, idTest);
            if (idUser != t.getIdUser()) throw new MsgException("Ein Testversuch kann nur für sich selbst gestartet werden!");
            TestEigenschaftsDto e = test.getTestEigenschaften();
            if (e.getTestDatum() != null && e.getTestDatum().after(new Date())) throw new MsgException("err_test_time_error");
            if (!Cmd.isEmpty(e.getPassword()) && !e.getPassword().equals(password == null ? "" : password.trim()))
                throw new MsgException("Das Passwort ist nicht richtig!");
            if (e.isDontLeave() && s.getVersuche().stream().anyMatch(v -> v.getIdTest() == idTest && v.getIdUser() == idUser && v.isFocusLost()))
                throw new MsgException("Der Test wurde wegen Verlassens des Fensters beendet und kann nicht neu gestartet werden!");
            TestGruppeDto g = idGruppe > 0
                    ? test.getTestGruppen().stream().filter(x -> x.getId() == idGruppe).findFirst()
                        .orElseThrow(() -> new MsgException("Die Testgruppe gibt es nicht!"))
                    : test.getTestGruppen().get(random.nextInt(test.getTestGruppen().size()));
            Versuch v = new Versuch();
            v.setId(s.nextId());
            v.setIdTest(idTest);
            v.setIdUser(idUser);
            v.setIdGruppe(g.getId());
            v.setStartDatum(new Date());
            if (e.isFixReihenfolge()) v.setIndexStartQuestion("0");
            for (TestBereichDto b : g.getBereiche()) {
                List<TestFrageDto> fragen = new ArrayList<>();
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    List<TestFrageDto> l = new ArrayList<>(gr.getTestFragen());
                    if (gr.getIdGruppierung() > 0) {
                        Collections.shuffle(l, random);
                        l = l.subList(0, Math.min(gr.getAnz(), l.size()));
                    }
                    fragen.addAll(l);
                }
                fragen.sort(Comparator.comparing(TestFrageDto::getPosInGruppe));
                if (e.isFragenMischen()) Collections.shuffle(fragen, random);
                for (TestFrageDto tf : fragen) {
                    QuestionDTO q = TestData.question(s, tf.getIdQuestion()).orElse(null);
                    if (q == null) continue;
                    VersuchFrage f = new VersuchFrage();
                    f.setId(s.nextId());
                    f.setIdBereich(b.getId());
                    f.setIdTestFrage(tf.getId());
                    f.setIdQuestion(q.getId());
                    f.setPoints(tf.getPoints());
                    f.setDatensatz(random.nextInt(Bewertung.anzahlDatensaetze(q)));
                    if (e.isAntwortMischen()) for (SubQuestionDTO sq : q.getSubQuestions()) {
                        if (!Bewertung.isChoice(sq)) continue;
                        List<Integer> o = new ArrayList<>();
                        for (int i = 0; i < sq.getAnswers().size(); i++) o.add(i);
                        Collections.shuffle(o, random);
                        f.getReihenfolge().put(sq.getName(), o);
                    }
                    v.getFragen().add(f);
                }
            }
            v.setPunkteSoll(v.getFragen().stream().mapToDouble(VersuchFrage::getPoints).sum());
            s.getVersuche().add(v);
            return versuchDto(s, t, v);
        });
    }

    /** The attempt with its questions; err_test_versuch_not_existing (details: the id), err_test_time_error if its time is over. */
    public DtoAndMsg<TestVersuchDto> openTestVersuchByID(int idVersuch, int idTest, String token) {
        DtoAndMsg<TestVersuchDto> r = callSync(token, t -> {
            Versuch v = versuch(store(), t, idVersuch);
            if (v.getIdTest() != idTest) throw new MsgException("err_test_versuch_not_existing");
            if (pruefeZeit(store(), v)) throw new MsgException("err_test_time_error");
            return versuchDto(store(), t, v);
        });
        if ("err_test_versuch_not_existing".equals(r.getMsg().getMeldung())) r.getMsg().getDetails().add("" + idVersuch);
        return r;
    }

    /** Stores the end (finished, focusLost) and the protocol of the attempt; an ended attempt is scored and stays ended. */
    public DtoAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto dto, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            Versuch v = versuch(s, t, dto.getId());
            pruefeZeit(s, v);
            v.setFocusLostProtokoll(dto.getFocusLostProtokoll() == null ? "" : dto.getFocusLostProtokoll());
            if (dto.isFocusLost()) v.setFocusLost(true);
            if (dto.isFinished() && !v.isFinished()) beenden(s, v);
            return versuchDto(s, t, v);
        });
    }

    /** Saves (and scores) an answer; the points and bewertung come back if the test gives feedback at once. */
    public DtoAndMsg<TestAntwortDto> saveAnswer(TestAntwortDto antwort, String token) {
        return callSync(token, t -> {
            VersuchFrage f = speichern(store(), t, antwort);
            TestEigenschaftsDto e = TestData.test(store(), versuchVon(store(), f).getIdTest()).getTestEigenschaften();
            return e.getFeedback() == FeedbackMode.FeedbackAfterQuestion || e.isOnRamp() ? EditStore.copy(f.getAntwort()) : ohneBewertung(f.getAntwort());
        });
    }

    /** Saves and scores an answer and gives the points and bewertung back (on-ramp). */
    public DtoAndMsg<TestAntwortDto> scoreAnswer(TestAntwortDto antwort, String token) {
        return callSync(token, t -> EditStore.copy(speichern(store(), t, antwort).getAntwort()));
    }

    /** Stores the progress (0..1) of a running attempt for the dashboard. */
    public DtoAndMsg<Boolean> storeProzentTestVersuch(int idVersuch, double proz, double ist, double soll, String token) {
        return callSync(token, t -> {
            Versuch v = versuch(store(), t, idVersuch);
            if (v.isFinished()) return false;
            v.setProz(Math.max(0, Math.min(1, proz)));
            return true;
        });
    }

    /**
     * Scores all answers of the attempt again and ends it if beenden is set. The meaning of the other
     * flags is not known from the callers (always false, true, false); the stand-in always stores the result.
     */
    public DtoAndMsg<TestVersuchDto> rescoreTestVersuch(int idVersuch, int idTest, boolean beenden, boolean flag2,
                                                         boolean flag3, boolean flag4, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            Versuch v = versuch(s, t, idVersuch);
            if (v.getIdTest() != idTest) throw new MsgException("err_test_versuch_not_existing");
            if (beenden) beenden(s, v);
            else bewerten(s, v);
            return versuchDto(s, t, v);
        });
    }

    /** The visible tests of the user's subjects in the school year: with a running attempt (open, proz 0..100) and not started yet. */
    public DtoAndMsg<DashboardAllDto> dashBoard(Integer idUser, int idSchuljahr, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            if (!Objects.equals(idUser, t.getIdUser())) throw new MsgException("Keine Berechtigung!");
            DashboardAllDto d = new DashboardAllDto();
            s.getKlassen().stream().filter(k -> k.getIdSchuljahr() == idSchuljahr && k.getSchueler().contains(idUser))
                    .flatMap(k -> s.getLehrerKlassen().stream().filter(lk -> lk.getIdKlasse() == k.getId()))
                    .forEach(lk -> s.getActivities().stream().filter(a -> a.getIdLk() == lk.getId() && a.getIdTest() != null && sichtbar(s, a))
                            .forEach(a -> {
                                List<Versuch> l = s.getVersuche().stream().filter(v -> v.getIdTest() == a.getIdTest() && v.getIdUser() == idUser)
                                        .collect(Collectors.toList());
                                l.forEach(v -> pruefeZeit(s, v));
                                Optional<Versuch> offen = l.stream().filter(v -> !v.isFinished()).findFirst();
                                if (offen.isPresent()) d.getOpen().add(new DashboardDto(a.getId(), a.getName(), lk.getGegenstand(), offen.get().getProz() * 100));
                                else if (l.isEmpty()) d.getNotStarted().add(new DashboardDto(a.getId(), a.getName(), lk.getGegenstand(), 0));
                            }));
            return d;
        });
    }

    // ------------------------------------------------------------------ helpers

    /** The test, if the user may see it: a student of its class while it is visible (in a visible folder), or its teacher. */
    private TestInhaltDto darfStarten(EditStore s, LettoToken t, int idTest) {
        Activity a = TestData.activityOfTest(s, idTest);
        if (TestData.isLehrer(s, t, a.getIdLk())) return TestData.test(s, idTest);
        boolean schueler = s.getLehrerKlassen().stream().filter(lk -> lk.getId() == a.getIdLk())
                .flatMap(lk -> s.getKlassen().stream().filter(k -> k.getId() == lk.getIdKlasse()))
                .anyMatch(k -> k.getSchueler().contains(t.getIdUser()));
        if (!schueler || !sichtbar(s, a)) throw new MsgException("Der Test ist nicht freigegeben!");
        return TestData.test(s, idTest);
    }

    /** Visible, and so are all folders above it. */
    private boolean sichtbar(EditStore s, Activity a) {
        for (Activity x = a; ; x = TestData.activity(s, x.getIdParentFolder())) {
            if (!x.isVisible()) return false;
            if (x.getIdParentFolder() <= 0) return true;
        }
    }

    private void checkUser(EditStore s, LettoToken t, int idUser, TestInhaltDto test) {
        if (idUser != t.getIdUser() && !TestData.isLehrer(s, t, TestData.activityOfTest(s, test.getIdTest()).getIdLk()))
            throw new MsgException("Keine Berechtigung!");
    }

    /** The test's settings for the start page: no password for students, the groups to choose if there are several. */
    private TestEigenschaftsDto eigenschaften(EditStore s, LettoToken t, TestInhaltDto test) {
        TestInhaltDto d = TestData.testInhalt(s, test);
        TestEigenschaftsDto e = d.getTestEigenschaften();
        if (!TestData.isLehrer(s, t, e.getIdLk())) e.setPassword(null);
        if (d.getTestGruppen().size() > 1)
            d.getTestGruppen().forEach(g -> e.getGruppen().add(new TestGruppeDto(g.getId(), g.getIdTest(), g.getGruppenName(), new Vector<>())));
        return e;
    }

    /** The attempt of the user (or of a student of the user's subject). */
    private Versuch versuch(EditStore s, LettoToken t, int idVersuch) {
        return s.getVersuche().stream().filter(v -> v.getId() == idVersuch)
                .filter(v -> v.getIdUser() == t.getIdUser() || TestData.isLehrer(s, t, TestData.activityOfTest(s, v.getIdTest()).getIdLk()))
                .findFirst().orElseThrow(() -> new MsgException("err_test_versuch_not_existing"));
    }

    private Versuch versuchVon(EditStore s, VersuchFrage f) {
        return s.getVersuche().stream().filter(v -> v.getFragen().contains(f)).findFirst().get();
    }

    /** Ends the attempt if its time is over; true if it was ended now. */
    private boolean pruefeZeit(EditStore s, Versuch v) {
        TestEigenschaftsDto e = TestData.test(s, v.getIdTest()).getTestEigenschaften();
        if (v.isFinished() || !e.isBegrenzung() || v.getStartDatum() == null) return false;
        if (System.currentTimeMillis() <= v.getStartDatum().getTime() + e.getDauer() * 60_000L) return false;
        beenden(s, v);
        return true;
    }

    /** Stores and scores the answer to a question of the user's running attempt. */
    private VersuchFrage speichern(EditStore s, LettoToken t, TestAntwortDto antwort) {
        if (antwort == null) throw new MsgException("err_test_detail_not_found");
        Versuch v = s.getVersuche().stream().filter(x -> x.getIdUser() == t.getIdUser())
                .filter(x -> x.getFragen().stream().anyMatch(f -> f.getId() == antwort.getIdDetail())).findFirst()
                .orElseThrow(() -> new MsgException("err_test_detail_not_found"));
        if (pruefeZeit(s, v)) throw new MsgException("err_test_time_error");
        if (v.isFinished()) throw new MsgException("Der Testversuch ist schon beendet!");
        VersuchFrage f = v.getFragen().stream().filter(x -> x.getId() == antwort.getIdDetail()).findFirst().get();
        TestAntwortDto a = EditStore.copy(antwort);
        a.setPoints(0);
        a.setBewertung(Score.NotScored);
        f.setAntwortJson(JSON.objToJson(a));
        f.setAntwort(score(s, f, a));
        return f;
    }

    private TestAntwortDto score(EditStore s, VersuchFrage f, TestAntwortDto a) {
        return TestData.question(s, f.getIdQuestion())
                .map(q -> Bewertung.score(q, f.getDatensatz(), f.getReihenfolge(), f.getPoints(), a))
                .orElseGet(() -> { TestAntwortDto x = EditStore.copy(a == null ? new TestAntwortDto() : a); x.setPoints(0); x.setBewertung(Score.NotScored); return x; });
    }

    /** Scores every question of the attempt (no answer = no points). */
    private void bewerten(EditStore s, Versuch v) {
        for (VersuchFrage f : v.getFragen()) {
            TestAntwortDto a = f.getAntwort() == null ? new TestAntwortDto() : f.getAntwort();
            a.setIdDetail(f.getId());
            f.setAntwort(score(s, f, a));
        }
        v.setPunkteIst(v.getFragen().stream().mapToDouble(f -> f.getAntwort().getPoints()).sum());
        v.setPunkteSoll(v.getFragen().stream().mapToDouble(VersuchFrage::getPoints).sum());
        v.setProz(v.getPunkteSoll() > 0 ? v.getPunkteIst() / v.getPunkteSoll() : 0);
    }

    private void beenden(EditStore s, Versuch v) {
        bewerten(s, v);
        v.setFinished(true);
    }

    private static TestAntwortDto ohneBewertung(TestAntwortDto a) {
        if (a == null) return null;
        TestAntwortDto c = EditStore.copy(a);
        c.setPoints(0);
        c.setBewertung(Score.NotScored);
        return c;
    }

    /** The attempt without its questions (list of attempts). */
    private TestVersuchDto kopf(Versuch v) {
        TestVersuchDto d = new TestVersuchDto();
        d.setId(v.getId());
        d.setIdTest(v.getIdTest());
        d.setIdUser(v.getIdUser());
        d.setFinished(v.isFinished());
        d.setFocusLost(v.isFocusLost());
        d.setFocusLostProtokoll(v.getFocusLostProtokoll());
        d.setIndexStartQuestion(v.getIndexStartQuestion());
        d.setStartDatum(v.getStartDatum());
        return d;
    }

    /** The attempt with its areas and questions as the student (or the teacher) may see it. */
    private TestVersuchDto versuchDto(EditStore s, LettoToken t, Versuch v) {
        TestVersuchDto d = kopf(v);
        TestInhaltDto test = TestData.test(s, v.getIdTest());
        TestEigenschaftsDto e = test.getTestEigenschaften();
        boolean lehrer = TestData.isLehrer(s, t, TestData.activityOfTest(s, v.getIdTest()).getIdLk());
        if (!lehrer && v.isFinished() && e.getTestResults() == ShowTestResults.KEINE_ERGEBNISSE) return d;
        boolean bewertung = lehrer || (v.isFinished() ? true : e.getFeedback() == FeedbackMode.FeedbackAfterQuestion || e.isOnRamp());
        Map<Integer, TestBereichDetailsDto> bereiche = new LinkedHashMap<>();
        List<TestDetailDto> alle = new ArrayList<>();
        for (VersuchFrage f : v.getFragen()) {
            TestBereichDetailsDto b = bereiche.computeIfAbsent(f.getIdBereich(), id -> new TestBereichDetailsDto(id,
                    TestData.bereiche(test).filter(x -> x.getId() == id).map(TestBereichDto::getName).findFirst().orElse(""), new Vector<>()));
            String frage = TestData.question(s, f.getIdQuestion()).map(q -> Bewertung.frage(q, f.getDatensatz(), f.getReihenfolge())).orElse("");
            TestDetailDto td = new TestDetailDto(f.getId(), f.getIdTestFrage(), frage, f.getAntwortJson(),
                    bewertung ? EditStore.copy(f.getAntwort()) : ohneBewertung(f.getAntwort()), f.getPoints(), 0);
            b.getTestDetails().add(td);
            alle.add(td);
        }
        for (int i = 0; i + 1 < alle.size(); i++) alle.get(i).setNextDetailId(alle.get(i + 1).getId());
        d.getBereiche().addAll(bereiche.values());
        return d;
    }
}
