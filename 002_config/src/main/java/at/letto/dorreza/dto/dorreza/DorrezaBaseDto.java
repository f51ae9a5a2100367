package at.letto.dorreza.dto.dorreza;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A curriculum (Lehrplan); its school years count from startJahrgang */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DorrezaBaseDto {
    private int id;
    private String name;
    private int startJahrgang;
}
