/*
 * Serves the calls on school years, classes, users and course-tree activities from the shared
 * in-memory EditStore, not from the edit server. Reads build DTOs from the store's lists. Writes
 * such as saveChangeTest, deleteActivity, cutCopyActivity and insHtmlQuestion add, change or
 * remove Activity, link and test entries in that store directly, taking new ids from nextId. The
 * order of activities within a folder is simply their order in the store's activity list, which
 * cutCopyActivity rearranges. loadSchulen is the only call that takes no token and does not go
 * through callSync.
 */
package at.letto.edit.restclient.edit.category;

import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.restclient.EditClient;
import at.letto.edit.restclient.EditStore;
import at.letto.edit.restclient.EditStore.Activity;
import at.letto.edit.restclient.EditStore.Klasse;
import at.letto.edit.restclient.EditStore.LehrerKlasse;
import at.letto.edit.restclient.EditStore.User;
import at.letto.edit.restclient.TestData;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on schools, school years, classes, subjects and the activities of
 * the course tree (folders, links, tests, questions shown as HTML), which can't be had here; works on the
 * shared EditStore.
 */
public class RestEditLehrerKlasse extends EditClient {

    /** The schools of this server, for the login page; needs no token. */
    public DtoAndMsg<List<SchoolLoginDto>> loadSchulen() {
        return DtoAndMsg.ok(store().getSchulen().stream().map(EditStore::copy).collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ school years, classes, users

    /** The school years with the classes and subjects the token's user teaches, down to all activities. */
    public DtoAndMsg<List<SchuljahrDto>> loadLehrerSchuljahre(String token) {
        return callSync(token, t -> schuljahre(t, lk -> TestData.isLehrer(store(), t, lk.getId()), k -> true, false));
    }

    /** The school years with the classes of the token's user (a student) and their subjects with the visible activities. */
    public DtoAndMsg<List<SchuljahrDto>> loadStudentSchuljahre(String token) {
        return callSync(token, t -> schuljahre(t, lk -> true, k -> k.getSchueler().contains(t.getIdUser()), true));
    }

    private List<SchuljahrDto> schuljahre(LettoToken t, Predicate<LehrerKlasse> lkFilter, Predicate<Klasse> kFilter, boolean student) {
        EditStore s = store();
        List<SchuljahrDto> erg = new Vector<>();
        s.getSchuljahre().stream().filter(sj -> Objects.equals(sj.getIdSchule(), t.getIdSchule()))
                .sorted(Comparator.comparing(EditStore.Schuljahr::getVon)).forEach(sj -> {
            SchuljahrDto d = new SchuljahrDto();
            d.setId(sj.getId());
            d.setName(sj.getName());
            d.setVon(sj.getVon());
            d.setBis(sj.getBis());
            d.setImmerGueltig(false);
            for (Klasse k : s.getKlassen()) {
                if (k.getIdSchuljahr() != sj.getId() || !kFilter.test(k)) continue;
                KlasseDto kd = new KlasseDto(k.getId(), k.getName(), k.getSemester(), new Vector<>());
                s.getLehrerKlassen().stream().filter(lk -> lk.getIdKlasse() == k.getId() && lkFilter.test(lk))
                        .forEach(lk -> kd.getLehrerKlassen().add(new LehrerKlasseDto(lk.getId(), k.getId(),
                                s.user(lk.getIdLehrer()).map(u -> u.getVorname() + " " + u.getNachname()).orElse(""),
                                lk.getGegenstand(), lk.getAbkGegenstand(), TestData.activities(s, lk.getId(), 0, student))));
                if (!kd.getLehrerKlassen().isEmpty()) d.getKlassen().add(kd);
            }
            if (!d.getKlassen().isEmpty()) erg.add(d);
        });
        return erg;
    }

    /** The students of a class, by name. */
    public DtoAndMsg<List<UserDto>> loadStudentsInKlasse(int idKlasse, String token) {
        return callSync(token, t -> {
            Klasse k = store().getKlassen().stream().filter(x -> x.getId() == idKlasse).findFirst()
                    .orElseThrow(() -> new MsgException("Die Klasse wurde nicht gefunden!"));
            return k.getSchueler().stream().map(id -> store().user(id)).flatMap(Optional::stream)
                    .sorted(Comparator.comparing(User::getNachname).thenComparing(User::getVorname))
                    .map(this::userDto).collect(Collectors.toCollection(Vector::new));
        });
    }

    /** The user with this name at the token's school. */
    public DtoAndMsg<UserDto> loadUserByName(String username, String token) {
        return callSync(token, t -> userDto(store().user(username, t.getSchool())
                .orElseThrow(() -> new MsgException("Der Benutzer " + username + " wurde nicht gefunden!"))));
    }

    private UserDto userDto(User u) {
        return new UserDto(u.getId(), u.getUsername(), u.getVorname(), u.getNachname(), u.getEmail());
    }

    // ------------------------------------------------------------------ activities

    public DtoAndMsg<List<ActivitytypeBaseDto>> loadActivityTypes(String token) {
        return callSync(token, t -> store().getActivityTypes().stream().map(EditStore::copy).collect(Collectors.toCollection(Vector::new)));
    }

    public DtoAndMsg<InetlinksBaseDto> loadInetLink(Integer idLink, String token) {
        return callSync(token, t -> TestData.link(store(), idLink == null ? 0 : idLink).map(EditStore::copy)
                .orElseThrow(() -> new MsgException("Der Link wurde nicht gefunden!")));
    }

    /**
     * Creates (idAct empty) or changes a folder, a link or a test (mode) in the subject idLk below the folder
     * idParentFolder (0 = top level); retVal is the saved activity.
     */
    public DtoAndMsg<ActivityChangeDto> saveChangeTest(ActivityChangeDto change, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            if (change.getMode() == null) throw new MsgException("Die Art der Aktivität fehlt!");
            TestInhaltDto in = change.getTestInhalt();
            if (change.getMode() == ActivityChangeDto.CHANGE_MODE.TEST && (in == null || in.getTestEigenschaften() == null))
                throw new MsgException("Die Testeigenschaften fehlen!");
            String name = change.getMode() == ActivityChangeDto.CHANGE_MODE.TEST ? in.getTestEigenschaften().getName() : change.getName();
            if (Cmd.isEmpty(name)) throw new MsgException("Der Name fehlt!");
            Activity a;
            if (change.getIdAct() != null && change.getIdAct() > 0) {
                a = TestData.lehrerActivity(s, t, change.getIdAct());
            } else {
                TestData.lehrerKlasse(s, t, change.getIdLk());
                if (change.getIdParentFolder() > 0 && !"Folder".equals(TestData.activity(s, change.getIdParentFolder()).getTyp()))
                    throw new MsgException("Aktivitäten können nur in einem Ordner angelegt werden!");
                a = new Activity();
                a.setId(s.nextId());
                a.setIdLk(change.getIdLk());
                a.setIdParentFolder(Math.max(0, change.getIdParentFolder()));
            }
            boolean visible = change.isVisible();
            switch (change.getMode()) {
                case FOLDER:
                    a.setTyp("Folder");
                    break;
                case LINK: {
                    if (Cmd.isEmpty(change.getLink())) throw new MsgException("Die Adresse des Links fehlt!");
                    a.setTyp("InetLink");
                    InetlinksBaseDto l = a.getIdLink() == null ? null : TestData.link(s, a.getIdLink()).orElse(null);
                    if (l == null) {
                        l = new InetlinksBaseDto(s.nextId(), name, change.getLink());
                        s.getLinks().add(l);
                        a.setIdLink(l.getId());
                    }
                    l.setName(name);
                    l.setLinkAdress(change.getLink().trim());
                    break;
                }
                case TEST: {
                    a.setTyp("Test");
                    TestInhaltDto st;
                    if (a.getIdTest() == null) {
                        st = new TestInhaltDto();
                        st.setIdTest(s.nextId());
                        st.setId(st.getIdTest());
                        a.setIdTest(st.getIdTest());
                        s.getTests().add(st);
                    } else st = TestData.test(s, a.getIdTest());
                    TestEigenschaftsDto e = EditStore.copy(in.getTestEigenschaften());
                    e.setId(st.getIdTest());
                    e.setIdAcitiviy(a.getId());
                    e.setIdLk(a.getIdLk());
                    e.setGruppen(new Vector<>());
                    if (e.getPassword() != null) e.setPassword(e.getPassword().trim());
                    st.setTestEigenschaften(e);
                    st.setTestGruppen(EditStore.copy(in).getTestGruppen());
                    TestData.ordne(s, st);
                    visible = e.isVisible();
                    break;
                }
            }
            a.setName(name.trim());
            a.setVisible(visible);
            if (!s.getActivities().contains(a)) s.getActivities().add(a);
            ActivityChangeDto ret = EditStore.copy(change);
            ret.setIdAct(a.getId());
            ret.setRetVal(TestData.activityDto(s, a, false));
            return ret;
        });
    }

    public DtoAndMsg<Boolean> changeName(Integer idAct, String name, String token) {
        return callSync(token, t -> {
            if (Cmd.isEmpty(name)) throw new MsgException("Der Name fehlt!");
            TestData.lehrerActivity(store(), t, idAct).setName(name.trim());
            return true;
        });
    }

    /** Deletes the activity with everything in it; a folder that is not empty or a test with attempts only with force. */
    public DtoAndMsg<Boolean> deleteActivity(Integer idAct, boolean force, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            Activity a = TestData.lehrerActivity(s, t, idAct);
            List<Activity> alle = TestData.mitKindern(s, a);
            if (!force && alle.size() > 1) throw new MsgException("Der Ordner ist nicht leer!");
            if (!force && alle.stream().anyMatch(x -> x.getIdTest() != null && !TestData.versuche(s, x.getIdTest()).isEmpty()))
                throw new MsgException("Zu diesem Test gibt es schon Testversuche!");
            for (Activity x : alle) {
                if (x.getIdTest() != null) {
                    s.getTests().removeIf(te -> te.getIdTest() == x.getIdTest());
                    s.getVersuche().removeIf(v -> v.getIdTest() == x.getIdTest());
                }
                if (x.getIdLink() != null) s.getLinks().removeIf(l -> l.getId() == x.getIdLink());
                s.getActivities().remove(x);
            }
            return true;
        });
    }

    /**
     * Copies (copy) or moves the activity into the subject idLk, folder idFolder (0 or less = top level) at
     * position pos among the activities there (-1 = at the end); a copy takes all below it and a test's
     * content (no attempts). Returns the copied or moved activity.
     */
    public DtoAndMsg<ActivityDto> cutCopyActivity(Integer idAct, int idLk, int idFolder, int pos, boolean copy, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            Activity a = TestData.lehrerActivity(s, t, idAct);
            TestData.lehrerKlasse(s, t, idLk);
            int folder = Math.max(0, idFolder);
            if (folder > 0) {
                Activity f = TestData.activity(s, folder);
                if (f.getIdLk() != idLk || !"Folder".equals(f.getTyp())) throw new MsgException("Das Ziel ist kein Ordner!");
                if (!copy && TestData.mitKindern(s, a).contains(f)) throw new MsgException("Ein Ordner kann nicht in sich selbst verschoben werden!");
            }
            Activity ziel = copy ? kopie(s, a, idLk, folder) : a;
            ziel.setIdLk(idLk);
            ziel.setIdParentFolder(folder);
            // place it before the pos-th activity of the target folder
            s.getActivities().remove(ziel);
            List<Activity> geschwister = s.getActivities().stream()
                    .filter(x -> x.getIdLk() == idLk && x.getIdParentFolder() == folder).collect(Collectors.toList());
            if (pos >= 0 && pos < geschwister.size()) s.getActivities().add(s.getActivities().indexOf(geschwister.get(pos)), ziel);
            else s.getActivities().add(ziel);
            return TestData.activityDto(s, ziel, false);
        });
    }

    /** A copy of the activity and all below it, the copies of the children already stored. */
    private Activity kopie(EditStore s, Activity a, int idLk, int idParent) {
        Activity k = EditStore.copy(a);
        k.setId(s.nextId());
        k.setIdLk(idLk);
        k.setIdParentFolder(idParent);
        if (a.getIdTest() != null) {
            TestInhaltDto test = TestData.kopie(s, TestData.test(s, a.getIdTest()));
            s.getTests().add(test);
            k.setIdTest(test.getIdTest());
        }
        if (a.getIdLink() != null) TestData.link(s, a.getIdLink()).ifPresent(l -> {
            InetlinksBaseDto lk = new InetlinksBaseDto(s.nextId(), l.getName(), l.getLinkAdress());
            s.getLinks().add(lk);
            k.setIdLink(lk.getId());
        });
        s.getActivities().stream().filter(c -> c.getIdLk() == a.getIdLk() && c.getIdParentFolder() == a.getId())
                .collect(Collectors.toList()).forEach(c -> s.getActivities().add(kopie(s, c, idLk, k.getId())));
        return k;
    }

    /** Shows the questions ids as HtmlQuestion activities at the end of the folder idFolder (0 = top level) of the subject idLk. */
    public DtoAndMsg<List<ActivityDto>> insHtmlQuestion(InsertHtmlActivities dto, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            TestData.lehrerKlasse(s, t, dto.getIdLk());
            List<ActivityDto> erg = new Vector<>();
            for (int id : dto.getIds()) {
                QuestionDTO q = s.question(id).orElseThrow(() -> new MsgException("Die Frage " + id + " wurde nicht gefunden!"));
                Activity a = new Activity();
                a.setId(s.nextId());
                a.setIdLk(dto.getIdLk());
                a.setIdParentFolder(Math.max(0, dto.getIdFolder()));
                a.setTyp("HtmlQuestion");
                a.setName(q.getName());
                a.setIdQuestion(id);
                s.getActivities().add(a);
                erg.add(TestData.activityDto(s, a, false));
            }
            return erg;
        });
    }
}
