package at.letto.question.restclient;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.edit.restclient.EditStore;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.security.LettoToken;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The question server computes each dataset number from the question's datasets and reports formula errors. */
class QuestionRestServiceTest {

    private final QuestionRestService service = new QuestionRestService("", "user", "");
    private String token;

    @BeforeEach
    void setUp() {
        token = LettoToken.create("lehrer", 1, 1, "htl", List.of("teacher"), "de",
                new Date(System.currentTimeMillis() + 3_600_000), EditStore.settings.getJwtSecret()).getToken();
    }

    /** U = 10, 20, 30 V (SI items), R = 5 Ω; Maxima and answer use them. */
    private static QuestionDTO frage(int id, String maxima) {
        QuestionDTO q = new QuestionDTO();
        q.setId(id);
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        q.setMaxima(maxima);
        DatasetDefinitionDTO u = new DatasetDefinitionDTO();
        u.setName("U"); u.setEinheit("V"); u.setItems("10;20;30");
        DatasetDefinitionDTO r = new DatasetDefinitionDTO();
        r.setName("R"); r.setEinheit("Ω"); r.setItems("5");
        q.getDatasetDefinitions().addAll(List.of(u, r));
        SubQuestionDTO sq = new SubQuestionDTO(q);
        sq.setName("Q1");
        sq.setMode(SQMODE.CALCULATED);
        AnswerDTO a = new AnswerDTO(sq);
        a.setText("U/R");
        a.setEinheit("mA");
        sq.getAnswers().add(a);
        q.getSubQuestions().add(sq);
        return q;
    }

    @Test
    void resultsAreComputedFromTheValuesOfEachDataset() {
        assertTrue(service.saveQuestionDto(frage(9001, "I: U/R;\nP: U*I;"), token).checkOk());

        Map<String, DatasetItem> ds2 = service.loadResult(9001, 1, token).getData();
        assertEquals("4000 mA", ds2.get("Q1").getWert());
        assertEquals(80.0, Double.parseDouble(ds2.get("P").getWert().split(" ")[0]), 1e-9);
        // dataset number 4 takes the first of the 3 items again
        assertEquals("2000 mA", service.loadResult(9001, 3, token).getData().get("Q1").getWert());
    }

    @Test
    void aFormulaErrorComesBackAsTheMessageOfTheMaximaRun() {
        service.saveQuestionDto(frage(9002, "I: U/(R-R);\nP: U*;"), token);

        CalcMaximaDto ret = service.calcMaxima(9002, false, token).getData();
        assertTrue(ret.getMsg().contains("P: U*"), ret.getMsg());
        assertTrue(ret.getMsg().contains("I: U/(R-R)"), ret.getMsg());
        assertTrue(service.loadResult(9002, 0, token).getData().get("P").getWert().startsWith("Fehler"));
        assertEquals(9002, ret.getQ().getId());
    }
}
