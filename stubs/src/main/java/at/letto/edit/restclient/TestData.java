package at.letto.edit.restclient;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.*;
import at.letto.edit.restclient.EditStore.Activity;
import at.letto.edit.restclient.EditStore.LehrerKlasse;
import at.letto.edit.restclient.EditStore.Versuch;
import at.letto.security.LettoToken;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN for the edit server's data of course trees, tests and attempts, which can't be had here:
 * look-ups, rights and the DTOs built from the rows of the EditStore, shared by the stand-in clients
 * (RestEditLehrerKlasse, TestsClient, TestStudentClient, BeurteilungClient).
 */
public final class TestData {

    private TestData() { }

    // ------------------------------------------------------------------ look-ups and rights

    public static boolean isLehrer(EditStore s, LettoToken t, int idLk) {
        return s.getLehrerKlassen().stream().anyMatch(lk -> lk.getId() == idLk
                && (lk.getIdLehrer() == t.getIdUser() || t.getRoles().contains("admin")));
    }

    /** The subject; only its teacher (or an admin) may change it. */
    public static LehrerKlasse lehrerKlasse(EditStore s, LettoToken t, int idLk) {
        LehrerKlasse lk = s.getLehrerKlassen().stream().filter(l -> l.getId() == idLk).findFirst()
                .orElseThrow(() -> new MsgException("Der Gegenstand wurde nicht gefunden!"));
        if (!isLehrer(s, t, idLk)) throw new MsgException("Keine Berechtigung für diesen Gegenstand!");
        return lk;
    }

    public static Activity activity(EditStore s, int id) {
        return s.getActivities().stream().filter(a -> a.getId() == id).findFirst()
                .orElseThrow(() -> new MsgException("Die Aktivität wurde nicht gefunden!"));
    }

    /** The activity, if the token's user is the teacher of its subject. */
    public static Activity lehrerActivity(EditStore s, LettoToken t, int id) {
        Activity a = activity(s, id);
        lehrerKlasse(s, t, a.getIdLk());
        return a;
    }

    public static TestInhaltDto test(EditStore s, int idTest) {
        return s.getTests().stream().filter(x -> x.getIdTest() == idTest).findFirst()
                .orElseThrow(() -> new MsgException("Der Test wurde nicht gefunden!"));
    }

    public static Activity activityOfTest(EditStore s, int idTest) {
        return s.getActivities().stream().filter(a -> Objects.equals(a.getIdTest(), idTest)).findFirst()
                .orElseThrow(() -> new MsgException("Der Test wurde nicht gefunden!"));
    }

    /** The stored test, if the token's user is the teacher of its subject. */
    public static TestInhaltDto lehrerTest(EditStore s, LettoToken t, int idTest) {
        lehrerKlasse(s, t, activityOfTest(s, idTest).getIdLk());
        return test(s, idTest);
    }

    /** A question; a LinkedQuestion gives the question it links to. */
    public static Optional<QuestionDTO> question(EditStore s, int id) {
        Optional<QuestionDTO> q = s.question(id);
        if (q.isPresent() && q.get().getQuestionType() == at.letto.tools.enums.QuestionType.LinkedQuestion)
            return s.question((int) q.get().getIdUser());
        return q;
    }

    public static List<Versuch> versuche(EditStore s, int idTest) {
        return s.getVersuche().stream().filter(v -> v.getIdTest() == idTest).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ course tree

    public static List<ActivityDto> activities(EditStore s, int idLk, int idParentFolder, boolean student) {
        return s.getActivities().stream()
                .filter(a -> a.getIdLk() == idLk && a.getIdParentFolder() == idParentFolder && (!student || a.isVisible()))
                .map(a -> activityDto(s, a, student)).collect(Collectors.toCollection(Vector::new));
    }

    /** The activity with its children (a student sees the visible ones only). */
    public static ActivityDto activityDto(EditStore s, Activity a, boolean student) {
        ActivityDto d = new ActivityDto();
        d.setId(a.getId());
        d.setName(a.getName());
        d.setTyp(a.getTyp());
        d.setVisible(a.isVisible());
        d.setIDLK(a.getIdLk());
        d.setIdParentFolder(a.getIdParentFolder());
        d.setIdTest(a.getIdTest());
        d.setIdLink(a.getIdLink());
        d.setIdQuestion(a.getIdQuestion());
        if (a.getIdTest() != null) d.setTest(new TestsBaseDto(a.getIdTest(), a.getName()));
        if (a.getIdLink() != null) d.setLink(link(s, a.getIdLink()).map(EditStore::copy).orElse(null));
        d.setActivities(activities(s, a.getIdLk(), a.getId(), student));
        return d;
    }

    public static Optional<InetlinksBaseDto> link(EditStore s, int id) {
        return s.getLinks().stream().filter(l -> l.getId() == id).findFirst();
    }

    /** The activity and all below it (children first). */
    public static List<Activity> mitKindern(EditStore s, Activity a) {
        List<Activity> l = new ArrayList<>();
        s.getActivities().stream().filter(c -> c.getIdLk() == a.getIdLk() && c.getIdParentFolder() == a.getId())
                .collect(Collectors.toList()).forEach(c -> l.addAll(mitKindern(s, c)));
        l.add(a);
        return l;
    }

    // ------------------------------------------------------------------ tests

    public static Stream<TestBereichDto> bereiche(TestInhaltDto t) {
        return t.getTestGruppen().stream().flatMap(g -> g.getBereiche().stream());
    }

    public static Stream<TestFrageDto> fragen(TestInhaltDto t) {
        return bereiche(t).flatMap(TestData::fragen);
    }

    public static Stream<TestFrageDto> fragen(TestBereichDto b) {
        return b.getGruppierungen().stream().flatMap(g -> g.getTestFragen().stream());
    }

    public static TestBereichDto bereich(TestInhaltDto t, int idBereich) {
        return bereiche(t).filter(b -> b.getId() == idBereich).findFirst()
                .orElseThrow(() -> new MsgException("Der Testbereich wurde nicht gefunden!"));
    }

    /** The area that holds the test question. */
    public static TestBereichDto bereichVonFrage(TestInhaltDto t, int idTestFrage) {
        return bereiche(t).filter(b -> fragen(b).anyMatch(tf -> tf.getId() == idTestFrage)).findFirst()
                .orElseThrow(() -> new MsgException("Die Testfrage wurde nicht gefunden!"));
    }

    public static TestFrageDto frage(TestInhaltDto t, int idTestFrage) {
        return fragen(t).filter(tf -> tf.getId() == idTestFrage).findFirst()
                .orElseThrow(() -> new MsgException("Die Testfrage wurde nicht gefunden!"));
    }

    /** The ungrouped questions of an area (the grouping with id 0), made if missing. */
    public static FragenGruppierung ohneGruppierung(TestBereichDto b) {
        return b.getGruppierungen().stream().filter(g -> g.getIdGruppierung() == 0).findFirst().orElseGet(() -> {
            FragenGruppierung g = new FragenGruppierung();
            b.getGruppierungen().add(0, g);
            return g;
        });
    }

    /**
     * Puts a stored test in order after a change: new groups, areas and questions get ids, every group has
     * an area, the questions of an area are numbered in their order (posInGruppe), grouped questions carry
     * their grouping's id, count and points, and groupings with fewer than two questions are dissolved.
     */
    public static void ordne(EditStore s, TestInhaltDto t) {
        if (t.getTestGruppen().isEmpty()) t.getTestGruppen().add(new TestGruppeDto(0, null, "Gruppe 1", new Vector<>()));
        for (TestGruppeDto g : t.getTestGruppen()) {
            if (g.getId() <= 0) g.setId(s.nextId());
            g.setIdTest(t.getIdTest());
            if (g.getBereiche().isEmpty()) g.getBereiche().add(new TestBereichDto(0, 0, "Bereich 1", 100, 50, new Vector<>()));
            for (TestBereichDto b : g.getBereiche()) {
                if (b.getId() <= 0) b.setId(s.nextId());
                b.setIdGruppe(g.getId());
                for (FragenGruppierung gr : new ArrayList<>(b.getGruppierungen())) {
                    if (gr.getIdGruppierung() > 0 && gr.getTestFragen().size() < 2) {
                        b.getGruppierungen().remove(gr);
                        ohneGruppierung(b).getTestFragen().addAll(gr.getTestFragen());
                    }
                }
                List<TestFrageDto> alle = fragen(b).sorted(Comparator.comparing(TestFrageDto::getPosInGruppe)).collect(Collectors.toList());
                for (int i = 0; i < alle.size(); i++) alle.get(i).setPosInGruppe(i);
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    if (gr.getIdGruppierung() > 0) gr.setAnz(Math.max(1, Math.min(gr.getAnz(), gr.getTestFragen().size() - 1)));
                    for (TestFrageDto tf : gr.getTestFragen()) {
                        if (tf.getId() <= 0) tf.setId(s.nextId());
                        tf.setGruppierung(gr.getIdGruppierung());
                        tf.setAnzahlInGruppe(gr.getIdGruppierung() > 0 ? gr.getAnz() : 0);
                        if (gr.getIdGruppierung() > 0) tf.setPoints(gr.getPoints());
                    }
                }
            }
        }
    }

    /** The test as the programs get it: ids of test and activity, name and visibility from the activity, names of the questions. */
    public static TestInhaltDto testInhalt(EditStore s, TestInhaltDto stored) {
        TestInhaltDto t = EditStore.copy(stored);
        Activity a = activityOfTest(s, t.getIdTest());
        t.setId(t.getIdTest());
        TestEigenschaftsDto e = t.getTestEigenschaften();
        e.setId(t.getIdTest());
        e.setIdAcitiviy(a.getId());
        e.setIdLk(a.getIdLk());
        e.setName(a.getName());
        e.setVisible(a.isVisible());
        fragen(t).forEach(tf -> s.question(tf.getIdQuestion()).ifPresent(q -> {
            tf.setName(q.getName());
            tf.setIdCategory(q.getIdCategory());
        }));
        return t;
    }

    /** A copy of a stored test as a new test (new ids for test, groups, areas, groupings and questions). */
    public static TestInhaltDto kopie(EditStore s, TestInhaltDto t) {
        TestInhaltDto k = EditStore.copy(t);
        k.setIdTest(s.nextId());
        k.setId(k.getIdTest());
        Map<Integer, Integer> grIds = new HashMap<>();
        for (TestGruppeDto g : k.getTestGruppen()) {
            g.setId(0);
            for (TestBereichDto b : g.getBereiche()) {
                b.setId(0);
                for (FragenGruppierung gr : b.getGruppierungen()) {
                    if (gr.getIdGruppierung() > 0) gr.setIdGruppierung(grIds.computeIfAbsent(gr.getIdGruppierung(), x -> s.nextId()));
                    gr.getTestFragen().forEach(tf -> tf.setId(0));
                }
            }
        }
        ordne(s, k);
        return k;
    }
}
