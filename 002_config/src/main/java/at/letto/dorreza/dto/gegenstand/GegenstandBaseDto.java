/*
 * Identifies a subject by id, with its short code (kuerzel) and full name, both as plain strings.
 */
package at.letto.dorreza.dto.gegenstand;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A subject of a curriculum */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GegenstandBaseDto {
    private int id;
    private String kuerzel;
    private String name;
}
