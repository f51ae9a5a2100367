/*
 * Lombok bean holding an id and a count, anzahl.
 */
package at.letto.data.dto.gruppierung;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GruppierungBaseDto {

    private int id;
    private int anzahl;

}
