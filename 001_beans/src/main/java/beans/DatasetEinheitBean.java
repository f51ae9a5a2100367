package beans;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.math.Variable;
import at.letto.tools.Cmd;
import at.letto.tools.EH_Erg;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

@Named("datasetdefault")
@ViewScoped
@Data
public class DatasetEinheitBean extends EditBase implements Serializable {

    private static final long serialVersionUID = -1L;

    @Inject
    private TreeBean tree;

    private CategoryTreeDto temp;

    private Variable variable;

    // Einheitenkorrektur aktiv
    private boolean eh = true;

    @PostConstruct
    public void init() {
        if (tree.getSelNode()!=null)
            temp = tree.getSelNode().get();
        variable = new Variable(findEinheitenKorrText());
        // the category's stored flag; a category without one has the unit correction on
        eh = temp == null || !Boolean.FALSE.equals(temp.getEinheitenKorr());
    }

    public String findEinheitenKorrText() {
        CategoryTreeDto par = temp;

        // The selected category's own text takes precedence over any ancestor's.
        if (temp!=null && !Cmd.isEmpty(temp.getEinheitenKorrText())) return temp.getEinheitenKorrText();

        // The loop stops before the root, so the root's text is never used. The configuration
        // value "datasetDefault" applies instead.
        while (par!=null && par.getParent()!=null) {
            if (!Cmd.isEmpty(par.getEinheitenKorrText())) return par.getEinheitenKorrText();
            par = par.getParent();
        }
        return confString("datasetDefault");
    }

    /**
     * speichert die Einheiten für die Kategorie in der DB
     */
    public void save() {
        // The service result is checked before the local node is updated, so the tree only shows
        // the values after a successful save.
        if (!DTO.check(getEditService().category.updateCategoryEinheit(temp.getId(), variable.toString(), eh, login.getLoginToken()))) return;
        temp.setEinheitenKorrText(variable.toString());
        temp.setEinheitenKorr(eh);
    }

    /**
     * löscht den gewählten Eintrag
     * @param key identifier des Eintrags
     */
    public void delete(String key) {
        variable.getEhErgaenzung().remove(key);
    }

    /**
     * ein neuer Eintrag wird angelegt (wird noch nicht gespeichert)
     */
    public void add() {
        // The timestamp serves as a unique key. Two adds in the same millisecond would overwrite
        // each other.
        String key = ""+System.currentTimeMillis();
        variable.getEhErgaenzung().put(key, new EH_Erg("Formelzeichen", "I1-10", false, ""));
    }
}
