/*
 * Lombok-generated bean pairing an int with a String.
 */
package at.letto.data.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PairIntString {

    private int val1;
    private String val2;

}
