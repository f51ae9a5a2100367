/*
 * Lombok data object for one dataset definition of an exported question; range, bounds and
 * decimals are kept as strings, and only itemcount and ziffern are ints.
 */
package at.letto.export.dto.questions;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportDatasetDefinitionV1 {

    private long id;
    private String name;
    private String zahlenbereich;
    private String einheit;
    private String items;
    private String status;
    private String type;
    private String distribution;
    private String minimum;
    private String maximum;
    private String decimals;
    private int itemcount;
    private int ziffern;

}
