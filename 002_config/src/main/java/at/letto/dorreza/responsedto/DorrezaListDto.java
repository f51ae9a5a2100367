/*
 * Response wrapper whose lehrplaene list has no default value, so a fresh instance holds null
 * rather than an empty list.
 */
package at.letto.dorreza.responsedto;

import at.letto.dorreza.dto.dorreza.DorrezaBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** All curricula */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DorrezaListDto {
    private List<DorrezaBaseDto> lehrplaene;
}
