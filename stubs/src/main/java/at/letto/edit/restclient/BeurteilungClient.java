package at.letto.edit.restclient;

import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.edit.restclient.EditStore.LehrerKlasse;
import at.letto.edit.restclient.EditStore.Note;
import at.letto.edit.restclient.EditStore.Versuch;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.time.ZoneId;
import java.util.*;

/**
 * STAND-IN for the edit server's calls on grades, which can't be had here; works on the shared EditStore.
 */
public class BeurteilungClient extends EditClient {

    /**
     * The grade of the student in the subject for the semester (Winter- or Sommersemester; else the whole
     * year) and the best result of each test of the subject the student has finished (tests dated in that
     * semester). shown = the kinds of tests (modes, comma separated) to list; empty = all. The meaning of the
     * flag is not known from the callers (always false); it is not used.
     */
    public DtoAndMsg<StudentDto> loadBeurteilungenStudent(int idLk, int idUser, boolean flag, Semestrierung sem, String shown, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            if (idUser != t.getIdUser() && !TestData.isLehrer(s, t, idLk)) throw new MsgException("Keine Berechtigung!");
            LehrerKlasse lk = s.getLehrerKlassen().stream().filter(l -> l.getId() == idLk).findFirst()
                    .orElseThrow(() -> new MsgException("Der Gegenstand wurde nicht gefunden!"));
            EditStore.User u = s.user(idUser).orElseThrow(() -> new MsgException("Der Benutzer wurde nicht gefunden!"));
            boolean semester = sem == Semestrierung.Wintersemester || sem == Semestrierung.Sommersemester;
            StudentDto d = new StudentDto();
            d.setId(idUser);
            d.setName(u.getNachname() + " " + u.getVorname());
            d.setNote(s.getNoten().stream().filter(n -> n.getIdLk() == idLk && n.getIdUser() == idUser)
                    .filter(n -> semester ? n.getSemester() == sem : n.getSemester() == null || n.getSemester() == Semestrierung.GanzesJahr)
                    .map(Note::getNote).findFirst().orElse(""));
            List<String> arten = shown == null || shown.isBlank() ? null : Arrays.asList(shown.trim().split("\\s*,\\s*"));
            s.getActivities().stream().filter(a -> a.getIdLk() == idLk && a.getIdTest() != null).forEach(a -> {
                var e = TestData.test(s, a.getIdTest()).getTestEigenschaften();
                if (arten != null && !arten.contains(e.getMode())) return;
                if (semester && e.getTestDatum() != null && semester(e.getTestDatum()) != sem) return;
                s.getVersuche().stream().filter(v -> v.getIdTest() == a.getIdTest() && v.getIdUser() == idUser && v.isFinished())
                        .mapToDouble(Versuch::getProz).max()
                        .ifPresent(p -> d.getErgebnisse().add(new DashboardDto(a.getId(), a.getName(), lk.getGegenstand(), p * 100)));
            });
            return d;
        });
    }

    /** September to January: Wintersemester, February to August: Sommersemester. */
    private static Semestrierung semester(Date d) {
        int m = d.toInstant().atZone(ZoneId.systemDefault()).getMonthValue();
        return m >= 9 || m == 1 ? Semestrierung.Wintersemester : Semestrierung.Sommersemester;
    }
}
