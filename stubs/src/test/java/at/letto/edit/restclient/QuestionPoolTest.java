package at.letto.edit.restclient;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the question pool the teacher's jobs rest on (seed: question 201 is used in test 31, category 4 holds questions, 5 is empty). */
class QuestionPoolTest {

    private final EditService edit = new EditService("");
    private String lehrer;

    @BeforeEach
    void setUp() {
        EditStore.reset();
        lehrer = LettoToken.create("lehrer", 1, 1, "htl", List.of("teacher"), "de",
                new Date(System.currentTimeMillis() + 3_600_000), EditStore.settings.getJwtSecret()).getToken();
    }

    @Test
    void savingAQuestionUsedInATestAsksFirstAndSplitKeepsTheTestsVersion() {
        QuestionDTO q = edit.question.loadQuestion(201, lehrer).getData();
        String alt = q.getQuestionText().getText();
        q.getQuestionText().setText("<p>neu</p>");

        DtoAndMsg<QuestionDTO> ret = edit.question.saveQuestion(new SaveQuestionDto(q, 0, 0), lehrer);
        assertEquals("dialogSave", ret.getMsg().getMeldung());
        assertNull(ret.getData());
        assertEquals(alt, EditStore.get().question(201).orElseThrow().getQuestionText().getText());

        edit.conf.saveConf("questChangeTestSolved", "2", lehrer);          // SPLIT
        ret = edit.question.saveQuestion(new SaveQuestionDto(q, 0, 0), lehrer);
        assertTrue(ret.checkOk());
        assertEquals("<p>neu</p>", EditStore.get().question(201).orElseThrow().getQuestionText().getText());
        TestFrageDto tf = TestData.fragen(TestData.test(EditStore.get(), 31)).filter(f -> f.getId() == 61).findFirst().orElseThrow();
        assertNotEquals(201, tf.getIdQuestion());
        assertEquals(alt, EditStore.get().question(tf.getIdQuestion()).orElseThrow().getQuestionText().getText());
    }

    @Test
    void aCategoryThatIsNotEmptyIsOnlyDeletedWhenForced() {
        assertFalse(edit.category.deleteCategory(4, false, lehrer).checkOk());
        assertTrue(EditStore.get().kategorie(4).isPresent());

        assertTrue(edit.category.deleteCategory(5, false, lehrer).checkOk());
        assertTrue(edit.category.deleteCategory(4, true, lehrer).checkOk());
        assertFalse(EditStore.get().kategorie(4).isPresent());
        assertEquals(0, EditStore.get().question(101).orElseThrow().getIdCategory());
    }
}
