/*
 * Backs a view-scoped search dialog for questions. doSearch sends the filled QuestionSearchDto and
 * the login token to the edit service, maps each hit into a result DTO carrying its category path
 * from the tree bean, and filters the hits by question type and, under AND logic, by category or
 * user terms. loadQuestion and copyQuestion hand a chosen hit on to the tree and question-list
 * beans. init fetches both service clients and resets the search, and doSearch reads the
 * editService field directly, so it relies on init having run.
 */
package beans.dialoge;

import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionSearchResultDto;
import at.letto.data.dto.question.search.Logik;
import at.letto.data.dto.question.search.QuestionSearchDto;
import at.letto.edit.restclient.EditService;
import at.letto.dorreza.restclient.RestDorrezaService;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;

import beans.DTO;
import beans.QuestionListBean;
import beans.TreeBean;
import beans.login.LoginEdit;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.modelmapper.ModelMapper;

@Data
@Named("search")
@ViewScoped
public class SearchDialog implements Serializable {
    @Inject
    protected Config config ;

    @Inject
    TreeBean tree ;

    @Inject
    QuestionListBean questionList ;

    @Inject
    LoginEdit login ;

    private static final long serialVersionUID = -1L;

    private ModelMapper mapper = new ModelMapper();
    private List<QuestionSearchResultDto> result = null ;
    private List<QuestionType> selTypen = new ArrayList<>() ;
    /**
     * The six types a hit may have; while selTypen still contains all of them, doSearch applies no
     * type filter.
     */
    private List<QuestionType> frageTypen = Arrays.asList(
            QuestionType.MoodleClozeCalc, QuestionType.MoodleMatching, QuestionType.MoodleMultichoice,
            QuestionType.MoodleEssay, QuestionType.MoodleCalculated, QuestionType.MoodleCloze) ;

    protected EditService editService ;

    protected RestDorrezaService dorrezaService ;

    private QuestionSearchDto search = new QuestionSearchDto() ;

    public List<Logik> getLogikValues() { return Arrays.asList(Logik.values()); }

    /**
     * Fetches the client from the microservice configuration on first use and caches it in the
     * field, so later calls return the same instance.
     */
    public EditService getEditService() {
        if (editService==null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration() ;
            editService = mc.getLettoEditService() ;
        }
        return editService ;
    }

    public RestDorrezaService getDorrezaService() {
        if (dorrezaService==null) {
            MicroServiceConfiguration mc = config.getMicroServiceConfiguration() ;
            dorrezaService = mc.getDorrezaService() ;
        }
        return dorrezaService ;
    }

    @PostConstruct
    public void init() {
        // Assigns the same list object, so the type filter starts fully open.
        selTypen = frageTypen ;
        getEditService() ;
        getDorrezaService();
        search = new QuestionSearchDto();
    }


    public void doSearch() {
        // A search needs at least a competence, text or title term, or a marking other than the
        // no-restriction value; when only a user is given, a separate message explains that an
        // author alone is not accepted.
        if (search.getKompetenz().isEmpty() && search.getText().isEmpty() && search.getTitle().isEmpty() && search.getMarkierung().equals("Keine Einschränkung")) {
            if (!Cmd.isEmpty(search.getUser()))
                Msg.err("Die Suche nach allen Fragen eines Autors kann zu großen Datenmengen führen!","Die Autorensuche kann somit die Suche nur ergänzen und nicht als alleiniges Suchkriterium verwendet werden.");
            else
                Msg.err("Alle Suchfelder sind leer","Geben Sie bitte ihre Suchbegriffe in die Suchfelder ein und starten Sie dann die Suchee erneut");
            return ;
        }
        List<QuestionListDTO> erg = DTO.get(editService.question.searchQuestion(search,login.getLoginToken())) ;
        // Each search builds a fresh list, so hits from an earlier search are discarded.
        result = new Vector<>() ;
        // An explicit iterator lets rejected hits be removed from erg while looping.
        for (Iterator<QuestionListDTO> i = erg.iterator(); i.hasNext(); ) {
            QuestionListDTO q = i.next();
            QuestionSearchResultDto qs = new QuestionSearchResultDto();
            mapper.map(q,qs);
            boolean found = false ;
            // Each hit is matched against the category path from the tree; hits without a path are
            // dropped, and so are hits of a type left out once the type filter is narrowed.
            String path = tree.loadCategoryPath(q.getIdCategory()) ;
            // Mind. Category muss gefunden werden
            if (Cmd.isEmpty(path) || !selTypen.containsAll(frageTypen) && !selTypen.contains(q.getQuestionType())) {
                i.remove();
                continue;
            }
            qs.setPath(path);
            // Every hit with a path is kept unless logic is UND and a category or user is set.
            // Example: with UND, category "Algebra,Basics" and user "Mueller", t is
            // ["Algebra","Basics","Mueller"], and a hit is kept if its path contains any one of
            // these terms.
            if ((search.getCategory().isEmpty() && search.getUser().isEmpty()) || search.getLogik()!= Logik.UND)
                result.add(qs) ;
            else {
                // Commas become spaces before splitting, so "a, b" yields an empty piece that the
                // isEmpty check below skips.
                String[] t = (search.getCategory()+","+search.getUser()).replaceAll(",", " ").split(" ");
                if (path != null)
                    for (String x : t) {
                        x = x.trim();
                        if (!x.isEmpty()) if (path!=null) if (path.contains(x)) {
                            found = true;
                            break;
                        }
                    }
                if (found) result.add(qs);
            }
        }
        if (result.size()==0) Msg.warn("Es konnten mit den definierten Suchkriterien keine Fragen gefunden werden.","Ändern Sie bitte die Suchkriterien!");
    }

    public void loadQuestion(QuestionListDTO q) {
        // A category id of 0 stops the load, because the tree cannot select a question outside a
        // user category.
        if (q.getIdCategory()==0) {
            Msg.err("Abbruch","Diese Frage wurde in keiner User-Kategorie gefunden");
            return ;
        }
        // The tree first selects the category and question, and then the question list loads that
        // question.
        tree.selectCategory(q.getIdCategory(),q.getId()) ;
        questionList.loadQuestionInList(q.getId()) ;
    }

    public void copyQuestion(QuestionListDTO q) {
        if (q.getIdCategory()<=0) {
            Msg.err("Abbruch","Diese Frage wurde in keiner User-Kategorie gefunden");
            return ;
        }
        // Only the id and name are copied into a new DTO before it goes to the tree.
        QuestionListDTO ret = new QuestionListDTO() ;
        ret.setId(q.getId()); ret.setName(q.getName());
        tree.copyQuestionFromSearchDial(ret) ;
    }
}
