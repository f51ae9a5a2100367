package at.letto.math.calculate;

import at.letto.math.dto.ToleranzDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** Tolerance for comparing an answer with the result: relative (0.01 = 1 %) or absolute in SI units. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcToleranz implements Serializable {
    private double toleranz;
    private boolean relativ;

    public ToleranzDto toDto() { return new ToleranzDto(toleranz, relativ); }
}
