/*
 * Adds the school year's classes to its base data. equals, hashCode and toString include the
 * inherited fields through callSuper.
 */
package at.letto.data.dto.schuljahr;

import at.letto.data.dto.klasse.KlasseDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SchuljahrDto extends SchuljahrBaseDto {

    private List<KlasseDto> klassen = new Vector<>();

}
