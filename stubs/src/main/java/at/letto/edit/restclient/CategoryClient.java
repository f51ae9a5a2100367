package at.letto.edit.restclient;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.dorreza.dto.kompetenz.KompetenzBaseDto;
import at.letto.dorreza.restclient.RestDorrezaService;
import at.letto.edit.dto.conf.AbosDto;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.*;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on the category tree (the question pool), which can't be had
 * here; works on the EditStore of its server.<br>
 * Rights: an admin may do everything; otherwise the creator of a category and everybody with a right
 * entry on it has rights on it and on all its subcategories (the nearest entry on the way up wins):
 * write = insert, admin = change (rename, rights, competences) and delete (also cut/move away).
 * Top-level categories are made by admins only; a user may always add a category named after himself
 * directly below a top-level category (his user category).
 */
public class CategoryClient extends EditClient {

    /** The tree of the user's school below an invisible root (id 0) with the user's rights and the question counts. */
    public DtoAndMsg<CategoryTreeDto> loadTree(String token) {
        return callSync(token, t -> EditStore.copy(store().getTreeCache().computeIfAbsent(t.getIdUser(), id -> {
            CategoryTreeDto root = new CategoryTreeDto();
            store().schule(t.getIdSchule()).ifPresent(s -> root.setName(s.getSchulname()));
            root.setInsert(isAdmin(t));
            AbosDto abos = ConfClient.abos(store(), t);
            List<String> aboCats = liste(abos.getAboCategories()), aboUsers = liste(abos.getAboUsers());
            for (EditStore.Kategorie k : kinder(store(), t, 0)) {
                if (!aboCats.isEmpty() && !aboCats.contains(k.getName())) continue;
                root.getCategories().add(dto(store(), t, k, aboUsers));
            }
            root.setSumQuestions(root.getCategories().stream().mapToInt(CategoryTreeDto::getSumQuestions).sum());
            return root;
        })));
    }

    /** A category with all its subcategories (the part of a foreign server's tree a link points to). */
    public DtoAndMsg<CategoryTreeDto> loadTreeFromCat(int idCat, String token) {
        return callSync(token, t -> dto(store(), t, kategorie(store(), t, idCat), List.of()));
    }

    /** The names of the top-level categories. */
    public DtoAndMsg<List<String>> loadMainCategs(String token) {
        return callSync(token, t -> kinder(store(), t, 0).stream().map(EditStore.Kategorie::getName).collect(Collectors.toList()));
    }

    /** A new category below idParent at pos among its siblings (-1 = at the end). */
    public DtoAndMsg<CategoryTreeDto> insertCategory(int idParent, String name, int pos, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            String n = name(s, t, idParent, name, 0);
            boolean userCat = idParent > 0 && kategorie(s, t, idParent).getIdParent() == 0 && n.equals(t.getUsername());
            if (idParent == 0 ? !isAdmin(t) : !userCat && !rechte(s, t, idParent)[0])
                throw new MsgException("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!");
            EditStore.Kategorie k = new EditStore.Kategorie();
            k.setId(s.nextId());
            k.setIdSchule(t.getIdSchule());
            k.setIdParent(idParent);
            k.setName(n);
            k.setIdUser(t.getIdUser());
            einordnen(s, k, pos);
            return dto(s, t, k, List.of());
        });
    }

    public DtoAndMsg<Boolean> renameCategory(int id, String name, String token) {
        return callSync(token, t -> {
            EditStore.Kategorie k = kategorie(store(), t, id);
            if (!rechte(store(), t, id)[1]) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Kategorie!");
            k.setName(name(store(), t, k.getIdParent(), name, id));
            changed(store());
            return true;
        });
    }

    /**
     * Deletes a category. One with subcategories or questions is refused unless force is set; then
     * everything below goes too, and its questions are put in no category (tests using them keep them).
     */
    public DtoAndMsg<Boolean> deleteCategory(int id, boolean force, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            kategorie(s, t, id);
            if (!rechte(s, t, id)[2]) throw new MsgException("Sie haben nicht die Berechtigung zum Löschen dieser Kategorie!");
            Set<Integer> ids = teilbaum(s, id);
            boolean leer = ids.size() == 1 && s.getQuestions().stream().noneMatch(q -> q.getIdCategory() == id);
            if (!leer && !force) throw new MsgException("Die Kategorie ist nicht leer! Sie enthält Unterkategorien oder Fragen.");
            s.getQuestions().stream().filter(q -> ids.contains(q.getIdCategory())).forEach(q -> q.setIdCategory(0));
            s.getKategorien().removeIf(k -> ids.contains(k.getId()));
            s.getRechte().removeIf(r -> ids.contains(r.getIdCat()));
            s.getKategorieKompetenzen().removeIf(c -> ids.contains(c.getIdCat()));
            changed(s);
            return true;
        });
    }

    /** Moves a category below idNewParent at pos among the new siblings (-1 = at the end). */
    public DtoAndMsg<Boolean> moveCateg(int id, int idNewParent, int pos, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            EditStore.Kategorie k = kategorie(s, t, id);
            if (idNewParent != 0) kategorie(s, t, idNewParent);
            if (teilbaum(s, id).contains(idNewParent))
                throw new MsgException("Eine Kategorie kann nicht in sich selbst verschoben werden!");
            boolean sameParent = k.getIdParent() == idNewParent;
            if (!sameParent && !rechte(s, t, id)[2] || !(idNewParent == 0 ? isAdmin(t) : rechte(s, t, idNewParent)[0]))
                throw new MsgException("Sie haben nicht die Berechtigung zum Verschieben dieser Kategorie!");
            if (s.getKategorien().stream().anyMatch(o -> o.getIdParent() == idNewParent && o.getId() != id && o.getName().equals(k.getName())))
                throw new MsgException("Es gibt dort schon eine Kategorie " + k.getName() + "!");
            s.getKategorien().remove(k);
            k.setIdParent(idNewParent);
            einordnen(s, k, pos);
            return true;
        });
    }

    /** Sets the rights entries of a category (replaces all of them); users are found by id or by name. */
    public DtoAndMsg<Boolean> changeRechteForCategory(int idCat, List<RechteCategoryDto> rechte, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            kategorie(s, t, idCat);
            if (!rechte(s, t, idCat)[1]) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern der Rechte!");
            s.getRechte().removeIf(r -> r.getIdCat() == idCat);
            for (RechteCategoryDto r : rechte) {
                EditStore.User u = s.user(r.getIdUser()).filter(x -> x.getIdSchule() == t.getIdSchule())
                        .or(() -> s.getUsers().stream().filter(x -> x.getIdSchule() == t.getIdSchule() && x.getUsername().equals(r.getUser())).findFirst())
                        .orElseThrow(() -> new MsgException("Benutzer " + r.getUser() + " nicht gefunden!"));
                EditStore.Recht recht = new EditStore.Recht();
                recht.setId(s.nextId());
                recht.setIdUser(u.getId());
                recht.setIdCat(idCat);
                recht.setRead(r.isRead());
                recht.setWrite(r.isWrite());
                recht.setAdmin(r.isAdmin());
                s.getRechte().add(recht);
            }
            changed(s);
            return true;
        });
    }

    /** Stores the unit defaults of new datasets of a category (text of at.letto.math.Variable) and the unit check. */
    public DtoAndMsg<Boolean> updateCategoryEinheit(int idCat, String varText, boolean einheitenKorr, String token) {
        return callSync(token, t -> {
            EditStore.Kategorie k = kategorie(store(), t, idCat);
            if (!rechte(store(), t, idCat)[0]) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Kategorie!");
            k.setEinheitenKorrText(varText);
            k.setEinheitenKorr(einheitenKorr);
            changed(store());
            return true;
        });
    }

    /** The competences (curriculum topics) of a category; one without own ones has those of the nearest category above. */
    public DtoAndMsg<List<CategoryKompetenzDto>> loadKompetenzenForCategory(int idCat, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            for (EditStore.Kategorie k = kategorie(s, t, idCat); k != null; k = s.kategorie(k.getIdParent()).orElse(null)) {
                int id = k.getId();
                List<CategoryKompetenzDto> l = s.getKategorieKompetenzen().stream().filter(c -> c.getIdCat() == id)
                        .map(c -> new CategoryKompetenzDto(idCat, c.getIdThema(), c.getText())).collect(Collectors.toList());
                if (!l.isEmpty()) return l;
            }
            return new ArrayList<>();
        });
    }

    /** Replaces the competences of a category. */
    public DtoAndMsg<Boolean> saveKompetenzenForCategory(SaveKompetenzenDto save, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            kategorie(s, t, save.getIdCat());
            if (!rechte(s, t, save.getIdCat())[1]) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Kategorie!");
            s.getKategorieKompetenzen().removeIf(c -> c.getIdCat() == save.getIdCat());
            save.getKompetenzen().forEach(c -> s.getKategorieKompetenzen().add(new CategoryKompetenzDto(save.getIdCat(), c.getIdThema(), c.getText())));
            return true;
        });
    }

    /**
     * Gives a category one competence with a level and assigns it to every subquestion of the
     * questions in the category; deleteExisting removes their other competences first.
     */
    public DtoAndMsg<Boolean> saveSingleKompetenzenForCategory(SaveSingleKompetenzenDto save, String token) {
        return callSync(token, t -> {
            EditStore s = store();
            EditStore.Kategorie k = kategorie(s, t, save.getIdCat());
            if (!rechte(s, t, k.getId())[1]) throw new MsgException("Sie haben nicht die Berechtigung zum Ändern dieser Kategorie!");
            // the text of the topic from the competence server
            String text = new RestDorrezaService(EditStore.settings.getDorrezaServiceUri()).loadKompetenzen(List.of(save.getIdThema()))
                    .getThemen().stream().map(KompetenzBaseDto::getKompetenz).findFirst()
                    .orElseThrow(() -> new MsgException("Die Kompetenz " + save.getIdThema() + " existiert nicht!"));
            k.setIdKompetenz(save.getIdThema());
            k.setKompetenz(text);
            k.setLevel(save.getLevel());
            s.getQuestions().stream().filter(q -> q.getIdCategory() == k.getId()).flatMap(q -> q.getSubQuestions().stream()).forEach(sq -> {
                if (save.isDeleteExisting()) sq.getKompetenzen().clear();
                sq.getKompetenzen().removeIf(ks -> ks.getIdKompetenz() == save.getIdThema());
                sq.getKompetenzen().add(new KompetenzSubquestionDTO(s.nextId(), sq, save.getIdThema(), save.getLevel(), text));
            });
            changed(s);
            return true;
        });
    }

    /** Drops the trees built for the users, so the next load shows the data as it is now. */
    public DtoAndMsg<Boolean> clearCaches(String token) {
        return callSync(token, t -> {
            changed(store());
            return true;
        });
    }

    // ---------------- helpers, also for QuestionClient ----------------

    /** After a change of categories or questions: the built trees are out of date. */
    static void changed(EditStore s) {
        s.getTreeCache().clear();
    }

    static boolean isAdmin(LettoToken t) {
        return t.getRoles().contains("admin");
    }

    /** A category of the user's school; throws if there is none. */
    static EditStore.Kategorie kategorie(EditStore s, LettoToken t, int id) {
        return s.kategorie(id).filter(k -> k.getIdSchule() == t.getIdSchule())
                .orElseThrow(() -> new MsgException("Die Kategorie " + id + " existiert nicht!"));
    }

    /** {insert, change, delete} of the user on the category. */
    static boolean[] rechte(EditStore s, LettoToken t, int idCat) {
        if (isAdmin(t)) return new boolean[]{true, true, true};
        for (EditStore.Kategorie k = s.kategorie(idCat).orElse(null); k != null; k = s.kategorie(k.getIdParent()).orElse(null)) {
            if (k.getIdUser() == t.getIdUser()) return new boolean[]{true, true, true};
            int id = k.getId();
            Optional<EditStore.Recht> r = s.getRechte().stream().filter(x -> x.getIdCat() == id && x.getIdUser() == t.getIdUser()).findFirst();
            if (r.isPresent()) return new boolean[]{r.get().isWrite(), r.get().isAdmin(), r.get().isAdmin()};
        }
        return new boolean[]{false, false, false};
    }

    /** The subcategories in their order. */
    private static List<EditStore.Kategorie> kinder(EditStore s, LettoToken t, int idParent) {
        return s.getKategorien().stream().filter(k -> k.getIdParent() == idParent && k.getIdSchule() == t.getIdSchule()).collect(Collectors.toList());
    }

    /** The ids of the category and all categories below it. */
    static Set<Integer> teilbaum(EditStore s, int id) {
        Set<Integer> ids = new HashSet<>(List.of(id));
        for (boolean more = true; more; ) {
            more = false;
            for (EditStore.Kategorie k : s.getKategorien()) if (ids.contains(k.getIdParent()) && ids.add(k.getId())) more = true;
        }
        return ids;
    }

    /** A checked name: not empty, without "/", not used by a sibling (other than the category idSelf). */
    private static String name(EditStore s, LettoToken t, int idParent, String name, int idSelf) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) throw new MsgException("Es kann keine namenlose Kategorie geben!");
        if (n.contains("/")) throw new MsgException("Kategorienamen dürfen keine /-Zeichen enthalten!");
        if (kinder(s, t, idParent).stream().anyMatch(k -> k.getId() != idSelf && k.getName().equals(n)))
            throw new MsgException("Es gibt dort schon eine Kategorie " + n + "!");
        return n;
    }

    /** Puts the category (not in the list) at pos among its siblings, -1 or beyond the end = last. */
    private static void einordnen(EditStore s, EditStore.Kategorie k, int pos) {
        List<EditStore.Kategorie> geschwister = s.getKategorien().stream()
                .filter(o -> o.getIdParent() == k.getIdParent() && o.getIdSchule() == k.getIdSchule()).collect(Collectors.toList());
        if (pos < 0 || pos >= geschwister.size()) s.getKategorien().add(k);
        else s.getKategorien().add(s.getKategorien().indexOf(geschwister.get(pos)), k);
        changed(s);
    }

    /** The tree DTO of a category with the user's rights, question counts and subcategories (users' categories only if subscribed). */
    private static CategoryTreeDto dto(EditStore s, LettoToken t, EditStore.Kategorie k, List<String> aboUsers) {
        CategoryTreeDto c = new CategoryTreeDto();
        c.setId(k.getId());
        c.setName(k.getName());
        c.setIdParent(k.getIdParent());
        boolean[] r = rechte(s, t, k.getId());
        c.setInsert(r[0]);
        c.setChange(r[1]);
        c.setDelete(r[2]);
        c.setGlobalCategory(k.getIdParent() == 0);
        c.setPrivateCategory(s.user(k.getIdUser()).map(u -> u.getUsername().equals(k.getName())).orElse(false));
        c.setEinheitenKorrText(k.getEinheitenKorrText());
        c.setEinheitenKorr(k.getEinheitenKorr());
        c.setIdKompetenz(k.getIdKompetenz());
        c.setKompetenz(k.getKompetenz());
        c.setLevel(k.getLevel());
        c.setQuestionsInCategory(s.getQuestions().stream().filter(q -> q.getIdCategory() == k.getId()).count());
        int sum = (int) c.getQuestionsInCategory();
        for (EditStore.Kategorie sub : kinder(s, t, k.getId())) {
            // the own category of another user only if the user subscribed to him (no subscriptions = all)
            boolean fremdeUserKat = sub.getIdUser() != t.getIdUser() && s.user(sub.getIdUser()).map(u -> u.getUsername().equals(sub.getName())).orElse(false);
            if (fremdeUserKat && !aboUsers.isEmpty() && !aboUsers.contains(sub.getName())) continue;
            CategoryTreeDto cs = dto(s, t, sub, aboUsers);
            cs.setParent(c);
            c.getCategories().add(cs);
            sum += cs.getSumQuestions();
        }
        c.setSumQuestions(sum);
        return c;
    }

    private static List<String> liste(String kommaListe) {
        return kommaListe == null ? List.of() : Arrays.stream(kommaListe.split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
    }
}
