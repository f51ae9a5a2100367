/*
 * Links a question by idQuestion to a competence of a topic (idThema), with the competence text
 * and its level.
 */
package at.letto.data.dto.question.list;

import at.letto.tools.enums.Level;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionKompetenzDTO {

    private int id;
    private int idQuestion;
    private int idThema;
    private String kompetenz;
    private Level level;

}
