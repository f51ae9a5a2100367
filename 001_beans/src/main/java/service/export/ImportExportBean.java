package service.export;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.edit.restclient.EditService;
import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.FileTransferDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.export.restclient.ExportService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.WebGet;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.FunctionInterfaces;
import at.letto.tools.rest.MsgException;

import beans.CategoryTreeNode;
import beans.DTO;
import beans.QuestionListBean;
import beans.TreeBean;
import beans.login.LoginEdit;
import beans.websocket.WebsocketBean;

import components.Msg;

import conf.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

/**
 * Die Klasse Import/Export Bean stellt die Schnittstelle zum DatenImport und zum DatenExport dar.
 */
@Data
@Named(value="export")
@SessionScoped
public class ImportExportBean implements Serializable {
    /**
     * eindeutige Nummer einer aktu. Datenübertragung
     */
    private String transferId;

    @Inject protected Config       config;

    /** Login-Daten des eingeloggten Users */
    @Inject protected LoginEdit login;

    /** Websocket zur Benachrichtigung der aktuellen Session */
    @Inject WebsocketBean websocketBean;

    /** nötig um aktuellen Tree und Selected auslesen zu können */
    @Inject TreeBean categoryTree;

    /** Hier werden alle Exports aufgehoben, dass diese mehrfach ausgewählt werden können (auch vom Export-Thread) */
    private Map<String, ExportResultDto> exports = Collections.synchronizedMap(new HashMap<>());

    private String idSelExport;

    /** REST-Service um Daten in die DataService-API auszulagern */
    private ExportService exportService;

    /** Mapper, um aus exportierten Json-Objekten LeTTo-Objekte zu machen */
    private ExportMapService exportMapService;

    /** REST-Service um Schreibzugriff auf die Datenbank zu haben */
    private EditService editService;

    /** Hier werden alle Imports aufgehoben, dass diese mehrfach ausgewählt werden können */
    private HashMap<String, ImportResultDto> imports = new HashMap<>();

    private String importName = "";

    /**
     * Aktuelle Position
     */
    private int pos = -1;

    /**
     * Services laden
     * Erzeuge exportMapService für Mappings von exportierten JSON-Objekten
     */
    @PostConstruct
    public void init() {
        exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        editService     = config.getMicroServiceConfiguration().getEditService();
        exportService   = config.getMicroServiceConfiguration().getExportService();
    }

    /**
     * Generiere eindeutige ID für einen Transfer
     * @param name  Name des Transfers bzw. des Datensatzes
     * @return transferID
     */
    public String defineTransferId(String name) {
        String sessId = login.getSessionId();
        String n = name.replaceAll( "-", "_");
        return (sessId + "-"+n+"-"+System.currentTimeMillis()).replaceAll( " ", "_").replaceAll( "/", "_");
     }

    /**
     * Asyncroner Export einer Exportfunktion.<br>
     * Hiermit wird der Export asynchron am Dataservice durchgeführt und Refreshinfo wird über
     * einen Websocket direkt an die aktuelle Session geschickt.<br>
     *
     * @param function    createExportDataService Methode aus der Api-Definition von ExportServiceDefinition
     * @param service     Service des Exportes, zB eventService, jobService, eventgroupService…
     * @param dto         Das zu exportierende DTO Objekt
     * @param name        Name des zu exportierenden Elementes (dient nur zur Ausgabe)
     * @param parameter   Mögliche zusätzliche Parameter
     * @param <S>         Typ des Services (entspricht der DataService Schnittstellendefinition)
     * @param <D>         möglicher Typ des übergebenen Objektes (muss zur Schnittstellendefinition passen)
     */
    public <S,D> void export( FunctionInterfaces.ThreeParameterFunction<S,D,LettoToken,ImportExportDto> function, S service, D dto, String name, Map<String, String> parameter) {
        String sessId = login.getSessionId();
        LettoToken token = login.getToken();
        String backlink = config.getMicroServiceConfiguration().getLeTToProperties().propertyString( "main_uri") + "/info.jsf";
        String transferID = defineTransferId(name);

        // Parameter für den AsyncMode
        HashMap<String, String> params = Stream.of(new String[][] {
                { "cmd", "new"},
                { "target", "testdelay"},
                { "result", "fileurl"},     // Ergebnis in einem File
                { "valid", "1h"},
                { "files", "url"},
                { "delaytime", "2"},        // 2 Sek zuwarten
                { "imageloading", "path.ignore"},   // wir holen uns die Images selber
                { "server", config.getMicroServiceConfiguration().getLeTToProperties().propertyString( "servername")},
                { "backlink", backlink},
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));

        // MicroServiceParams am Server setzen
        params.putAll(login.loadDataserviceParams());

        // noted before the thread starts, so that a quick result is not overwritten
        ExportResultDto ret = new ExportResultDto();
        ret.setResult("Preparing DTO");
        ret.setMsg("");
        exports.put(transferID, ret);

        // Asynchroner Aufruf
        new Thread(() -> {
            try {
                ImportExportDto exp = function.apply(service, dto, token);
                if ( parameter != null)
                    params.putAll(parameter);

                ExportResultDto result = exportService.exportData(exp, transferID, params);
                exports.put(transferID, result );
                websocketBean.inform(sessId+"-refresh");            // Session über den Websocket benachrichtigen
            } catch (Exception e) {
                e.printStackTrace();
                exports.put(transferID, new ExportResultDto(transferID, "", "Fehler beim Export: " + e.getMessage()));
                websocketBean.inform(sessId+"-refresh");
            }
        }).start();

        Msg.info("Ein länger dauernder Prozess wurde am Server gestartet","Die Ergebnisse können später heruntergeladen werden.");
        PrimeFaces.current().ajax().update( new String[]{ "toolbarForm"});
    }

    /**
     * Asyncroner Datenexport einer Exportfunktion.<br>
     * Hiermit wird der Export asynchron am Dataservice durchgeführt und Refreshinfo wird über
     * einen Websocket direkt an die aktuelle Session geschickt.<br>
     *
     * @param function    createExportDataService Methode aus der Api-Definition von ExportServiceDefinition
     * @param service     Service des Exportes, zB eventService, jobService, eventgroupService…
     * @param dto         Das zu exportierende DTO Objekt
     * @param name        Name des zu exportierenden Elementes (dient nur zur Ausgabe)
     * @param cmd         Kommando - wird meist leer sein
     * @param target      Ziel des Export (Über Eingabeparameter)
     * @param delaytime   Verzögerung des Exports (Über Eingabeparameter)
     * @param <S>         Typ des Services (entspricht der DataService Schnittstellendefinition)
     * @param <D>         möglicher Typ des übergebenen Objektes (muss zur Schnittstellendefinition passen)
     */
    public <S,D> void export( FunctionInterfaces.ThreeParameterFunction<S,D,LettoToken,ImportExportDto> function, S service, D dto, String name, String cmd, String target, String delaytime) {
        HashMap<String, String> param = new HashMap<>();
        if ( !Cmd.isEmpty(cmd)) param.put("cmd", cmd);
        if ( !Cmd.isEmpty(target)) param.put("target", target);
        if ( !Cmd.isEmpty(delaytime)) param.put("delaytime", delaytime);

        export( function, service, dto, name, param);
    }

    /**
     * Lädt den Namen aus der Transfer-ID
     * @param transferId
     * @return
     */
    public static String loadName( String transferId ) {
        try {
            return transferId.split("-")[1];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lädt die Transferzeit aus der TransferID
     * @param transferId
     * @return
     */
    public static String loadTime( String transferId ) {
        try {
            long time = Long.parseLong(transferId.split("-")[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return Datum.simpleTimeFormat.format(calendar.getTime());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Weitere Infos zum Export - Wird über Dataservice angerufen
     */
    public void info() {
        Map<String, String> par = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String transferId = par.get("transferId");
        if ( Cmd.isEmpty(transferId)) return;
        if ( transferId.contains("refresh")) return;

        // Status vom Dataservice abfragen
        HashMap<String, String> params = Stream.of(new String[][] {
                { "cmd", "get"},
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
        ExportResultDto ret = exportService.exportData(null, transferId, params);
        exports.put(transferId, ret);
    }

    /**
     * Entfernt eine Transfer Information aus der HashMap
     */
    public void rewmove( String transferId ) {
        exports.remove(transferId);
        if ( exports.size() == 0)
            PrimeFaces.current().ajax().update("toolbarForm");
    }

    /**
     * aktualisieren der Export-Daten aus dem Dataservice
     */
    public void refresh( String transferId ) {
        HashMap<String, String> params = Stream.of(new String[][] {
                { "cmd", "get"},
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
        ExportResultDto ret = exportService.exportData(null, transferId, params);
        exports.put(transferId, ret);
    }

    /**
     * holt die Daten vom xhtml-Dialog-Upload und wertet diese aus
     * @param event
     */
    public void sendImportData(FileUploadEvent event) {
        // 2.) Daten am Computer lokal speichern
        UploadedFile file = event.getFile();
        String transferID = defineTransferId(importName);
        String importPath = config.getMicroServiceConfiguration().getLettoPath() + "/export/import/";
        String filename = importPath + transferID +".txt";
        try (InputStream input = file.getInputStream()) {
            File importDir = new File(importPath).getCanonicalFile();
            importDir.mkdirs();
            File target = new File(filename).getCanonicalFile();
            if (!importDir.equals(target.getParentFile())) {
                Msg.err("Err. beim Speichern der Datei", "" );
                return;
            }
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Msg.err("Err. beim Speichern der Datei", "" );
            return;
        }

        // 3.) Import-DTO erzeugen
        FileTransferDto fileTransferDto = new FileTransferDto();
        fileTransferDto.setFile(new File(filename));
        ImportDto importDto = new ImportDto(fileTransferDto);

        // 4.) Importstatus abfragen
        HashMap<String, String> params = Stream.of(new String[][] {
                { "cmd", "get"},
        }).collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
        ImportResultDto ret = exportService.importData( importDto, transferID, params, null);
        imports.put(transferID, ret);
    }

    /**
     * Import-Daten verarbeiten
     * @param importData
     */
    public void importData( ImportResultDto importData ) {
        ImportExportDto imp = importData.getImportDto();
        if ( imp == null && importData.getGeneratedFile() != null ) {
            // TODO: Relevant ermitteln und richtiges Objekt erzeugen!!
            String json = loadText( importData.getGeneratedFile());
            imp = JSON.jsonToObj(json, ImportExportDto.class);
        }
        if ( imp == null ) return;

        if ( imp instanceof ExportCategoryV1 ) {
            CategoryTreeNode n = categoryTree.getSelNode();
            saveCategory((ExportCategoryV1) imp, n.get().getId());
            exportMapService.map_cat_tree((ExportCategoryV1) imp);
        }

        if ( imp instanceof ExportQuestionV1 q_v1) {
            CategoryTreeNode n = categoryTree.getSelNode();
            saveQuestion(q_v1, n.get().getId());
        }
        // Baum neu laden (Anzahlen, neue Unterkategorien), die Zielkategorie bleibt gewählt
        int idCat = categoryTree.getSelNode().get().getId();
        categoryTree.reloadTree();
        categoryTree.selectCategory(idCat);
    }

    /**
     * Rekursives Speichern einer Kategorie samt Fragen und Unterkategorien
     * @param save
     * @param idParent
     * @return
     */
    private CategoryTreeDto  saveCategory( ExportCategoryV1 save, int idParent ) {
        CategoryTreeDto c = DTO.get(editService.category.insertCategory( idParent, save.getName(),-1, login.getLoginToken()));
        if (c == null) return null; // die Ablehnung (z.B. gleicher Name) ist gemeldet
        save.getQuestions().forEach( q -> saveQuestion(q, c.getId()));
        save.getCategories().forEach( child -> {
            saveCategory(child, c.getId());
        });

        return c;
    }

    /** Speichern einer exportierten Frage als neue Frage in der Kategorie idCat */
    private void saveQuestion( ExportQuestionV1 q, int idCat ) {
        SaveQuestionDto saveQ = new SaveQuestionDto();
        QuestionDTO qDto = exportMapService.map_to_questionDto(q );
        QuestionListBean.clearIDs(qDto);
        qDto.setIdCategory(idCat);
        saveQ.setQuestionDto(qDto);
        saveQ.setIdUser(login.getToken().getIdUser());
        editService.question.saveQuestion(saveQ,login.getLoginToken());
    }

    /**
     * Laden der Daten aus den Files / URL / etc...
     * @param dto
     * @return
     */
    private String loadText(FileTransferDto dto ) {
        String source = "";
        File inFile = null;
        if ( !Cmd.isEmpty(dto.getFilePath())) {
            String path = dto.getFilePath().trim();
            if ( path != null && path.length() > 0) {
                source += (source.length() > 0 ? "," : "") + path;
                inFile = new File(config.getMicroServiceConfiguration().getLettoPath() + "/" + path);
                if (inFile.exists() && inFile.isFile()) {
                    try {
                        return Files.lines(inFile.toPath()).collect(Collectors.joining("\n"));
                    } catch (Exception ignore) {}
                }
            }
        } else if ( !Cmd.isEmpty(dto.getUrl())) {
            String url = dto.getUrl().trim();
            if ( url != null && url.length() > 0) {
                return WebGet.readURL(url).stream().collect(Collectors.joining("\n"));
            }
        } else if ( !Cmd.isEmpty(dto.getUrl())) {
            throw new MsgException("err.import.noBase64allowed");
        }

        return dto.getContent();
    }

    public String getServer() {
        return config.getMicroServiceConfiguration().getLeTToProperties().propertyString("servername");
    }
}
