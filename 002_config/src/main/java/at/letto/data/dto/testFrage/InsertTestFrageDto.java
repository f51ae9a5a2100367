/*
 * Request to add the questions listed in idQuestions to one area (idBereich) of the test idTest.
 */
package at.letto.data.dto.testFrage;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertTestFrageDto {

    private int idBereich;
    private int idTest;
    private List<Integer> idQuestions = new Vector<>();

}
