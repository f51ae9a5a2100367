/*
 * Places a question (idQuestion) in a test with its grouping number, group size, position within
 * the group, points and category.
 */
package at.letto.data.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestFrageDto {

    private int id;
    private int idQuestion;
    private String name;
    private int gruppierung;
    private int anzahlInGruppe;
    private int posInGruppe;
    private double points;
    private int idCategory;
    private String iconGruppe;

}
