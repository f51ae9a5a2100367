/*
 * Holds one entered input as a plain string within a subquestion's answers.
 */
package at.letto.data.dto.tests.testAnswer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestAnswerDetailDto {

    private String input;

}
