/*
 * Holds the scoring of one answer (reached and possible points, status and feedback); the extra
 * constructor copies those four values from a PluginScoreInfoDto through the all-args constructor.
 */
package at.letto.math.calculate;

import at.letto.plugins.dto.PluginScoreInfoDto;
import at.letto.tools.enums.Score;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Scoring of an answer: points reached and possible, status and feedback. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScoreInfoDto {
    private double punkteIst;
    private double punkteSoll;
    private Score status;
    private String feedback;

    public ScoreInfoDto(PluginScoreInfoDto dto) {
        this(dto.getPunkteIst(), dto.getPunkteSoll(), dto.getStatus(), dto.getFeedback());
    }
}
