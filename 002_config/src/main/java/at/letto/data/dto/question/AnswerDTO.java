package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Antwort einer Teilfrage */
@Data
@NoArgsConstructor
public class AnswerDTO {

    private int id;
    /** Antworttext, bei Zuordnungen die linke Seite */
    private String text = "";
    /** bei Zuordnungen die rechte Seite */
    private String answer = "";
    private String feedback = "";
    /** Bewertung in Prozent, -100..100 */
    private double fraction;
    private String einheit = "";
    private String tolerance = "";
    private String maxima = "";

    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private SubQuestionDTO parent;

    public AnswerDTO(SubQuestionDTO parent) {
        this.parent = parent;
    }

    /** Multiple-Choice: angekreuzt ist eine Antwort mit positiver Bewertung */
    @JsonIgnore
    public boolean isCheck() {
        return fraction > 0;
    }

    /** Multiple-Choice: angekreuzt gibt 100%, sonst 0%; autoFraction verteilt danach die Prozente */
    @JsonIgnore
    public void setCheck(boolean check) {
        fraction = check ? 100 : 0;
    }
}
