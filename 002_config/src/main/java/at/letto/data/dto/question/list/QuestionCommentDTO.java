/*
 * Holds a comment on a question, with an icon type and a message text that defaults to empty.
 */
package at.letto.data.dto.question.list;

import at.letto.tools.enums.IconType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionCommentDTO {

    private int id;
    private int idQuestion;
    private IconType icon;
    private String message = "";

}
