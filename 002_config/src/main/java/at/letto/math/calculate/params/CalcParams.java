/*
 * Bundles the two settings for evaluating a formula, optMode and calcMode. Both start at STANDARD,
 * so a constructor that does not take a setting leaves it at that default; toCalcParamsDto copies
 * both into the transport form.
 */
package at.letto.math.calculate.params;

import at.letto.math.dto.CalcParamsDto;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import lombok.Data;

import java.io.Serializable;

/** How a formula is parsed (calcMode) and how far it is calculated (optMode). */
@Data
public class CalcParams implements Serializable {
    private ZielEinheit.OPTMODE optMode = ZielEinheit.OPTMODE.STANDARD;
    private CALCMODE calcMode = CALCMODE.STANDARD;

    public CalcParams() { }

    public CalcParams(ZielEinheit.OPTMODE optMode) { this.optMode = optMode; }

    public CalcParams(ZielEinheit.OPTMODE optMode, CALCMODE calcMode) {
        this.optMode = optMode;
        this.calcMode = calcMode;
    }

    public CalcParamsDto toCalcParamsDto() { return new CalcParamsDto(optMode, calcMode); }
}
