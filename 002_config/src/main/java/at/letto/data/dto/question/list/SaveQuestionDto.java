package at.letto.data.dto.question.list;

import at.letto.data.dto.enums.SAVEMODE;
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
    /** wie eine in Tests verwendete Frage gespeichert wird; null: nach der Konfiguration des Benutzers */
    private SAVEMODE saveMode;

    public SaveQuestionDto(QuestionDTO questionDto, int idUser, int idTestfrage) {
        this(questionDto, idUser, idTestfrage, null);
    }
}
