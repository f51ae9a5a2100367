/*
 * Groups test questions under idGruppierung, with a count anz and a points value for the group.
 */
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FragenGruppierung {

    private int idGruppierung;
    private int anz;
    private double points;
    private List<TestFrageDto> testFragen = new Vector<>();

}
