/*
 * Minimal reference to a test, made up of only its id and name.
 */
package at.letto.data.dto.tests;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestsBaseDto {

    private int id;
    private String name;

}
