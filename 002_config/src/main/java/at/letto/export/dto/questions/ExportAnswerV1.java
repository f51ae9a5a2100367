/*
 * Lombok data object for one answer of an exported subquestion, with text, feedback, fraction,
 * unit, tolerance and maxima.
 */
package at.letto.export.dto.questions;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportAnswerV1 {

    private int id;
    private String text;
    private String answer;
    private String feedback;
    private double fraction;
    private String einheit;
    private String tolerance;
    private String maxima;

}
