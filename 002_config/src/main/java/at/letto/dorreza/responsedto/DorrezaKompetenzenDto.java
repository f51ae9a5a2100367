/*
 * Wraps the competence list under the JSON name themen. The list has no default, so it stays null
 * until it is set.
 */
package at.letto.dorreza.responsedto;

import at.letto.dorreza.dto.kompetenz.KompetenzSchulstufeDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/** Competences (topics) with their school years */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DorrezaKompetenzenDto {
    private List<KompetenzSchulstufeDto> themen;
}
