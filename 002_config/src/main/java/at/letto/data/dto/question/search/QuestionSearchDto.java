/*
 * Holds the criteria of a question search. Strings default to empty, and logik chooses whether the
 * terms combine with UND or ODER.
 */
package at.letto.data.dto.question.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class QuestionSearchDto {

    private String title = "";
    private String text = "";
    private String kompetenz = "";
    private String category = "";
    private String user = "";
    private String markierung = "Keine Einschränkung";
    private Logik logik = Logik.UND;

}
