package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Subscriptions of a user: the lists are comma-separated. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AbosDto {
    private String allUsers = "";
    private String aboUsers = "";
    private String allCatgories = "";
    private String aboCategories = "";
    /** show only the current school years in the test tree */
    private boolean useCurrentYear = false;
}
