/*
 * A group of a test made of areas. idTest is an Integer, so it may be null. Because getName is
 * ignored by JSON, the name appears in JSON only as gruppenName.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.interfaces.NamedDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestGruppeDto implements NamedDto {

    private int id;
    private Integer idTest;
    private String gruppenName;
    private List<TestBereichDto> bereiche = new Vector<>();

    /** Im Testbaum wird eine Gruppe mit ihrem Gruppennamen benannt */
    @JsonIgnore @Override
    public String getName() { return gruppenName; }

}
