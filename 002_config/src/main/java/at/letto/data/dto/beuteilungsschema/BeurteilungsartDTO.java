/*
 * Lombok bean pairing an id with a name; BeurteilungsconfigDTO maps keys to it.
 */
package at.letto.data.dto.beuteilungsschema;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BeurteilungsartDTO {

    private int id;
    private String name;

}
