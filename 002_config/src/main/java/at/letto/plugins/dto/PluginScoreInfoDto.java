package at.letto.plugins.dto;

import at.letto.tools.enums.Score;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of scoring an answer in a plugin */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginScoreInfoDto {
    private double punkteIst;
    private double punkteSoll;
    private Score status;
    private String feedback;
}
