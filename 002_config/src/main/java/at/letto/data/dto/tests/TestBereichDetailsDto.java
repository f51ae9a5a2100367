/*
 * One area of a test attempt, holding its id, its name and the details of the questions in it.
 */
package at.letto.data.dto.tests;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestBereichDetailsDto {

    private int id;
    private String name;
    private List<TestDetailDto> testDetails = new Vector<>();

}
