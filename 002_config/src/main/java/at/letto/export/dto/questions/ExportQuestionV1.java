/*
 * Transfer object for one question in an import or export, holding its settings and three nested
 * lists: subquestions, texts with their files, and dataset definitions. The no-args constructor
 * starts the lists empty, but the all-args constructor takes them as given. equals ignores
 * superclass fields.
 */
package at.letto.export.dto.questions;

import at.letto.export.dto.ImportExportDto;
import at.letto.tools.enums.QuestionType;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ExportQuestionV1 extends ImportExportDto {

    private int id;
    private String name;
    private QuestionType questionType;
    private int idCategory;
    private long idUser;
    /**
     * An object Boolean, so it can be null as well as true or false.
     */
    private Boolean hidden;
    private String licenceKey;
    private String questionInfo;
    private ExportQuestionCommentV1 questionComment;
    private double punkte;
    private double unitPenalty;
    private String maxima;
    private String plugins;
    private List<ExportSubQuestionV1> subQuestions = new Vector<>();
    private List<ExportMoodleTextV1> moodleTexte = new Vector<>();
    private List<ExportDatasetDefinitionV1> datasetDefinitions = new Vector<>();

}
