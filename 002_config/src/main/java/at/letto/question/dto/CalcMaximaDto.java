/*
 * Lombok data holder pairing a message text msg with a QuestionDTO field q.
 */
package at.letto.question.dto;

import at.letto.data.dto.question.QuestionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcMaximaDto {

    private String msg;
    private QuestionDTO q;

}
