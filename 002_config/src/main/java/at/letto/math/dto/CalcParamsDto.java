/*
 * Transport form of optMode and calcMode, filled by CalcParams.toCalcParamsDto; both stay null
 * after the no-args constructor.
 */
package at.letto.math.dto;

import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcParamsDto {
    private ZielEinheit.OPTMODE optMode;
    private CALCMODE calcMode;
}
