/*
 * Lombok bean holding an id and a count, anzahl.
 */
package at.letto.data.dto.fragengruppe;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FragengruppeBaseDto {

    private int id;
    private int anzahl;

}
