/*
 * Lombok data holder bundling the four VarHashDto tables vars, cvars, varsMaxima and mvars, as
 * PluginQuestionDto carries them.
 */
package at.letto.question.dto;

import at.letto.math.dto.VarHashDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VarHashes {

    private VarHashDto vars;
    private VarHashDto cvars;
    private VarHashDto varsMaxima;
    private VarHashDto mvars;

}
