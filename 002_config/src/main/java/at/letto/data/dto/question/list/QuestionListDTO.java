package at.letto.data.dto.question.list;

import at.letto.tools.enums.QuestionType;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Eine Frage in der Fragenliste einer Kategorie */
@Data
@NoArgsConstructor
public class QuestionListDTO {

    private int id;
    private String name;
    private QuestionType questionType;
    /** Besitzer der Frage, bei einer LinkedQuestion die Id der verlinkten Frage */
    private long idUser;
    private int idCategory;
    private Boolean hidden = false;
    private String licenceKey;
    private QuestionCommentDTO questionComment;
    private List<QuestionKompetenzDTO> kompetenzen = new Vector<>();
    private List<QuestionUsedInTestsDTO> usedInTests = new Vector<>();
}
