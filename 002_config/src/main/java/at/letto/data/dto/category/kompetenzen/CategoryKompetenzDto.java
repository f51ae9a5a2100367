/*
 * Lombok bean linking a category id and an idThema with a text.
 */
package at.letto.data.dto.category.kompetenzen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CategoryKompetenzDto {

    private int idCat;
    private int idThema;
    private String text;

}
