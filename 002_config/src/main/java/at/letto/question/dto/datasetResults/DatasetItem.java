/*
 * Lombok data holder for one dataset entry: an int field i, a name, a value text and a tex string.
 */
package at.letto.question.dto.datasetResults;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatasetItem {

    private int i;
    private String name;
    private String wert;
    private String tex;

}
