/*
 * Holds one subquestion of a QuestionDTO, with its mode, weight, difficulty, answer shuffling,
 * plugin info, answers and competences, plus a link back to the owning question.
 */
package at.letto.data.dto.question;

import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Teilfrage einer Frage mit ihren Antworten und Kompetenzen */
@Data
@NoArgsConstructor
public class SubQuestionDTO {

    private long id;
    private String name = "";
    private SQMODE mode;
    /** Gewichtung (Punkte) der Teilfrage */
    private double grade = 1.0;
    private Schwierigkeit schwierigkeit;
    private AntwortenMischen antwortenMischen;
    private String pluginInfo = "";
    private List<AnswerDTO> answers = new Vector<>();
    private List<KompetenzSubquestionDTO> kompetenzen = new Vector<>();

    /**
     * Link back to the owning question. It is left out of JSON, toString and equals so that
     * serializing or comparing does not recurse into the parent; QuestionDTO.addBackReferences
     * sets it again after loading.
     */
    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private QuestionDTO parent;

    public SubQuestionDTO(QuestionDTO parent) {
        this.parent = parent;
    }

    /**
     * Takes over each given answer and points its parent at this subquestion. A null array throws
     * a NullPointerException in the loop.
     */
    public SubQuestionDTO(QuestionDTO parent, AnswerDTO[] answers) {
        this.parent = parent;
        for (AnswerDTO a : answers) {
            a.setParent(this);
            this.answers.add(a);
        }
    }
}
