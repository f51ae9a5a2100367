package at.letto.export.restclient;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.category.ExportCategoryV1;
import org.junit.jupiter.api.Test;
import org.mapstruct.factory.Mappers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** What the export server writes, its import reads back as the same category. */
class RestExportServiceTest {

    @Test
    void exportThenImportGivesTheSameCategory() {
        QuestionDTO q = new QuestionDTO();
        q.setId(7);
        q.setName("Ohmsches Gesetz");
        q.setMaxima("I: U/R;");
        q.getQuestionText().setText("<p>Berechne I.</p>");
        ExportCategoryV1 unter = new ExportCategoryV1();
        unter.setId(3);
        unter.setName("Widerstände");
        unter.setLevel("Grundlagen");
        unter.getQuestions().add(Mappers.getMapper(ExportQuestionMapper_V1.class).map(q, new CycleAvoidingMappingContext()));
        ExportCategoryV1 cat = new ExportCategoryV1();
        cat.setId(2);
        cat.setName("Elektrotechnik");
        cat.setEinheitenKorrText("useEinheiten=true");
        cat.getCategories().add(unter);

        RestExportService service = new RestExportService("", "user", "");
        String id = "sess-Export_Test-" + System.nanoTime();
        ExportResultDto ret = service.exportData(cat, id, new HashMap<>(Map.of("cmd", "new", "valid", "1h")));
        assertTrue(ret.getResult().endsWith(".json"), ret.getResult());
        assertEquals(ret, service.exportData(null, id, new HashMap<>(Map.of("cmd", "get"))));

        File f = new File(service.folder, ret.getResult().substring(ret.getResult().lastIndexOf('/') + 1));
        ImportResultDto imp = service.importData(new ImportDto(new FileTransferDto(f, null, null, null)), "imp-" + id, new HashMap<>(), null);
        assertEquals(cat, imp.getImportDto());
        f.delete();
    }
}
