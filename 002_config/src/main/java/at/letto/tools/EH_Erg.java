package at.letto.tools;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unit default of a category for datasets: names starting with bez get the range datasetInit and the unit
 * einheit; replace says whether it replaces the built-in default of that symbol.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EH_Erg {
    private String bez;
    private String datasetInit;
    private boolean replace;
    private String einheit;
}
