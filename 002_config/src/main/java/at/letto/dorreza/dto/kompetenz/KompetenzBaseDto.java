package at.letto.dorreza.dto.kompetenz;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A competence (topic) of a curriculum */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KompetenzBaseDto {
    private int id;
    private String kompetenz;
}
