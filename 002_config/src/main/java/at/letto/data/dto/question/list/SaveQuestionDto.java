package at.letto.data.dto.question.list;

import at.letto.data.dto.question.QuestionDTO;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Auftrag zum Speichern einer Frage; idTestfrage &gt; 0, wenn die Frage in einem Test bearbeitet wird */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaveQuestionDto {

    private QuestionDTO questionDto;
    private int idUser;
    private int idTestfrage;
}
