/*
 * Maps a question tree to the V1 export types and back with MapStruct, using one method per type
 * in each direction. Each call takes a CycleAvoidingMappingContext, which MapStruct passes down to
 * the nested mappings, so an object met twice is mapped only once. Target properties with no
 * source are ignored instead of reported. After a QuestionDTO is mapped back, addBackReferences
 * links subquestions, answers, competences, texts, files and dataset definitions to their parents.
 */
package at.letto.data.mapper;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.export.dto.questions.ExportAnswerV1;
import at.letto.export.dto.questions.ExportDatasetDefinitionV1;
import at.letto.export.dto.questions.ExportImageV1;
import at.letto.export.dto.questions.ExportKompetenzV1;
import at.letto.export.dto.questions.ExportMoodleFileV1;
import at.letto.export.dto.questions.ExportMoodleTextV1;
import at.letto.export.dto.questions.ExportQuestionCommentV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.dto.questions.ExportSubQuestionV1;

import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.ReportingPolicy;

/**
 * Abbildung einer Frage auf das Exportformat V1 und zurück. Rückverweise auf Eltern werden nicht
 * exportiert, sondern beim Zurückabbilden wieder gesetzt.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ExportQuestionMapper_V1 {

    /**
     * Pass a new context for each export. A reused context would return targets from an earlier
     * mapping for the same source objects.
     */
    ExportQuestionV1 map(QuestionDTO q, @Context CycleAvoidingMappingContext ctx);
    ExportSubQuestionV1 map(SubQuestionDTO sq, @Context CycleAvoidingMappingContext ctx);
    ExportAnswerV1 map(AnswerDTO a, @Context CycleAvoidingMappingContext ctx);
    ExportKompetenzV1 map(KompetenzSubquestionDTO k, @Context CycleAvoidingMappingContext ctx);
    ExportMoodleTextV1 map(MoodleTextDTO t, @Context CycleAvoidingMappingContext ctx);
    ExportMoodleFileV1 map(MoodleFileDTO f, @Context CycleAvoidingMappingContext ctx);
    ExportImageV1 map(ImageDTO i, @Context CycleAvoidingMappingContext ctx);
    ExportDatasetDefinitionV1 map(DatasetDefinitionDTO d, @Context CycleAvoidingMappingContext ctx);
    ExportQuestionCommentV1 map(QuestionCommentDTO c, @Context CycleAvoidingMappingContext ctx);

    /**
     * mapDto builds a QuestionDTO from an export without the Jackson converter, so the new
     * question has no saved state. changed() returns true until resetChanged is called.
     */
    QuestionDTO mapDto(ExportQuestionV1 q, @Context CycleAvoidingMappingContext ctx);
    SubQuestionDTO mapDto(ExportSubQuestionV1 sq, @Context CycleAvoidingMappingContext ctx);
    AnswerDTO mapDto(ExportAnswerV1 a, @Context CycleAvoidingMappingContext ctx);
    KompetenzSubquestionDTO mapDto(ExportKompetenzV1 k, @Context CycleAvoidingMappingContext ctx);
    MoodleTextDTO mapDto(ExportMoodleTextV1 t, @Context CycleAvoidingMappingContext ctx);
    MoodleFileDTO mapDto(ExportMoodleFileV1 f, @Context CycleAvoidingMappingContext ctx);
    ImageDTO mapDto(ExportImageV1 i, @Context CycleAvoidingMappingContext ctx);
    DatasetDefinitionDTO mapDto(ExportDatasetDefinitionV1 d, @Context CycleAvoidingMappingContext ctx);
    QuestionCommentDTO mapDto(ExportQuestionCommentV1 c, @Context CycleAvoidingMappingContext ctx);

    /** Nach dem Zurückabbilden zeigen alle Kinder wieder auf ihre Eltern */
    @AfterMapping
    default void setBackReferences(@MappingTarget QuestionDTO q) {
        // This runs after the QuestionDTO and its lists are filled, so every child found in those
        // lists gets its parent set in one pass.
        q.addBackReferences();
    }
}
