/*
 * Lets the user attach curriculum competences to the folder selected in the tree, in one of two
 * modes chosen by the single flag. In single mode one competence and a level are saved. In multi
 * mode the list selCatKomp is saved. loadKompetenzen and loadSingleKompetenzen preset the
 * dropdowns from the folder's current assignment. The dropdown handlers then reset the dependent
 * selections and call reload, which fetches the topics for the chosen curriculum, subject and
 * school year. Every handler first resolves the folder through loadSelCat and stops, with an error
 * message, if there is none.
 */
package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.edit.restclient.EditService;
import at.letto.dorreza.dto.gegenstand.GegenstandBaseDto;
import at.letto.dorreza.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.dorreza.dto.dorreza.DorrezaBaseDto;
import at.letto.dorreza.responsedto.DorrezaForThemenDto;
import at.letto.dorreza.responsedto.DorrezaGegenstaendeDto;
import at.letto.dorreza.responsedto.DorrezaListDto;
import at.letto.dorreza.restclient.RestDorrezaService;
import at.letto.tools.enums.Level;
import at.letto.tools.enums.Schulstufen;
import at.letto.tools.enums.Semestrierung;

import beans.login.LoginEdit;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Dieser Handler dient zum Aktualisieren der Zuordnung von Kompetenzen in einem Ordner
 * Der Benutzer kann einen Dorreza wählen um dann die Zuordnung hinzufügen zu können
 */

@Data
@EqualsAndHashCode
@ToString
@Named("komp")
@ViewScoped
public class KompetenzSingleCategoryHandler implements Serializable {

    // Serial-UID
    private static final long serialVersionUID = -1L;

    // Beans
    @Inject
    private LoginEdit login;
    @Inject
    protected Config config;
    /**
     * The tree is the only source of the folder that all handlers act on.
     */
    @Inject
    private TreeBean tree;
    /**
     * The question list is refreshed only after a successful single save.
     */
    @Inject
    private QuestionListBean qlist;

    // Attributes
    private String tempCat;
    /**
     * Both service clients stay null until init has run.
     */
    protected EditService editService = null;
    private RestDorrezaService dorrezaService = null;

    // Dropdowns
    private DorrezaBaseDto selDorreza;
    private GegenstandBaseDto selGegenstand;
    private Schulstufen selSchulstufe;
    /**
     * A value of 0 or less means reload applies no semester filter, and every handler resets it to
     * 0.
     */
    private int selSemester;

    // Dorreza
    private List<DorrezaBaseDto> lehrplaene;
    private List<GegenstandBaseDto> gegenstaende;


    // Lehrplaneintrag
    private CategoryKompetenzDto selKomp;
    /**
     * The level is sent only with the single-mode save.
     */
    private Level level;


    //Komepetenzen
    private List<KompetenzSchulstufeDto> fullKomp;
    /**
     * The multi-mode assignment list that onKompetenzOK sends. It starts empty so the view never
     * sees null.
     */
    private List<CategoryKompetenzDto> selCatKomp = new Vector<>();
    /**
     * The single-mode choices: fullKomp after the semester filter, mapped to the selected folder.
     */
    private List<CategoryKompetenzDto> kompetenzen;

    // Einzelkompetenzmodus
    private boolean single;

    /*******************************************************************************************************************
     * Gebe eine Liste aller Vorkommenden Schulstufen zurück
     ******************************************************************************************************************/
    public List<Schulstufen> getSchulstufen() {
        // The order of the enum values matters, because loadSchulstufe turns the chosen value's
        // ordinal into a school year.
        return Arrays.asList(Schulstufen.values());
    }

    public List<Semestrierung> getSemestrierung() {
        return Arrays.asList(Semestrierung.values());
    }

    /*******************************************************************************************************************
     * Initialisierung
     ******************************************************************************************************************/
    @PostConstruct
    public void init() {
        // Runs once per view after injection, so the curriculum list is loaded once and is not
        // refreshed later.
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        dorrezaService = mc.getDorrezaService();
        DorrezaListDto lp = dorrezaService.loadLehrplaene();
        lehrplaene = lp.getLehrplaene();

    }

    /*******************************************************************************************************************
     * Lade den selektierten Ordner
     ******************************************************************************************************************/
    private CategoryTreeDto loadSelCat() {
        // If no node is selected, or the node holds no category, the same error message is shown
        // and callers return early.
        CategoryTreeDto selCat = tree.getSelNode() == null ? null : tree.getSelNode().get();
        if (selCat == null) {
            Msg.err("noCatSelected");
            return null;
        }
        return selCat;
    }


    /*******************************************************************************************************************
     * Helper um die Schulstufe zu laden
     ******************************************************************************************************************/
    private int loadSchulstufe() {
        if (this.selSchulstufe == null) {
            return -1;
        }
        // Converts the chosen enum position into a school year by offsetting it with the
        // curriculum's start year, e.g. ordinal 2 with start year 1 gives 3. This assumes
        // selDorreza is set whenever selSchulstufe is set, because a null curriculum throws here.
        // The -1 returned above is passed as-is to loadThemen.
        return this.selSchulstufe.ordinal() + this.selDorreza.getStartJahrgang();
    }

    /*******************************************************************************************************************
     * Lade das UI neu
     ******************************************************************************************************************/
    private void reload() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        int idCat = selCat.getId();
        // If the curriculum or the subject is missing, both lists are replaced with empty ones so
        // the dependent dropdowns show nothing.
        if (this.selDorreza == null || this.selGegenstand == null) {
            this.kompetenzen = new Vector<>();
            this.fullKomp = new Vector<>();

        } else {
            // Lade alle Kompetenzen für den Dorreza und Gegenstand/Schulstufe
            this.fullKomp = this.dorrezaService.loadThemen(this.selDorreza.getId(), this.selGegenstand.getKuerzel(),
                            loadSchulstufe())
                    .getThemen();
            // Sorts the list returned by the service in place.
            this.fullKomp.sort(Comparator.comparing(KompetenzSchulstufeDto::getSchulstufe)
                    .thenComparing(KompetenzSchulstufeDto::getSemester));
            //Filtere auf Semester
            this.kompetenzen = this.fullKomp.stream()
                    .filter(k -> {
                        // For example, selSemester 0 keeps every topic, while 2 keeps only topics
                        // whose semester is 2.
                        if (this.selSemester <= 0) {
                            return true;
                        }
                        return k.getSemester() == this.selSemester;
                    })
                    //Map auf selThema
                    .map(k -> new CategoryKompetenzDto(idCat, k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        }
    }

    /*******************************************************************************************************************
     * Dorreza wurde geändert
     ******************************************************************************************************************/
    public void setDorreza() {
        // Takes no argument; the newly chosen curriculum must already be in selDorreza, and its id
        // is read without a null check.
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        // Lade die Gegenstände
        DorrezaGegenstaendeDto gegDto = this.dorrezaService.loadGegenstaende(selDorreza.getId());
        this.gegenstaende = gegDto.getGegenstaende();
        // Subject, school year and semester are cleared because the new curriculum has a different
        // subject list.
        this.selGegenstand = null;
        this.selSchulstufe = null;
        this.selSemester = 0;
        // Update UI
        reload();
    }

    /**
     * After reloading the choices, this preselects the folder's current competence if it is among
     * them.
     */
    public void setGegenstand() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        this.selSchulstufe = null;
        this.selSemester = 0;
        reload();
        /*
        Suche die selektierte Kompetenz in den Kompetenzen und setze diese als Selected
         */
        this.selKomp = kompetenzen.stream()
                .filter(c -> {
                    // A folder with no competence id matches nothing, which leaves selKomp null.
                    if (selCat.getIdKompetenz() == null) return false;
                    if (selCat.getIdKompetenz() == c.getIdThema()) return true;
                    return false;
                })
                .findFirst()
                .orElse(null);
    }

    public void setSchulstufe() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        // In single mode the semester is reset. If the year was cleared, the method returns
        // without reloading, so the previous choices stay.
        if (single) {
            this.selSemester = 0;
            if (selSchulstufe == null) return;
            reload();
        } else {
            // Multi mode replaces selCatKomp with every topic of the chosen year taken from
            // fullKomp, discarding the earlier list. For example, ordinal 1 with start year 1
            // keeps the topics of year 2.
            this.selCatKomp = this.fullKomp.stream()
                    .filter(k -> k.getSchulstufe() == loadSchulstufe())
                    .map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        }
    }

    public void setSemester() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        // Choosing a semester without a school year is ignored.
        if (this.selSchulstufe == null) return;
        if (single) {
            reload();
        } else {
            // Unlike reload, a semester of 0 is not treated as "all" here; it is compared
            // literally with each topic's semester.
            this.selCatKomp = this.fullKomp.stream()
                    .filter(k -> k.getSchulstufe() == loadSchulstufe())
                    .filter(k -> k.getSemester() == this.selSemester)
                    .map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz()))
                    .collect(Collectors.toList());
        }
    }

    /*******************************************************************************************************************
     * Speichere den Auswahl
     * @param deleteExisting  - Übergebe true wenn bestehende Kompetenzen gelöscht werden sollen
     ******************************************************************************************************************/
    public void onSingleKompetenzOK(boolean deleteExisting) {
        // Without a chosen competence nothing is saved and the dropdowns are left as they are.
        if (selKomp == null) {
            Msg.warn("Bitte wählen Sie eine Kompetenz aus!", "");
            return;
        }
        // The curriculum and subject are cleared before the folder check and the save, so they
        // stay cleared even if either one fails.
        this.selDorreza = null;
        this.selGegenstand = null;
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        // Update durchführen
        SaveSingleKompetenzenDto save = new SaveSingleKompetenzenDto(
                selKomp.getIdThema(), selCat.getId(), level, deleteExisting);
        // If the check fails, the tree node keeps its old competence and the list is not reloaded.
        if (!DTO.check(editService.category.saveSingleKompetenzenForCategory(save, login.getLoginToken()))) {
            return;
        }
        // Updates the tree node in place so the folder shows the new competence without reloading
        // the tree.
        selCat.setIdKompetenz(selKomp.getIdThema());
        selCat.setKompetenz(selKomp.getText());
        qlist.reloadList();
    }

    /**
     * Sends the whole selCatKomp list for the folder. The result of DTO.check is not used, and no
     * local state changes either way.
     */
    public String onKompetenzOK() {
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return "";
        // Update durchführen
        SaveKompetenzenDto save = new SaveKompetenzenDto(selCatKomp, selCat.getId());
        DTO.check(editService.category.saveKompetenzenForCategory(save, login.getLoginToken()));
        return "";
    }

    /*******************************************************************************************************************
     * Lade die Kompetenzen die dem Ordner zugeordnet sind um nun deren Zuordnung zum Dorreza zu ändern
     ******************************************************************************************************************/
    public void loadKompetenzen() {
        // Enters multi mode and clears the year and semester, so reload below filters by
        // curriculum and subject only.
        this.single = false;
        // Bereinige die Auswahl
        this.selSchulstufe = null;
        this.selSemester = 0;
        // Lade die Kompetenzliste des Elements, bereinigt um die Lehrplandetails
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;
        // A null result becomes an empty list, so the size check and later streams never see null.
        this.selCatKomp = DTO.get(this.editService.category.loadKompetenzenForCategory(selCat.getId(),
                login.getLoginToken()));
        if (this.selCatKomp == null) this.selCatKomp = new Vector<>();
        // Suche den ersten zugeordneten Dorreza und den Gegenstand
        if (this.selCatKomp.size() > 0) {
            // The curriculum and subject are taken from the ids of all assigned competences. Which
            // one wins if they differ is decided by loadDorreza.
            List<Integer> ids = this.selCatKomp.stream().map(k -> k.getIdThema()).collect(Collectors.toList());
            // If the service returns null, the earlier curriculum and subject selections are kept.
            DorrezaForThemenDto ret = this.dorrezaService.loadDorreza(ids);
            if (ret != null) {
                this.selDorreza = ret.getLehrplane();
                this.selGegenstand = ret.getGegenstand();
                // The subject list is fetched only when a curriculum was found for the assigned
                // ids.
                if (this.selDorreza != null) {
                    DorrezaGegenstaendeDto gegDto = this.dorrezaService.loadGegenstaende(this.selDorreza.getId());
                    this.gegenstaende = gegDto.getGegenstaende();
                }
            }
        }
        // reload runs even when the folder has no assignments, and it then uses whatever
        // curriculum and subject are still selected.
        reload();
    }

    public void loadSingleKompetenzen() {
        // Enters single mode before the folder check, so the flag is set even when the method
        // returns early.
        this.single = true;
        // Lade die Kompetenzliste des Elements, bereinigt um die Lehrplandetails
        CategoryTreeDto selCat = loadSelCat();
        if (selCat == null) return;

        // Folders with no positive competence id return before reload, so the dropdowns keep their
        // previous state.
        if (selCat.getIdKompetenz() == null || selCat.getIdKompetenz() <= 0) return;

        // The folder's single competence id is wrapped in a list because loadDorreza and
        // loadKompetenzen take lists.
        List<Integer> ids = new Vector<>();
        ids.add(selCat.getIdKompetenz());
        DorrezaForThemenDto ret = this.dorrezaService.loadDorreza(ids);
        if (ret != null) {
            this.selDorreza = ret.getLehrplane();
            this.selGegenstand = ret.getGegenstand();
            try {
                if (this.selDorreza != null) {
                    DorrezaGegenstaendeDto gegDto = this.dorrezaService.loadGegenstaende(this.selDorreza.getId());
                    this.gegenstaende = gegDto.getGegenstaende();
                }
                // The returned school year is used directly as an index into the enum values, and
                // a negative value leaves selSchulstufe unchanged. Any exception from the subject
                // load or from this lookup is swallowed, keeping the fields set up to that point.
                if (ret.getSchulstufe() >= 0) {
                    this.selSchulstufe = Schulstufen.values()[ret.getSchulstufe()];
                }
            } catch (Exception e) {
            }
            // Loads the details for that one id and preselects the first result, so confirming
            // without a change saves the same competence again.
            List<KompetenzSchulstufeDto> themen = this.dorrezaService.loadKompetenzen(ids).getThemen();
            if (themen.size() > 0) {
                selKomp = themen.stream()
                        .map(k -> new CategoryKompetenzDto(selCat.getId(), k.getId(), k.getKompetenz()))
                        .findFirst().get();

            }
        }
        // reload rebuilds the choices for the preset curriculum, subject and year, with no
        // semester filter because selSemester is not touched here.
        reload();
    }


}
