/*
 * One attempt of a user at a test: whether it is finished, the focus-loss flag and log,
 * indexStartQuestion as a string, the start date, and the areas with their question details.
 */
package at.letto.data.dto.tests;

import java.util.Date;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestVersuchDto {

    private int id;
    private int idTest;
    private int idUser;
    private boolean finished;
    private boolean focusLost;
    private String focusLostProtokoll;
    private String indexStartQuestion;
    private Date startDatum;
    private List<TestBereichDetailsDto> bereiche = new Vector<>();

}
