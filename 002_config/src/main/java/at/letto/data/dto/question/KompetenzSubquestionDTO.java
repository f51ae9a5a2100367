package at.letto.data.dto.question;

import at.letto.tools.enums.Level;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Zuordnung einer Kompetenz zu einer Teilfrage. Zwei Zuordnungen sind gleich, wenn sie dieselbe
 * Kompetenz betreffen, so kann eine Zuordnung mit neuem Level in der Liste ersetzt werden.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class KompetenzSubquestionDTO {

    private int id;
    @JsonIgnore @ToString.Exclude
    private SubQuestionDTO parent;
    @EqualsAndHashCode.Include
    private int idKompetenz;
    private Level level;
    /** Text der Kompetenz */
    private String kompetenz;

    public KompetenzSubquestionDTO(int id, SubQuestionDTO parent, int idKompetenz, Level level, String kompetenz) {
        this.id = id;
        this.parent = parent;
        this.idKompetenz = idKompetenz;
        this.level = level;
        this.kompetenz = kompetenz;
    }
}
