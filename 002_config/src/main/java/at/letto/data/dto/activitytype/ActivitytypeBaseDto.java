/*
 * Lombok bean holding an activity type's id, name and description.
 */
package at.letto.data.dto.activitytype;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivitytypeBaseDto {

    private int id;
    private String name;
    private String description;

}
