/*
 * Pairs the settings of one test with the list of attempts at it, so both can be sent in a single
 * response.
 */
package at.letto.edit.dto.test;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestVersucheAndTest {

    private TestEigenschaftsDto testEigenschaften;
    private List<TestVersuchDto> testVersuche = new Vector<>();

}
