/*
 * Serves the calls on tests and their questions by reading and changing the shared in-memory
 * EditStore through callSync and TestData, not by sending requests to the edit server. Results and
 * changes therefore reflect only what has been put into that store. Before doing anything else,
 * every public call looks up the test, subject or activity through one of TestData's lehrer
 * lookups with the token's user.
 */
package at.letto.edit.restclient;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.gruppierung.GruppierungsDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.*;
import at.letto.edit.restclient.EditStore.Activity;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on tests and their questions, which can't be had here; works on the
 * shared EditStore. Only the teacher of a test's subject may use them.
 */
public class TestsClient extends EditClient {

    /** The test with its groups, areas and questions. */
    public DtoAndMsg<TestInhaltDto> loadTestInhalt(int idTest, String token) {
        return callSync(token, t -> TestData.testInhalt(store(), TestData.lehrerTest(store(), t, idTest)));
    }

    /**
     * What the dialog for a test needs: the test (idTest > 0) or a new one with one group, the kinds of tests
     * (modes) and their schema, how many tests of each kind the subject has, the tests in the folder, the
     * groupings of the test and the area presets (setting "testBereiche").
     */
    public DtoAndMsg<InitTestInfoDto> loadInitTestInfo(int idTest, int idParentFolder, int idLk, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestData.lehrerKlasse(s, t, idLk);
            InitTestInfoDto info = new InitTestInfoDto();
            if (idTest > 0) info.setTest(TestData.testInhalt(s, TestData.lehrerTest(s, t, idTest)));
            else {
                TestEigenschaftsDto e = new TestEigenschaftsDto();
                e.setIdLk(idLk);
                e.setMode(s.getBeurteilungsarten().isEmpty() ? null : s.getBeurteilungsarten().get(0).getName());
                e.setGewichtung(1);
                e.setFeedback(FeedbackMode.NoFeedback);
                e.setTestResults(ShowTestResults.PUNKTE);
                e.setTestDatum(new Date());
                TestInhaltDto test = new TestInhaltDto();
                test.setTestEigenschaften(e);
                test.getTestGruppen().add(new TestGruppeDto(0, null, "Gruppe 1",
                        new Vector<>(List.of(new TestBereichDto(0, 0, "Bereich 1", 100, 50, new Vector<>())))));
                info.setTest(test);
            }
            info.setOnlineTests(s.getBeurteilungsarten().stream().map(EditStore::copy).collect(Collectors.toCollection(Vector::new)));
            BeurteilungsconfigDTO schema = new BeurteilungsconfigDTO();
            s.getBeurteilungsarten().forEach(b -> schema.getBeurteilungsartHash().put(b.getName(), new BeurteilungsartDTO(b.getId(), b.getName())));
            info.setSchema(schema);
            info.setDefaultSchema(EditStore.copy(schema));
            List<TestEigenschaftsDto> tests = s.getActivities().stream().filter(a -> a.getIdLk() == idLk && a.getIdTest() != null)
                    .map(a -> TestData.testInhalt(s, TestData.test(s, a.getIdTest())).getTestEigenschaften()).collect(Collectors.toList());
            tests.stream().filter(e -> e.getMode() != null).collect(Collectors.groupingBy(TestEigenschaftsDto::getMode, Collectors.counting()))
                    .forEach((mode, anz) -> info.getTestTypes().add(new PairIntString(anz.intValue(), mode)));
            s.getActivities().stream().filter(a -> a.getIdLk() == idLk && a.getIdParentFolder() == Math.max(0, idParentFolder) && a.getIdTest() != null)
                    .forEach(a -> info.getTestsInFolder().add(new TestsBaseDto(a.getIdTest(), a.getName())));
            if (idTest > 0) TestData.bereiche(TestData.test(s, idTest)).flatMap(b -> b.getGruppierungen().stream())
                    .filter(g -> g.getIdGruppierung() > 0).forEach(g -> {
                        GruppierungsDto gd = new GruppierungsDto();
                        gd.setId(g.getIdGruppierung());
                        gd.setAnzahl(g.getAnz());
                        info.getGruppierungen().add(gd);
                    });
            Map<String, String> user = s.getUserSettings().getOrDefault(t.getIdUser(), Map.of());
            info.setTestbereiche(user.getOrDefault("testBereiche", s.getGlobal().getOrDefault("testBereiche", "")));
            return info;
        });
    }

    /** Shows or hides an activity (a test, folder, link ...) for the students. */
    public DtoAndMsg<Boolean> changeActivityVisibility(Integer idAct, boolean visible, String token) {
        return callSync(token, t -> {
            Activity a = TestData.lehrerActivity(store(), t, idAct);
            a.setVisible(visible);
            if (a.getIdTest() != null) TestData.test(store(), a.getIdTest()).getTestEigenschaften().setVisible(visible);
            return visible;
        });
    }

    /** Moves the question at position from of the area to position to. */
    public DtoAndMsg<Boolean> moveTestfrage(int from, int to, int idBereich, int idTest, String token) {
        return callSync(token, t -> {
            TestInhaltDto test = TestData.lehrerTest(store(), t, idTest);
            List<TestFrageDto> l = TestData.fragen(TestData.bereich(test, idBereich))
                    .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe)).collect(Collectors.toList());
            if (from < 0 || from >= l.size() || to < 0 || to >= l.size()) throw new MsgException("Die Position ist nicht im Bereich!");
            l.add(to, l.remove(from));
            for (int i = 0; i < l.size(); i++) l.get(i).setPosInGruppe(i);
            return true;
        });
    }

    public DtoAndMsg<Boolean> delTestFrage(int idTest, int idTestfrage, String token) {
        return callSync(token, t -> {
            TestInhaltDto test = TestData.lehrerTest(store(), t, idTest);
            TestBereichDto b = TestData.bereichVonFrage(test, idTestfrage);
            b.getGruppierungen().forEach(g -> g.getTestFragen().removeIf(tf -> tf.getId() == idTestfrage));
            TestData.ordne(store(), test);
            return true;
        });
    }

    /** Gives each test question its own copy of its question, outside the question collection (category 0). */
    public DtoAndMsg<Boolean> isolateTestFrage(int idTest, List<TestFrageDto> fragen, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestInhaltDto test = TestData.lehrerTest(s, t, idTest);
            for (TestFrageDto f : fragen) {
                TestFrageDto tf = TestData.frage(test, f.getId());
                QuestionDTO q = TestData.question(s, tf.getIdQuestion())
                        .orElseThrow(() -> new MsgException("Die Frage wurde nicht gefunden!"));
                if (q.getIdCategory() == 0) continue;
                QuestionDTO k = EditStore.copy(q);
                k.setId(s.nextId());
                k.setIdCategory(0);
                s.getQuestions().add(k);
                tf.setIdQuestion(k.getId());
            }
            return true;
        });
    }

    /** Sets the points of a test question; in a grouping all its questions get them. */
    public DtoAndMsg<Boolean> updateTestFragePoints(int idTestfrage, int idTest, double points, String token) {
        return callSync(token, t -> {
            if (points < 0) throw new MsgException("Die Punkte dürfen nicht negativ sein!");
            TestInhaltDto test = TestData.lehrerTest(store(), t, idTest);
            TestBereichDto b = TestData.bereichVonFrage(test, idTestfrage);
            for (FragenGruppierung g : b.getGruppierungen()) {
                if (g.getTestFragen().stream().noneMatch(tf -> tf.getId() == idTestfrage)) continue;
                if (g.getIdGruppierung() > 0) g.setPoints(points);
                else TestData.frage(test, idTestfrage).setPoints(points);
            }
            TestData.ordne(store(), test);
            return true;
        });
    }

    /** How many questions are drawn from the grouping (at least 1, fewer than it holds). */
    public DtoAndMsg<Boolean> changeGroupingAnzahl(int idTest, int idGruppierung, int anzahl, String token) {
        return callSync(token, t -> {
            FragenGruppierung g = gruppierung(TestData.lehrerTest(store(), t, idTest), idGruppierung);
            if (anzahl < 1 || anzahl >= g.getTestFragen().size())
                throw new MsgException("Die Anzahl muss zwischen 1 und " + (g.getTestFragen().size() - 1) + " liegen!");
            g.setAnz(anzahl);
            TestData.ordne(store(), TestData.test(store(), idTest));
            return true;
        });
    }

    /** Groups ungrouped questions of one area: anzahl of them are drawn at random; all get the points of the first. */
    public DtoAndMsg<TestInhaltDto> groupingTestFragen(int idTest, List<Integer> idTestfragen, int anzahl, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestInhaltDto test = TestData.lehrerTest(s, t, idTest);
            if (idTestfragen.isEmpty()) throw new MsgException("Es sind keine Fragen gewählt!");
            TestBereichDto b = TestData.bereichVonFrage(test, idTestfragen.get(0));
            FragenGruppierung ohne = TestData.ohneGruppierung(b);
            List<TestFrageDto> l = new Vector<>();
            for (int id : idTestfragen) {
                TestFrageDto tf = ohne.getTestFragen().stream().filter(x -> x.getId() == id).findFirst()
                        .orElseThrow(() -> new MsgException("Es dürfen nur ungruppierte Fragen eines Bereichs gruppiert werden!"));
                l.add(tf);
            }
            if (anzahl < 1 || anzahl >= l.size()) throw new MsgException("Die Anzahl muss kleiner sein als die Anzahl der Fragen!");
            ohne.getTestFragen().removeAll(l);
            b.getGruppierungen().add(new FragenGruppierung(s.nextId(), anzahl, l.get(0).getPoints(), l));
            TestData.ordne(s, test);
            return TestData.testInhalt(s, test);
        });
    }

    /** Dissolves a grouping: its questions become ungrouped questions of the area. */
    public DtoAndMsg<TestInhaltDto> removeGruppierung(int idTest, int idGruppierung, String token) {
        return callSync(token, t -> {
            TestInhaltDto test = TestData.lehrerTest(store(), t, idTest);
            FragenGruppierung g = gruppierung(test, idGruppierung);
            TestBereichDto b = TestData.bereiche(test).filter(x -> x.getGruppierungen().contains(g)).findFirst().get();
            b.getGruppierungen().remove(g);
            TestData.ohneGruppierung(b).getTestFragen().addAll(g.getTestFragen());
            TestData.ordne(store(), test);
            return TestData.testInhalt(store(), test);
        });
    }

    /** Adds the questions at the end of the area (with the question's points); the answer is the message for the user. */
    public DtoAndMsg<String> insertTestQuestion(InsertTestFrageDto dto, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestInhaltDto test = TestData.lehrerTest(s, t, dto.getIdTest());
            TestBereichDto b = TestData.bereich(test, dto.getIdBereich());
            int pos = (int) TestData.fragen(b).count();
            for (int id : dto.getIdQuestions()) {
                QuestionDTO q = s.question(id).orElseThrow(() -> new MsgException("Die Frage " + id + " wurde nicht gefunden!"));
                TestFrageDto tf = new TestFrageDto();
                tf.setIdQuestion(id);
                tf.setPoints(q.getPunkte());
                tf.setPosInGruppe(pos++);
                TestData.ohneGruppierung(b).getTestFragen().add(tf);
            }
            TestData.ordne(s, test);
            int n = dto.getIdQuestions().size();
            return n == 1 ? "1 Frage wurde in den Test eingefügt." : n + " Fragen wurden in den Test eingefügt.";
        });
    }

    private FragenGruppierung gruppierung(TestInhaltDto test, int idGruppierung) {
        return TestData.bereiche(test).flatMap(b -> b.getGruppierungen().stream())
                .filter(g -> idGruppierung > 0 && g.getIdGruppierung() == idGruppierung).findFirst()
                .orElseThrow(() -> new MsgException("Die Gruppierung wurde nicht gefunden!"));
    }
}
