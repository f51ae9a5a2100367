package at.letto.export.restclient;

import at.letto.config.LeTToProperties;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.edit.restclient.EditStore;
import at.letto.export.dto.*;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mapstruct.factory.Mappers;

/**
 * STAND-IN for the REST client of the LeTTo export server, which can't be had here. Exports are
 * written at once as files into the folder of the setting pathExport (letto.properties; without it
 * a folder letto/export in the temp directory) and are given as URL webPathExport/&lt;file&gt; (the web
 * application must serve that path from the folder). A print request (params print_*) gets a plain
 * text document of the mapped questions (TextDruck), since a PDF/TeX renderer is not rebuilt; any
 * other export is the JSON of the exported object, which importData reads back. An export is kept
 * for the time of the parameter valid (e.g. 30m, 1h, 2d; default 1h), then its file is deleted.
 */
public class RestExportService implements ExportService {

    /** an export of the server: its answer, until when it is kept, its file */
    private record Eintrag(ExportResultDto result, long gueltigBis, File file) { }

    /** the exports of the server by transfer id (shared by all clients, as one server) */
    private static final Map<String, Eintrag> exporte = new ConcurrentHashMap<>();

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static final Pattern VALID = Pattern.compile("^\\s*(\\d+)\\s*([smhd])\\s*$");

    private final String uri, user, password;
    /** the folder of the export files */
    final File folder;
    private final String webPath;

    public RestExportService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
        LeTToProperties p = new LeTToProperties(new HashMap<>());
        String path = p.propertyString("pathExport");
        this.folder = path == null || path.isBlank() ? new File(System.getProperty("java.io.tmpdir"), "letto/export") : new File(path);
        String web = p.propertyString("webPathExport");
        this.webPath = web == null || web.isBlank() ? "/export" : web.replaceAll("/+$", "");
    }

    @Override
    public ExportResultDto exportData(ImportExportDto dto, String transferId, HashMap<String, String> params) {
        String cmd = params == null ? "" : params.getOrDefault("cmd", "");
        if ("new".equals(cmd)) return neu(dto, transferId, params);
        if ("get".equals(cmd)) return status(transferId);
        return new ExportResultDto(transferId, "", "Unbekanntes Kommando '" + cmd + "'");
    }

    private ExportResultDto neu(ImportExportDto dto, String transferId, HashMap<String, String> params) {
        if (dto == null) return merke(transferId, new ExportResultDto(transferId, "", "Fehler: Nichts zu exportieren"), 0, null);
        if (dto instanceof ExportCategoryV1 c) fragenLaden(c);
        boolean druck = params.keySet().stream().anyMatch(k -> k.startsWith("print_"));
        String name = transferId.replaceAll("[^A-Za-z0-9_.-]", "_") + (druck ? ".txt" : ".json");
        File f = new File(folder, name);
        long bis = System.currentTimeMillis() + gueltigkeit(params.get("valid"));
        try {
            Files.createDirectories(folder.toPath());
            String inhalt = druck ? TextDruck.druck(dto, params) : mapper.writeValueAsString(dto);
            Files.writeString(f.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return merke(transferId, new ExportResultDto(transferId, "", "Fehler beim Export: " + e.getMessage()), bis, null);
        }
        String msg = "fertig, gültig bis " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(bis));
        return merke(transferId, new ExportResultDto(transferId, webPath + "/" + name, msg), bis, f);
    }

    /** The web application sends categories without questions (ExportMapService.map_cat_v1); as the export server
     *  loads them from the data service (params dataservice*), they come here from the edit stand-in's store. */
    private static void fragenLaden(ExportCategoryV1 c) {
        ExportQuestionMapper_V1 m = Mappers.getMapper(ExportQuestionMapper_V1.class);
        if (c.getQuestions().isEmpty()) EditStore.get().getQuestions().stream().filter(q -> c.getId() > 0 && q.getIdCategory() == c.getId())
                .sorted(Comparator.comparingInt(QuestionDTO::getOrderColumn))
                .forEach(q -> c.getQuestions().add(m.map(q, new CycleAvoidingMappingContext())));
        c.getCategories().forEach(RestExportService::fragenLaden);
    }

    private static ExportResultDto merke(String transferId, ExportResultDto r, long bis, File f) {
        exporte.put(transferId, new Eintrag(r, bis, f));
        return r;
    }

    /** The state of an export; an export past its time is deleted. */
    private static ExportResultDto status(String transferId) {
        Eintrag e = exporte.get(transferId);
        if (e == null) return new ExportResultDto(transferId, "", "Export nicht gefunden");
        if (e.file() != null && System.currentTimeMillis() > e.gueltigBis()) {
            e.file().delete();
            exporte.remove(transferId);
            return new ExportResultDto(transferId, "", "abgelaufen");
        }
        return new ExportResultDto(transferId, e.result().getResult(), e.result().getMsg());
    }

    /** "30m", "1h", "2d" ... in ms; 1h when missing or unreadable */
    private static long gueltigkeit(String valid) {
        Matcher m = VALID.matcher(valid == null ? "" : valid);
        if (!m.matches()) return 3600_000L;
        long n = Long.parseLong(m.group(1));
        return n * switch (m.group(2)) { case "s" -> 1000L; case "m" -> 60_000L; case "d" -> 86_400_000L; default -> 3600_000L; };
    }

    @Override
    public ImportResultDto importData(ImportDto dto, String transferId, HashMap<String, String> params, byte[] data) {
        String json;
        File file = null;
        try {
            FileTransferDto ft = dto == null ? null : dto.getFile();
            if (ft != null && ft.getFile() != null) file = ft.getFile();
            else if (ft != null && ft.getFilePath() != null && !ft.getFilePath().isBlank()) file = new File(ft.getFilePath());
            if (file != null) json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            else if (ft != null && ft.getContent() != null) json = ft.getContent();
            else if (data != null) json = new String(data, StandardCharsets.UTF_8);
            else return new ImportResultDto(null, null, "Fehler: Keine Datei zum Importieren");
        } catch (Exception e) {
            return new ImportResultDto(null, null, "Fehler: Die Datei kann nicht gelesen werden: " + e.getMessage());
        }
        ImportExportDto imp;
        try {
            imp = mapper.readValue(json, ImportExportDto.class);
            if (imp == null) throw new IllegalArgumentException("leer");
        } catch (Exception e) {
            return new ImportResultDto(null, null, "Fehler: Die Datei ist kein LeTTo-Export: " + e.getMessage());
        }
        String msg = imp instanceof ExportCategoryV1 c
                ? "Kategorie " + c.getName() + " mit " + c.getQuestions().size() + " Fragen und " + c.getCategories().size() + " Unterkategorien"
                : "Frage " + ((ExportQuestionV1) imp).getName();
        return new ImportResultDto(imp, new FileTransferDto(file, null, null, json), msg);
    }
}
