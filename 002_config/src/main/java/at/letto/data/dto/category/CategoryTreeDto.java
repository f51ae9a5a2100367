package at.letto.data.dto.category;

import at.letto.tools.enums.Level;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Eine Kategorie im Fragenbaum mit ihren Unterkategorien, Rechten des Benutzers und Fragenanzahl.
 * Beim Vergleich (equals) zählen nur die eigenen Felder, nicht Eltern und Unterkategorien.
 */
@Data
@NoArgsConstructor
public class CategoryTreeDto {

    private int id;
    private String name;
    private int idParent;
    /** Link auf die Kategorie eines anderen Servers */
    private String categoryLink;
    /** Kategorie, die von einem anderen Server geladen wurde */
    private boolean fremdKategorie;
    private boolean globalCategory;
    private boolean privateCategory;
    /** Rechte des Benutzers */
    private boolean insert;
    private boolean change;
    private boolean delete;
    /** Fragen direkt in der Kategorie */
    private long questionsInCategory;
    /** Fragen in der Kategorie samt Unterkategorien */
    private int sumQuestions;
    /** Definition der Standard-Einheiten der Datensätze */
    private String einheitenKorrText;
    /** Einheitenkorrektur, null: vom Elternelement übernehmen */
    private Boolean einheitenKorr;
    private Integer idKompetenz;
    private String kompetenz;
    private Level level;
    @EqualsAndHashCode.Exclude
    private List<CategoryTreeDto> categories = new Vector<>();

    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private CategoryTreeDto parent;
}
