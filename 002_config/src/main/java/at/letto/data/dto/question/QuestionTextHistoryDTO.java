/*
 * Holds one earlier version of a question's text, linked to its question by idQuestion and stamped
 * with the date datum.
 */
package at.letto.data.dto.question;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ein früherer Stand des Fragetextes */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionTextHistoryDTO {

    private int id;
    private int idQuestion;
    private Date datum;
    private String text;
}
