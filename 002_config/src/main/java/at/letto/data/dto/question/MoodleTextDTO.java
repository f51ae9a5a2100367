package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Ein Text einer Frage (Fragetext, Feedback, ...) mit seinen eingebetteten Dateien [IMGn] */
@Data
@NoArgsConstructor
public class MoodleTextDTO {

    private long id;
    private String text = "";
    private List<MoodleFileDTO> files = new Vector<>();

    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private QuestionDTO parent;

    public MoodleTextDTO(QuestionDTO parent) {
        this.parent = parent;
    }

    /** setzt den Text (aus dem Editor) */
    @JsonIgnore
    public void setQuestionText(String text) {
        this.text = text;
    }
}
