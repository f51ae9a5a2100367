/*
 * Lombok data object for a comment on an exported question, holding the question's id, an IconType
 * and the message.
 */
package at.letto.export.dto.questions;

import at.letto.tools.enums.IconType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportQuestionCommentV1 {

    private int id;
    private int idQuestion;
    private IconType icon;
    private String message;

}
