package at.letto.dorreza.dto.kompetenz;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** A competence with the school year and semester (1, 2) in which it is taught */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class KompetenzSchulstufeDto extends KompetenzBaseDto {
    private int schulstufe;
    private int semester;

    public KompetenzSchulstufeDto(int id, String kompetenz, int schulstufe, int semester) {
        super(id, kompetenz);
        this.schulstufe = schulstufe;
        this.semester = semester;
    }
}
