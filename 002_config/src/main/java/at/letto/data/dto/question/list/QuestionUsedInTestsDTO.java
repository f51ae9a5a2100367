/*
 * Names one test, by id, name and path, in which a question is used.
 */
package at.letto.data.dto.question.list;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuestionUsedInTestsDTO {

    private int idTest;
    private String name;
    private String path;

}
