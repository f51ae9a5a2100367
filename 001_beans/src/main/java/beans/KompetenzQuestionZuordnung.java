/*
 * A session-scoped web bean that lets the user link competences, each with a level, to one or more
 * questions or to a single subquestion. Either set(...) or setSubQuestion(...) first loads the
 * competences tied to the category's topics and builds one Item per competence, flagged "0" (not
 * linked), "1" (linked at the item's level) or "2" (differs across subquestions or questions). The
 * UI edits these items. Then onClick, onMultipleZuordnung or saveKompetenzSingleQuestion writes
 * them back into each subquestion's competence list through setKompetenz. init must run before any
 * loading call, and setSubQuestion needs a category already stored by set(...).
 */
package beans;

import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.edit.restclient.EditService;
import at.letto.dorreza.dto.kompetenz.KompetenzBaseDto;
import at.letto.dorreza.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.dorreza.responsedto.DorrezaKompetenzenDto;
import at.letto.dorreza.restclient.RestDorrezaService;
import at.letto.tools.enums.Level;

import beans.login.LoginEdit;
import beans.tools.dto.SelTree;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@Named("kompQ")
@SessionScoped
public class KompetenzQuestionZuordnung implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Questions being assigned; a single question is held as a one-element array, and any other
     * length switches the bean to multiple mode.
     */
    private QuestionDTO quest[];

    /**
     * Its current question's subquestions are also written by onMultipleZuordnung.
     */
    @Inject
    private EditQuestionBean parent;

    @Inject
    private Config config;

    @Inject
    private LoginEdit login;

    private RestDorrezaService dorrezaService;

    private EditService editService;

    /**
     * Non-null means subquestion mode: onClick writes the items straight into this subquestion.
     */
    private SubQuestionDTO subQuest;

    /**
     * Category whose topics decide which competences are offered; kept from the last set(...)
     * call.
     */
    private int idCateg;

    private boolean force;

    /**
     * One Item per offered competence, rebuilt by every set(...) and setSubQuestion call and read
     * by setKompetenz.
     */
    private Vector<Item> zuordnungen = new Vector<>();

    /**
     * Level given to a linked item or link that has no level of its own.
     */
    private Level selLevel = Level.Grundlagen;

    // lesen der service
    @PostConstruct
    public void init() {
        // Both services are taken from the microservice configuration once, when the bean is
        // created.
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        this.dorrezaService = mc.getDorrezaService();
        this.editService = mc.getLettoEditService();
    }

    public void setSelection(SelTree name, Object selected) {
    }

    public void setSubQuestion(SubQuestionDTO subQuest) {
        setSelection(SelTree.SubQuestion, null);
        // Without a category from an earlier set(...) call, the method returns before any state
        // changes.
        if (this.idCateg <= 0) return;
        if (subQuest == null) {
            Msg.warn("SubQuestionDTO ist NULL", "");
            return;
        }
        this.subQuest = subQuest;
        // The question list narrows to the subquestion's parent, so isMultiple turns false.
        this.quest = new QuestionDTO[1];
        this.quest[0] = subQuest.getParent();

        zuordnungen = new Vector<KompetenzQuestionZuordnung.Item>();
        List<KompetenzSchulstufeDto> komp = searchKompetenzen(this.idCateg);
        if (komp == null) {
            return;
        }
        // A single subquestion gives only "0" or "1": linked at some level yields "1" with that
        // level, otherwise "0" with no level.
        for (KompetenzBaseDto k : komp) {
            Level l = containsKompetenz(subQuest, k);
            if (l == null)
                zuordnungen.addElement(new Item("0", k, null));
            else
                zuordnungen.addElement(new Item("1", k, l));
        }
    }

    /**
     * Returns the level of the first link whose competence id matches k's id, or null when the
     * subquestion has no such link.
     */
    public Level containsKompetenz(SubQuestionDTO sq, KompetenzBaseDto k) {
        for (KompetenzSubquestionDTO l : sq.getKompetenzen()) {
            if (l.getIdKompetenz() == k.getId()) return l.getLevel();
        }
        return null;
    }

    // Suchen aller Kompetenzen, die mindestens einem Thema der Kategorie zugeordnet sind
    private List<KompetenzSchulstufeDto> searchKompetenzen (int idCategory) {
        // Competences are collected for all topic ids linked to the category; the dorreza service
        // resolves them to the listed competences.
        List<CategoryKompetenzDto> themen = DTO.get ( editService.category.loadKompetenzenForCategory(idCategory , login.getLoginToken()));
        // Only the topic ids are sent; the competence service turns them into the competence list.
        List<Integer> ids = themen.stream().map(c -> c.getIdThema()).collect(Collectors.toList());
        DorrezaKompetenzenDto komp = dorrezaService.loadKompetenzen(ids);
        return komp.getThemen();
    }

    /**
     * Wraps one question so the array overload handles it in single mode.
     */
    public void set(QuestionDTO q, int idCateg) {
        this.quest = new QuestionDTO[1];
        this.quest[0] = q;
        set (this.quest, idCateg);
    }

    public void set(QuestionDTO quest[], int idCateg) {
        this.quest = quest;
        this.idCateg = idCateg;
        // Clearing subQuest leaves subquestion mode; a null or empty array ends with an empty item
        // list.
        subQuest = null;
        zuordnungen = new Vector<KompetenzQuestionZuordnung.Item>();
        if (quest == null || quest.length == 0) return;
        List<KompetenzSchulstufeDto> list = searchKompetenzen(idCateg);
        if (list == null) return;
        for (KompetenzBaseDto k : list) {
            if (!isMultiple()) {
                QuestionDTO q = quest[0];
                zuordnungen.addElement(equalKompetenzen(q, k));
            } else {
                // The first question's item is the baseline. Any later question whose flag or
                // level differs turns the result into "2". Example: question 1 links the
                // competence at one level ("1") and question 2 lacks it ("0"), giving "2".
                Item item = null;
                int i = 0;
                for (QuestionDTO q : quest) {
                    if (i++ == 0) {
                        item = equalKompetenzen(q, k);
                        if (item.set == "2")
                            break;
                    } else {
                        Item item2 = equalKompetenzen(q, k);
                        if (item.set != item2.set || item.level != item2.level) {
                            item = new Item("2", k, null);
                            break;
                        }
                    }
                }
                zuordnungen.addElement(item);
            }
        }
    }

    /**
     * Compares all subquestions of q. Example: two subquestions, the first links k at a level and
     * the second does not, so l differs from lev and "2" is returned. All at the same level gives
     * "1" with that level; none linked gives "0". A null question or one with no subquestions
     * counts as "0".
     */
    private Item equalKompetenzen(QuestionDTO q, KompetenzBaseDto k) {
        if (q == null || q.getSubQuestions().size() == 0) {
            return new Item("0", k, null);
        }
        if (q.getSubQuestions().size() > 1) {
            Level l = containsKompetenz(q.getSubQuestions().get(0), k);
            for (int i = 1; i < q.getSubQuestions().size(); i++) {
                Level lev = containsKompetenz(q.getSubQuestions().get(i), k);
                if (l != lev) return new Item("2", k, null);
            }
            return l != null ? new Item("1", k, l) : new Item("0", k, null);
        } else {
            Level l = containsKompetenz(q.getSubQuestions().get(0), k);
            if (l == null)
                return new Item("0", k, null);
            else
                return new Item("1", k, l);
        }
    }

    /**
     * Applies the current items to every subquestion of each selected question and of the parent's
     * current question, then reports success.
     */
    public void onMultipleZuordnung() {
        for (QuestionDTO q : quest) {
            for (SubQuestionDTO sq : q.getSubQuestions()) {
                setKompetenz(sq);
            }
        }
        for (SubQuestionDTO sq : parent.getQ().getSubQuestions()) {
            setKompetenz(sq);
        }
        Msg.info("Kompetenzen wurden für alle ausgewählte Fragen gesetzt!", "");
    }

    public void saveKompetenzSingleQuestion(QuestionDTO q) {
        try {
            // Acts only outside subquestion mode, with exactly one selected question whose id
            // matches q. Any exception, for example from a null quest array, is swallowed, so the
            // call then does nothing.
            if (subQuest != null || quest.length != 1 || quest[0].getId() != q.getId())
                return;
            for (SubQuestionDTO sq : q.getSubQuestions()) {
                setKompetenz(sq);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Items marked "1" without a level receive selLevel. In subquestion mode "2" becomes "0",
     * since one subquestion cannot be mixed, and the items are written at once. With exactly one
     * question, only its changed state is reset and nothing is written.
     */
    public void onClick() {
        for (Item item : zuordnungen) {
            switch (item.set) {
                case "1":
                    if (item.level == null) item.level = selLevel;
                    break;
                case "2":
                    if (subQuest != null)
                        item.set = "0";
                    break;
            }
        }
        if (subQuest != null) {
            setKompetenz (subQuest);
        } else if (quest != null && quest.length == 1) { // setzt den FragenStatus auf "nicht geändert" zurück
            quest[0].resetChanged();
        }
    }


    private void setKompetenz(SubQuestionDTO sq) {
        Vector<KompetenzBaseDto> set = new Vector<>();
        Vector<KompetenzBaseDto> del = new Vector<>();
        Vector<KompetenzBaseDto> unchanged = new Vector<>();
        Vector<KompetenzSubquestionDTO> links = new Vector<>();
        // First pass drops duplicate links, as judged by equals, keeping the first of each.
        Iterator<KompetenzSubquestionDTO> iter = sq.getKompetenzen().iterator();
        while (iter.hasNext()) {
            KompetenzSubquestionDTO l = iter.next();
            if (links.contains(l)) {
                iter.remove();
            } else {
                links.add(l);
            }
        }
        // Items flagged "2" go to unchanged and are not acted on below, so their existing links
        // stay as they are.
        for (Item item : zuordnungen) {
            switch (item.set) {
                case "0":
                    del.add(item.kompetenz);
                    break;
                case "1":
                    set.add(item.kompetenz);
                    break;
                case "2":
                    unchanged.add(item.kompetenz);
                    break;
            }
        }
        iter = sq.getKompetenzen().iterator();
        while (iter.hasNext()) {
            KompetenzSubquestionDTO l = iter.next();
            // Links of unchecked competences are removed (compared by competence id).
            if (del.stream().anyMatch(k -> k.getId() == l.getIdKompetenz()))
                iter.remove();
        }
        // Each checked competence gets a new link with id 0 and the item's level, or selLevel if
        // it has none. An equal existing link is replaced in place, otherwise the link is
        // appended.
        for (KompetenzBaseDto k : set) {
            Item i = find(k);
            if (i != null) {
                Level lev = i.level != null ? i.level : selLevel;
                KompetenzSubquestionDTO l = new KompetenzSubquestionDTO(0, sq, k.getId(), lev, "");
                if (!sq.getKompetenzen().contains(l)) {
                    sq.getKompetenzen().add(l);
                } else {
                    int pos = sq.getKompetenzen().indexOf(l);
                    sq.getKompetenzen().set(pos, l);
                }
            }
        }
    }

    /**
     * Returns the first item whose competence equals k, or null.
     */
    private Item find(KompetenzBaseDto k) {
        for (Item i : zuordnungen)
            if (i.kompetenz.equals(k)) return i;
        return null;
    }

    /**
     * true, wenn nicht genau eine Frage für die Zuordnung ausgewählt wurde
     */
    public boolean isMultiple() {
        // No questions counts as single mode, not multiple.
        if (quest == null) return false;
        return quest.length != 1;
    }

    public boolean isForce() {
        return this.force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isSubQuestMode() {
        return subQuest != null;
    }


    /**
     * One row of the assignment table: a flag "0", "1" or "2", the competence, and a level that
     * matters only for "1".
     */
    @Data
    @AllArgsConstructor
    public class Item implements Comparable<Item> {

        private String set;
        private KompetenzBaseDto kompetenz;
        private Level level;

        /**
         * Shorthand that defaults the level to Grundlagen.
         */
        public Item(String set, KompetenzBaseDto k) {
            this(set, k, Level.Grundlagen);
        }

        @Override
        public int compareTo(Item item) {
            // Orders items alphabetically by competence text.
            return kompetenz.getKompetenz().compareTo(item.kompetenz.getKompetenz());
        }

        public String toString() {
            return kompetenz.getKompetenz();
        }

        public String getSet() {
            return set;
        }

        public KompetenzBaseDto getKompetenz() {
            return kompetenz;
        }

        public Level getLevel() {
            return level;
        }

        public void setSet(String set) {
            this.set = set;
        }

        public void setKompetenz(KompetenzBaseDto kompetenz) {
            this.kompetenz = kompetenz;
        }

        public void setLevel(Level level) {
            this.level = level;
        }
    }

}
