package at.letto.export.dto;

import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Basis aller exportierbaren Objekte. Beim Einlesen als ImportExportDto erkennt Jackson an den
 * vorhandenen Feldern, ob eine Kategorie oder eine Frage exportiert wurde.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
        @JsonSubTypes.Type(ExportCategoryV1.class),
        @JsonSubTypes.Type(ExportQuestionV1.class)
})
public abstract class ImportExportDto {
}
