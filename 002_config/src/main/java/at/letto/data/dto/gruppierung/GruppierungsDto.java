/*
 * Subclass of GruppierungBaseDto that adds no fields.
 */
package at.letto.data.dto.gruppierung;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GruppierungsDto extends GruppierungBaseDto {


}
