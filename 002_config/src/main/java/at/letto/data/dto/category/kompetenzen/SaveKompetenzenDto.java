/*
 * Lombok bean sending a list of CategoryKompetenzDto for one category id.
 */
package at.letto.data.dto.category.kompetenzen;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveKompetenzenDto {

    /**
     * Empty by default.
     */
    private List<CategoryKompetenzDto> kompetenzen = new Vector<>();
    private int idCat;

}
