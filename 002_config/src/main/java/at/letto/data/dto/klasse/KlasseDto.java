/*
 * Lombok bean for a class with its Semestrierung and its LehrerKlasseDto entries; as a NamedDto
 * its name is the name field.
 */
package at.letto.data.dto.klasse;

import at.letto.data.dto.interfaces.NamedDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import java.util.List;
import java.util.Vector;
import at.letto.tools.enums.Semestrierung;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KlasseDto implements NamedDto {

    private int id;
    private String name;
    private Semestrierung semester;
    /**
     * Empty by default.
     */
    private List<LehrerKlasseDto> lehrerKlassen = new Vector<>();

}
