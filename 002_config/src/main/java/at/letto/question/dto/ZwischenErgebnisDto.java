/*
 * Lombok data holder for one named intermediate result, kept as a value text and a tex string.
 */
package at.letto.question.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZwischenErgebnisDto {

    private String name;
    private String wert;
    private String tex;

}
