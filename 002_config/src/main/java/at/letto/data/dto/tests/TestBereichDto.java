/*
 * A named area of a test group (idGruppe) that holds question groupings. prozentBereich and
 * prozentForPositiv are percentages stored as doubles.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.interfaces.NamedDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestBereichDto implements NamedDto {

    private int id;
    private int idGruppe;
    private String name;
    private double prozentBereich;
    private double prozentForPositiv;
    private List<FragenGruppierung> gruppierungen = new Vector<>();

}
