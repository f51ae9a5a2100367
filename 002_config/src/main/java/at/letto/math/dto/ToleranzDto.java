package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Tolerance of an answer: relative (0.01 = 1 %) or absolute in SI units. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToleranzDto {
    private double toleranz;
    private boolean relativ;
}
