/*
 * Lombok bean carrying what is needed to create or change one activity, with a mode for its kind.
 */
package at.letto.data.dto.activity;

import at.letto.data.dto.tests.TestInhaltDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityChangeDto {

    private int idLk;
    private int idParentFolder;
    /**
     * idAct is an Integer and can be null, unlike the int ids.
     */
    private Integer idAct;
    private String name;
    private boolean visible;
    private String link;
    private TestInhaltDto testInhalt;
    private CHANGE_MODE mode;
    private ActivityDto retVal;

    /** Art der Aktivität, die angelegt oder geändert wird */
    public enum CHANGE_MODE { FOLDER, LINK, TEST }

}
