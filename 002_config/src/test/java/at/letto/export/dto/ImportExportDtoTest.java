package at.letto.export.dto;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.tools.JSON;
import at.letto.tools.enums.QuestionType;

import org.junit.jupiter.api.Test;
import org.mapstruct.factory.Mappers;

import static org.junit.jupiter.api.Assertions.*;

/** An export file read back as ImportExportDto gives the exported kind of object. */
class ImportExportDtoTest {

    private final ExportQuestionMapper_V1 mapper = Mappers.getMapper(ExportQuestionMapper_V1.class);

    private QuestionDTO question() {
        QuestionDTO q = new QuestionDTO();
        q.setId(3);
        q.setName("Ohm");
        q.setQuestionType(QuestionType.MoodleClozeCalc);
        q.getQuestionText().setText("U=? [Q0]");
        SubQuestionDTO sq = new SubQuestionDTO(q);
        sq.setName("Q0");
        AnswerDTO a = new AnswerDTO(sq);
        a.setText("R*I");
        a.setFraction(100);
        sq.getAnswers().add(a);
        q.getSubQuestions().add(sq);
        return q;
    }

    @Test
    void exportedQuestionComesBackAsQuestionWithParents() {
        ExportQuestionV1 exp = mapper.map(question(), new CycleAvoidingMappingContext());
        ImportExportDto imp = JSON.jsonToObj(JSON.objToJson(exp), ImportExportDto.class);

        assertInstanceOf(ExportQuestionV1.class, imp);
        QuestionDTO q = mapper.mapDto((ExportQuestionV1) imp, new CycleAvoidingMappingContext());
        assertEquals("Ohm", q.getName());
        assertEquals("U=? [Q0]", q.getQuestionText().getText());
        AnswerDTO a = q.getFirstAnswers().get(0);
        assertEquals("R*I", a.getText());
        assertSame(q.getFirstSubquestion(), a.getParent());
        assertSame(q, a.getParent().getParent());
    }

    @Test
    void exportedCategoryComesBackAsCategoryWithItsTree() {
        ExportCategoryV1 cat = new ExportCategoryV1();
        cat.setName("Elektrotechnik");
        ExportCategoryV1 child = new ExportCategoryV1();
        child.setName("Gleichstrom");
        child.getQuestions().add(mapper.map(question(), new CycleAvoidingMappingContext()));
        cat.getCategories().add(child);

        ImportExportDto imp = JSON.jsonToObj(JSON.objToJson(cat), ImportExportDto.class);

        assertInstanceOf(ExportCategoryV1.class, imp);
        ExportCategoryV1 back = (ExportCategoryV1) imp;
        assertEquals("Gleichstrom", back.getCategories().get(0).getName());
        assertEquals("Ohm", back.getCategories().get(0).getQuestions().get(0).getName());
    }
}
