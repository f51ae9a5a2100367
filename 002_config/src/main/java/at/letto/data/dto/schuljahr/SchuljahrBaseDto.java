/*
 * Describes a school year by name and a date range from von to bis. immerGueltig is a Boolean, so
 * it may also be null.
 */
package at.letto.data.dto.schuljahr;

import at.letto.data.dto.interfaces.NamedDto;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchuljahrBaseDto implements NamedDto {

    private int id;
    private String name;
    private Date von;
    private Date bis;
    private Boolean immerGueltig;

}
