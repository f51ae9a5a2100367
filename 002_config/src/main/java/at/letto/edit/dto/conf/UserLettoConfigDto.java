package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Settings of one user. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserLettoConfigDto {
    private String lang = "de";
    private boolean darkDesign = false;
    /** the user's subscriptions, an AbosDto as JSON */
    private String abos = "";
}
