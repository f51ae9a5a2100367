/*
 * Lombok bean with a list of activity ids plus idLk, idFolder and idUser.
 */
package at.letto.data.dto.activity;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertHtmlActivities {

    /**
     * Empty by default.
     */
    private List<Integer> ids = new Vector<>();
    private int idLk;
    private int idFolder;
    private int idUser;

}
