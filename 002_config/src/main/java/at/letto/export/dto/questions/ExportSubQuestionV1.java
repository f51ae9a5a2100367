/*
 * Lombok data object for one subquestion of an exported question, with SQMODE, Schwierigkeit and
 * AntwortenMischen enums, grade and plugin info, and its answers and competences as lists that the
 * no-args constructor starts empty.
 */
package at.letto.export.dto.questions;

import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportSubQuestionV1 {

    private long id;
    private String name;
    private SQMODE mode;
    private double grade;
    private Schwierigkeit schwierigkeit;
    private AntwortenMischen antwortenMischen;
    private String pluginInfo;
    private List<ExportAnswerV1> answers = new Vector<>();
    private List<ExportKompetenzV1> kompetenzen = new Vector<>();

}
