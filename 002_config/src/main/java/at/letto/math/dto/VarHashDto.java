/*
 * Variable names mapped to transported results, kept in insertion order by the LinkedHashMap, and
 * empty rather than null by default.
 */
package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;

/** Variables with their values, for transport. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VarHashDto {
    private LinkedHashMap<String, CalcErgebnisDto> vars = new LinkedHashMap<>();
}
