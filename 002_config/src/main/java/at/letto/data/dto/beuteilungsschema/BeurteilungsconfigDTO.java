/*
 * Lombok bean mapping string keys to BeurteilungsartDTO entries under one id.
 */
package at.letto.data.dto.beuteilungsschema;

import java.util.HashMap;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BeurteilungsconfigDTO {

    private int id;
    /**
     * A HashMap, so iteration order is not defined.
     */
    private Map<String,BeurteilungsartDTO> beurteilungsartHash = new HashMap<>();

}
