/*
 * Lombok bean with idThema, idCat, a Level and the flag deleteExisting.
 */
package at.letto.data.dto.category.kompetenzen;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveSingleKompetenzenDto {

    private int idThema;
    private int idCat;
    private Level level;
    private boolean deleteExisting;

}
