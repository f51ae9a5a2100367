/*
 * Holds the answers given for one subquestion, which is identified by the string sq.
 */
package at.letto.data.dto.tests.testAnswer;

import java.util.List;
import java.util.Vector;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestAntwortSqDto {

    private String sq;
    private List<TestAnswerDetailDto> antworten = new Vector<>();
    /**
     * Link back to the enclosing answer. It is left out of JSON, toString and equals so that
     * serializing or comparing does not recurse into the parent.
     */
    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private TestAntwortDto parent;

}
