/*
 * Lombok bean bundling a test's content with the other tests of its folder, global Beurteilungsart
 * entries and test types as int/String pairs. It also carries a schema and a default schema,
 * groupings and a testbereiche string.
 */
package at.letto.data.dto.gruppierung;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InitTestInfoDto {

    private TestInhaltDto test;
    /**
     * Every list starts as an empty Vector with the no-args constructor.
     */
    private List<TestsBaseDto> testsInFolder = new Vector<>();
    private List<BeurteilungsartGlobalDTO> onlineTests = new Vector<>();
    private List<PairIntString> testTypes = new Vector<>();
    private BeurteilungsconfigDTO schema;
    private BeurteilungsconfigDTO defaultSchema;
    private List<GruppierungsDto> gruppierungen = new Vector<>();
    private String testbereiche;

}
