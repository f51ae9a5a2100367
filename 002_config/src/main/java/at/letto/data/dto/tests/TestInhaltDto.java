/*
 * Holds the full content of a test: its settings plus all its groups, each of which holds areas
 * and question groupings.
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
public class TestInhaltDto {

    private int id;
    private int idTest;
    private TestEigenschaftsDto testEigenschaften;
    private List<TestGruppeDto> testGruppen = new Vector<>();

}
