package at.letto.data.dto.question;

import at.letto.tools.enums.QuestionType;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The editor saves a question only when it changed since it was loaded or last saved. */
class QuestionDTOChangedTest {

    private final ObjectMapper json = new ObjectMapper();

    private QuestionDTO loaded() throws Exception {
        QuestionDTO q = new QuestionDTO();
        q.setId(7);
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        q.setMaxima("a:1;");
        q.getQuestionText().setText("Text [Q0]");
        SubQuestionDTO sq = new SubQuestionDTO(q);
        sq.setName("Q0");
        sq.getAnswers().add(new AnswerDTO(sq));
        q.getSubQuestions().add(sq);
        // as the edit service hands it out: through JSON
        return json.readValue(json.writeValueAsString(q), QuestionDTO.class);
    }

    @Test
    void deepEditIsAChangeUntilReset() throws Exception {
        QuestionDTO q = loaded();
        q.getFirstAnswers().get(0).setText("42");
        assertTrue(q.changed());
        assertFalse(q.isMaximaChanged());
        q.resetChanged();
        assertFalse(q.changed());
    }
}
