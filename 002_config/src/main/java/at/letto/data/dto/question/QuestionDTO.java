package at.letto.data.dto.question;

import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.tools.enums.QuestionType;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Eine Frage mit Teilfragen, Texten (Index 0 Fragetext, 1 allgemeines Feedback) und Datensätzen.<br>
 * Die Frage merkt sich den Zustand beim Laden bzw. beim letzten {@link #resetChanged()}; {@link #changed()}
 * vergleicht damit, damit der Editor nur speichert, wenn sich wirklich etwas geändert hat.
 * Beim Einlesen aus JSON werden die Rückverweise der Kinder gesetzt und der geladene Zustand gemerkt.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@JsonDeserialize(converter = QuestionDTO.AfterLoad.class)
public class QuestionDTO {

    /** Fragen sind gleich, wenn sie dieselbe Id haben (zB Fragen-History) */
    @EqualsAndHashCode.Include
    private int id;
    private String name;
    private QuestionType questionType;
    private int idCategory;
    /** Position der Frage in ihrer Kategorie */
    private int orderColumn;
    /** Besitzer der Frage, bei einer LinkedQuestion die Id der verlinkten Frage */
    private long idUser;
    private Boolean hidden = false;
    private String licenceKey;
    private String questionInfo;
    private QuestionCommentDTO questionComment;
    private double punkte = 1.0;
    /** Abzug bei falscher Einheit, 0..1 */
    private double unitPenalty = 0;
    private String maxima = "";
    /** Plugin-Definitionen der Frage als Text */
    private String plugins = "";
    private List<SubQuestionDTO> subQuestions = new Vector<>();
    private List<MoodleTextDTO> moodleTexte = new Vector<>();
    private List<DatasetDefinitionDTO> datasetDefinitions = new Vector<>();

    /** gespeicherter Zustand für die Änderungserkennung, null wenn die Frage noch nie geladen/gespeichert wurde */
    @JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
    private transient String savedState;
    @JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
    private transient String savedMaxima;
    @JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
    private transient String savedPlugins;

    private static final ObjectMapper STATE_MAPPER = new ObjectMapper();

    /** Text mit Index i, fehlende Texte werden angelegt */
    private MoodleTextDTO text(int i) {
        while (moodleTexte.size() <= i) moodleTexte.add(new MoodleTextDTO(this));
        return moodleTexte.get(i);
    }

    /** Fragetext (Text 0) */
    @JsonIgnore
    public MoodleTextDTO getQuestionText() { return text(0); }

    /** allgemeines Feedback (Text 1) */
    @JsonIgnore
    public MoodleTextDTO getGeneralFeedback() { return text(1); }

    /** erste Teilfrage oder null, wenn die Frage keine Teilfragen hat */
    @JsonIgnore
    public SubQuestionDTO getFirstSubquestion() {
        return subQuestions == null || subQuestions.isEmpty() ? null : subQuestions.get(0);
    }

    /** Antworten der ersten Teilfrage */
    @JsonIgnore
    public List<AnswerDTO> getFirstAnswers() {
        SubQuestionDTO sq = getFirstSubquestion();
        return sq == null ? new Vector<>() : sq.getAnswers();
    }

    /** Setzt die Rückverweise aller Kinder auf ihre Eltern */
    public void addBackReferences() {
        if (subQuestions != null) subQuestions.forEach(sq -> {
            sq.setParent(this);
            sq.getAnswers().forEach(a -> a.setParent(sq));
            sq.getKompetenzen().forEach(k -> k.setParent(sq));
        });
        if (moodleTexte != null) moodleTexte.forEach(t -> {
            t.setParent(this);
            t.getFiles().forEach(f -> f.setParent(t));
        });
        if (datasetDefinitions != null) datasetDefinitions.forEach(ds -> ds.setParent(this));
    }

    /** aktueller Zustand der ganzen Frage (ohne Rückverweise) als JSON */
    private String state() {
        try {
            return STATE_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Merkt den aktuellen Zustand als gespeichert */
    public void resetChanged() {
        savedState   = state();
        savedMaxima  = maxima;
        savedPlugins = plugins;
    }

    /** true, wenn sich die Frage seit dem Laden bzw. dem letzten resetChanged geändert hat */
    public boolean changed() {
        return savedState == null || !savedState.equals(state());
    }

    /** true, wenn sich das Maxima-Feld der Frage geändert hat */
    @JsonIgnore
    public boolean isMaximaChanged() {
        return savedState == null || !Objects.equals(savedMaxima, maxima);
    }

    /** true, wenn sich die Plugin-Definitionen der Frage geändert haben */
    @JsonIgnore
    public boolean isPluginChanged() {
        return savedState == null || !Objects.equals(savedPlugins, plugins);
    }

    /** Nach dem Einlesen aus JSON: Rückverweise setzen und den geladenen Zustand als gespeichert merken */
    public static class AfterLoad extends StdConverter<QuestionDTO, QuestionDTO> {
        @Override
        public QuestionDTO convert(QuestionDTO q) {
            q.addBackReferences();
            q.resetChanged();
            return q;
        }
    }
}
