/*
 * One question of a test attempt, with its text, its answer as a JSON string (testAntwortJson) and
 * as an object (testAntwort), its points and nextDetailId.
 */
package at.letto.data.dto.tests;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestDetailDto {

    private int id;
    private int idTestFrage;
    /** Fragetext (HTML) mit den Eingabemarken [Q], [Q1], ... */
    private String frage;
    private String testAntwortJson;
    private TestAntwortDto testAntwort;
    private double points;
    private int nextDetailId;

}
