/*
 * The answer to one test detail: its points, a score that starts as NotScored, and the answers
 * grouped by subquestion.
 */
package at.letto.data.dto.tests.testAnswer;

import at.letto.tools.enums.Score;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestAntwortDto {

    private int idDetail;
    private double points;
    private Score bewertung = Score.NotScored;
    private List<TestAntwortSqDto> sqAntworten = new Vector<>();

}
