/*
 * Lombok data object linking an exported subquestion to a competence by id, with its Level and
 * text.
 */
package at.letto.export.dto.questions;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportKompetenzV1 {

    private int id;
    private int idKompetenz;
    private Level level;
    private String kompetenz;

}
