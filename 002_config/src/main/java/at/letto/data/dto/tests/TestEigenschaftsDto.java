/*
 * Holds the settings of one test: visibility, weighting, shuffling of questions and answers, rules
 * on leaving and focus loss, feedback mode, password, date, how results are shown, an optional
 * time limit and the selectable groups.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.ShowTestResults;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestEigenschaftsDto {

    private int id;
    private int idLk;
    private int idAcitiviy;
    private String name;
    private String mode;
    private boolean visible;
    private double gewichtung;
    private boolean fragenMischen;
    private boolean antwortMischen;
    private boolean fixReihenfolge;
    private boolean dontLeave;
    private boolean abzugBeiMehrfachantwort;
    private boolean onRamp;
    private boolean focuslostOnSizeChange;
    /**
     * feedback and testResults have no default, so they are null until set.
     */
    private FeedbackMode feedback;
    private String password;
    private Date testDatum;
    private ShowTestResults testResults;
    private boolean begrenzung;
    /** Dauer in Minuten, wenn begrenzung gesetzt ist */
    private int dauer;
    /** Gruppen, die ein Schüler beim Start wählen kann */
    private List<TestGruppeDto> gruppen = new Vector<>();

}
