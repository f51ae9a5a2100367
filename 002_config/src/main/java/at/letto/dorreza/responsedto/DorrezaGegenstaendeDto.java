/*
 * Wraps the subject list in a response object. The list has no default, so it is null unless it is
 * set.
 */
package at.letto.dorreza.responsedto;

import at.letto.dorreza.dto.gegenstand.GegenstandBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** The subjects of a curriculum */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DorrezaGegenstaendeDto {
    private List<GegenstandBaseDto> gegenstaende;
}
