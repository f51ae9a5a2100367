package at.letto.data.dto.question.list;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Treffer einer Fragensuche mit dem Kategoriepfad der Frage */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QuestionSearchResultDto extends QuestionListDTO {

    private String path;
}
