package at.letto.dorreza.responsedto;

import at.letto.dorreza.dto.dorreza.DorrezaBaseDto;
import at.letto.dorreza.dto.gegenstand.GegenstandBaseDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Curriculum, subject and year (counted from the first year of the curriculum, -1 unknown) of given competences */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DorrezaForThemenDto {
    private DorrezaBaseDto lehrplane;
    private GegenstandBaseDto gegenstand;
    private int schulstufe = -1;
}
