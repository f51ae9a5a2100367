/*
 * Holds the state of the question editor for one session: the current question q, its selected
 * subquestion sq and the selected answer, plus the plugin list, the preview and the dataset
 * results that belong to q. showQuestion loads a question through the edit REST service, either
 * locally or from a remote server, and pushes its texts into the browser editors with PrimeFaces
 * scripts. Browser callbacks read request parameters such as "index", "val" and "id" to pick one
 * of q.getMoodleTexte(), change it, store images at the image service or show plugin images in the
 * preview bean. Actions that need stored data (changeName, onMaxima, loadVorschau) call
 * saveQuestion first, and they stop when it opens a confirmation dialog. After a save the returned
 * question replaces q, and selectSubQuestionAgain finds sq and the answer again by subquestion
 * name and answer position.
 */
package beans;

import at.letto.ServerConfiguration;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.enums.SAVEMODE;
import at.letto.data.dto.enums.SHOWMODE;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionSearchResultDto;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.FremdEditService;
import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.VarHash;
import at.letto.math.calculate.Calculate;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.math.plugins.PluginInfo;
import at.letto.plugins.dto.PluginQuestionDto;
import at.letto.plugins.dto.PluginSubQuestionDto;
import at.letto.plugins.restclient.PluginManagerService;
import at.letto.question.dto.CalcMaximaDto;
import at.letto.question.dto.VarHashes;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.enums.AntwortenMischen;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.enums.Schwierigkeit;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import beans.login.LoginEdit;
import beans.preview.PreviewBean;
import beans.tools.QuestionService;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringEscapeUtils;
import org.modelmapper.ModelMapper;
import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.file.UploadedFile;

import plugins.service.LettoQuestionPlugin;

// Dieses Managed Bean beschreibt den Editor, in dem eine Frage behandelt wird

@Named("editQuestion")
@SessionScoped
public class EditQuestionBean extends EditBase implements Serializable {

    /**
     * Captures the number of an image tag such as "[IMG3]". setPreview uses only the first match
     * in a text: "[IMG3]" previews file 3 if that text has more than three files.
     */
    private static Pattern imgPattern = Pattern.compile("\\[IMG([0-9]+)\\]");


    /**
     * login supplies the token for every REST call made here. config supplies the microservice
     * configuration that init reads the service clients from.
     */
    @Inject private LoginEdit login;
    @Inject private Config config;

    @Inject private PreviewBean preview;          // Vorschau
    @Inject private TreeBean tree;                // Kategorienbaum
    @Inject private ToolbarBean tb;               // Toolbar
    @Inject private KompetenzQuestionZuordnung kompQ;   // Kompetenzzuordnung
    @Inject private QuestionListBean questionList;        // Liste mit den ausgewählten Fragen
    @Inject private DatasetBean datasetBean;

    /**
     * Set in init. Used to load and save questions and to load the text history.
     */
    private EditService editService;

    /**
     * Microservice configuration cached in init. showQuestion also uses it to build a
     * FremdEditService for remote loads.
     */
    private MicroServiceConfiguration mc;
    /**
     * Created with new rather than injected, so it is a different object from the injected
     * preview.
     */
    private PreviewBean previewFeedback = new PreviewBean();    // PreviewBean für die Generalfeedback-Darstellung

    private int idCategory;       // aktuelle Kategorie, in der die ausgewählte Frage sitzt
    /**
     * Index of the dataset shown in the preview dialog. loadVorschau resets it to 0, and
     * changeDataset keeps it within 0 to 39.
     */
    private int dsNr = 0;         // Aktuelles Dataset, das ausgewählt ist

    /**
     * Passed by saveQuestion() into the SaveQuestionDto, so a save made from the test editor
     * refers to that test question.
     */
    private int idTestquestion = 0; // in der Klausurbearbeitung gewählte idTestfrage

    /**
     * q, sq and selectedAnswer belong together. sq and the parent of selectedAnswer are normally
     * subquestions of q. showQuestion and selectSubQuestionAgain re-point them whenever q is
     * replaced.
     */
    private QuestionDTO q;            // Aktuelle Frage
    private SubQuestionDTO sq;              // Aktuelle Teilfrage
    private AnswerDTO selectedAnswer;     // selektierte Antwort für Änderung der Antwort

//  Für den Restore wird während eines Bearbeitungszyklus einer Frage der Ursprungszustand
//  der Frage gespeichert.
    private QuestionDTO restoreTo;        // für Restore
    /**
     * Most recently shown question first. addQuestionToHistory keeps at most 14 entries and never
     * holds the same question twice.
     */
    private List<QuestionDTO> history = new Vector<>();       // Aktuelle Frage-History in diesem Editform

    /**
     * Rebuilt by showQuestion only when the "exchange" setting is on.
     */
    private String questionExchange;              // Aktuelle Frage in exportiertem LettoXML Format

    /**
     * Built once in init from the license, the maxima path and the moodle.mac setting.
     */
    private LettoConfigDto lettoConfigDto;

    /**
     * Buffers the matching and multichoice inputs edited in the browser. addInputsMCtoSQ must run
     * before sq changes or q is saved, or those edits do not reach the subquestion.
     */
    private Matching_MC_Input matchingMcInput = new Matching_MC_Input();  // Eingaben für Matching und Multichoice

    // wird beim Speichern der Frage wieder auf true gesetzt
    private boolean changeAllowed = true;
    private String currentTheme = "luna-amber";

    /**
     * Used by clone to copy the question for the restore snapshot.
     */
    ModelMapper mapper = new ModelMapper();

    /**
     * isEditMode is true for EDIT and for KOMPETENZEN. showQuestion refreshes the edit fields only
     * in EDIT mode.
     */
    private SHOWMODE showMode = SHOWMODE.EDIT;  // Aktueller Fragedarstellungsmodus (Edit, Result, Kompetenzen etc.)

    /**
     * setDialogSize resets both values to 1000 and 600 before it parses the "dialogSize" setting.
     */
    int     width = 1000,  height = 600;       // Grösse des Dialogs, wird aus der Konfiguration (dialogSize) gelesen
    /**
     * prepareUpload builds this as "typ#editorId#index", or as "imgMC;id#editorId#index" for
     * multichoice. uploadFile splits it again at '#' and then keeps only the first part.
     */
    private String imgKennung = "";       // gibt beim Hochladen von Dateien die Aktion dafür an.
                                  // Beim Editor wird hier das Kommando zum Erzeugen von Image-Calls eingetragen (z.B. [IMG0]
    // Wenn auch ein Semikolon vorkommt, wird der hintere Teil als Argument für den MatchingMC-Befehl interpretiert.

    // Modus, in dem mehrere Teilfragen gleichzeitig dargestellt werden
    private boolean detailDarstellung = false;

    /**
     * Target text of the last freehand image created by insertImageFreehand.
     */
    private MoodleTextDTO moodleText = null;      // aktueller Texteditor

    /**
     * The PIG tag whose plugin image is in the preview. It is set to "" when an uploaded, deleted
     * or freehand image replaces the preview.
     */
    private String plugin="";                     // Inhalt des Plugins

    // Ergebnis der Maxima-Berechnung
    private String maximaResult = "";

    /**
     * Index of the active tab. insertAnswer and deleteAnswer also use it as the index of an answer
     * of the first subquestion.
     */
    private int activeIndex = 0;  // aktiver Tab

    /**
     * Question-service client used for varhashes, dataset results and storing saved questions.
     */
    private QuestionRestService questionService;

    /**
     * Filled by showQuestionTextHistory. It is an empty list when no question is loaded.
     */
    private List<QuestionTextHistoryDTO> textHistory;  // Inhalt der History der Frage

    /**
     * Plugin manager client whose getImage renders plugin images for showPlugin and setPreview.
     */
    private PluginManagerService  pluginservice;                           // PluginService to Plugins
    /**
     * Keyed by plugin name and rebuilt from q.getPlugins(). It stays null until a question is
     * opened in edit mode or setPluginText runs.
     */
    private LinkedHashMap<String,LettoPlugin> pluginList; // Pluginauswahl
    /**
     * Image service passed to every pluginservice.getImage call.
     */
    private ImageService pluginImageService;

    // Pattern, mit dem ein Plugin-Aufruf [PIG type name pars] erkannt wird
    private Pattern pig = Pattern.compile("(?<PIG>\\[PIG[^\\]\"]+(\"[^\"]*\")[^\\]\"]*\\])");

    // Aktuelle Kompetenzansicht (siehe enum Ansichten)
    private Ansichten ansicht;

    // Ansicht im Detailmodus, in dem mehrere Teilfragen übereinander
    // im Detaileditor dargestellt werden
    private boolean detailMode = false;

    // Pattern um [Q...] Teile zu finden
    private static Pattern findQustionTags
            = Pattern.compile("\\[(Q\\d+)\\]");

    // Pattern um Teilfragennamen Q... im Maxima-Text zu finden
    private static Pattern findMaximaTags
            = Pattern.compile("(^|[^\\w])(Q\\d+)($|[^\\w])");

    /**
     * Built by loadPluginQuestionDto from q and the variables of one dataset, and passed to every
     * plugin image request. It is null while q is null or after a failed load.
     */
    private PluginQuestionDto pluginQuestionDto;

    // Die Ergebnisse der Fragenvorschau
    private Map<String,DatasetItem> previewResults;

    /**
     * Finds variables written as "{name}" or "{name,unit}" in question text. The "pre" group
     * requires the start of the text or a character other than '_', '^', '}' or a letter before
     * the brace, so "x^{2}" and "a_{i}" are not read as variables. In "U={U,V} und {R}" the var
     * groups are "U" and "R", and the EH group of the first is "V".
     */
    private static Pattern extractVariables = Pattern.compile(
            "(" +
            "(?<pre>^|([^_\\^\\}a-zA-Z])))" +
            "\\{(?<var>[a-zA-Z][a-zA-Z0-9_-]*)*\\s*" +
            "(?<x>,\\s*(?<EH>\\=?(([\\,°€\\$\\s\\w\\-\\\\\\^/]|(\\{[^\\{\\}]+\\}))+))\\s*)?\\}");

    // =================================================================
    public void onTabChange(TabChangeEvent event) {
        // Only records the index of the tab the user switched to.
        activeIndex = ((TabView) event.getSource()).getIndex();
    }


    /**
     * Reads "dialogSize" as "width;height". For "1200;800" this gives 1200 and 800. For "1200" the
     * width becomes 1200, but reading the second part fails, so the height stays 600. A non-number
     * in the first part leaves both defaults.
     */
    public void setDialogSize() {
        width  = 1000;
        height = 600;
        String size = confString("dialogSize");
        String[] d = size.split(";");
        try {
            width  = Integer.parseInt(d[0]);
            height = Integer.parseInt(d[1]);
        } catch (Exception e) {}
    }

    /**
     * Maps all properties of the question onto a new QuestionDTO with ModelMapper. showQuestion
     * uses the copy as the restore snapshot.
     */
    private QuestionDTO clone(QuestionDTO question) {
        QuestionDTO clone = new QuestionDTO();
        mapper.map(question,clone);
        return clone;
    }

    /**
     * Runs once after injection. It caches the service clients and builds the LettoConfigDto
     * before any question is loaded.
     */
    @PostConstruct @Override
    public void init() {
        mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        questionService = mc.getQuestionService();
        pluginservice = config.getMicroServiceConfiguration().getPluginManagerService();
        pluginImageService = mc.getPluginImageService();

        String maximaPath = confString("maximaPath");
        String moodleMac = confString("moodle.mac");
        lettoConfigDto = new LettoConfigDto(login.getLicense(), maximaPath,moodleMac);

        // Inputs des Matching-Dragfeldes definieren
        matchingMcInput.defineInputMC();
    }

    /**
     * Loads from the local server without write protection.
     */
    public void showQuestion(int idQuestion) { showQuestion(idQuestion,false); }

    // Frage im Editor laden. Ist eine ip angegeben, so wird die Frage
    // vom Fremdserver geladen.
    public void showQuestion(int idQuestion,boolean writeProtection) {
        showQuestion(idQuestion, writeProtection, "","");
    }

    /**
     * Loads the question with the given id, locally when ip is empty and otherwise from the remote
     * server through a FremdEditService with that server's token. It then resets the selection,
     * records history and competences, and sets up either the edit view or the read-only view. An
     * id of 0 or less, or a failed load, clears the editor instead.
     */
    public void showQuestion(int idQuestion,boolean writeProtection, String ip, String fremdSchool) {
        // Ursprungszustand der bisherigen Frage für den Restore merken
        if (q == null) {
            // restoreTo is replaced only when the question being left differs from the snapshot's
            // question. Leaving question 5 for 7 snapshots 5. Loading 7 again snapshots 7. Loading
            // 7 a third time keeps that earlier snapshot of 7.
            restoreTo =  null;
        }else if (restoreTo == null || restoreTo.getId() != q.getId()) {
            restoreTo = clone(q);
        }

        QuestionDTO quest=null;
        // Ids of 0 or less are never requested, so quest stays null and the editor is cleared
        // below.
        if (idQuestion>0) {
            if (Cmd.isEmpty(ip)) {
                quest  = DTO.get(editService.question.loadQuestion(idQuestion,login.getLoginToken()));
            } else {
                FremdEditService fr = mc.getFremdEditService(ip,fremdSchool, login.loadUserSession());
                quest  = DTO.get(fr.getEditService().question.loadQuestion(idQuestion, fr.getToken()));
            }
        }

        // With no question, q and sq are dropped. setCKEditorText then sees q == null and empties
        // the text editor and the maxima editor.
        if (quest == null) {
            q=null;
            sq=null;
            if (isEditMode()) setCKEditorText("ckEditForm_qText", 0);
            clearQuestion();
            return;
        }

        q=quest;
        // Marks the comment icon as BLOCKED. saveQuestion returns without saving for such a
        // question, and isQuestionEnabled reports it as not editable.
        if (writeProtection) {
            if (q.getQuestionComment() == null) q.setQuestionComment(new QuestionCommentDTO());
            q.getQuestionComment().setIcon(IconType.BLOCKED);
        }

        // The first subquestion becomes sq. The old answer selection pointed into the previous
        // question object, so it is cleared.
        sq=q.getFirstSubquestion();
        selectedAnswer = null; // die Auswahl gehörte zur zuvor geladenen Frage

        // definiert die Inputs für das Matching-Dragfeld
        // das Abspeichern erfolgt in saveQuestion
        matchingMcInput.defineInputMC();

        // With the "exchange" setting on, questionExchange is rebuilt and the "exchange" component
        // is re-rendered.
        if (confBoolean("exchange")) {
            Vector<String> xml = new Vector<>();
            xml.add("</letto>\n");
            String txt = "";
            for (String s : xml) {
                txt += s;
            }
            questionExchange = txt;
            PrimeFaces.current().ajax().update("exchange");
        }

        // Moves the question to the front of the history, dropping an earlier entry for it.
        addQuestionToHistory(q);

        setKompetenzen(q); // setzt Kompetenz Manager neu

        // The edit fields are refreshed only in EDIT mode, not in KOMPETENZEN mode.
        if (showMode == SHOWMODE.EDIT)
            updateQuestionFields("");

        // In edit mode the plugins, plugin data and preview are prepared, the question text is
        // pushed into the editor, and pluginList is rebuilt from the question's plugin
        // definitions.
        if (tb.isEditMode()) {
            showQuestionEdit(q);
            setCKEditorText("ckEditForm_qText",0);
            pluginList  = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(),q.getPlugins());
        }
        else {
            // In view mode the browser gets the remote path and the user's language as JavaScript
            // globals. Both are escaped so that quotes cannot end the string literals.
            PrimeFaces.current().executeScript("showQuestionToken(true);");
            PrimeFaces.current().executeScript("fullPath='"+StringEscapeUtils.escapeJavaScript(ip)+"';locale='"+StringEscapeUtils.escapeJavaScript(login.getToken().getSprache())+"';");
            PrimeFaces.current().ajax().update("mainQuestion");
        }
    }

    // Aufruf von der Tool-Bar aus
    public void reloadQuestion() {
        // Reloads the question from the service, so unsaved changes in q are discarded. Nothing
        // happens without a question or with an id of 0 or less.
        if (q==null) return;
        // nicht gespeicherte Änderungen werden verworfen und die Frage neu geladen
        if (q.getId()>0) showQuestion(q.getId());
    }

    /**
     * Removal and contains rely on QuestionDTO.equals. After the insert at the front, everything
     * from index 14 on is removed. With 14 entries the iterator has nothing to remove. With 15
     * entries the oldest one goes, so the list never exceeds 14.
     */
    public void addQuestionToHistory(QuestionDTO q) {
        int max = 14;

        // ist die Frage schon in der History, wird sie zuerst entfernt
        if (history.contains(q)) {
            history.remove(q);
        }
        // Frage vorne einfügen
        history.add(0, q);

        // bei zu grosser history wird hinten gelöscht
        if (history.size() >= max) {
            ListIterator<QuestionDTO> i = history.listIterator(max);
            while(i.hasNext()) {
                i.next();
                i.remove();
            }
        }

    }

    // Datei-Upload über den FileUpload-Dialog von PrimeFaces
    public void uploadFile(FileUploadEvent event) {
        // The upload is read into a byte array sized from the reported file size. The array is
        // stored at the image service and attached as a new file of the text named by the index in
        // imgKennung. A tag for it is then inserted into the editor named there.
        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
        
        // byte-Array mit Inhalt des Bildes erzeugen
        byte[] fileContent = new byte[(int) file.getSize()];
        input.readNBytes(fileContent, 0, fileContent.length);
        
        // "img#ckEditForm_qText#0" splits into the action "img", the editor id "ckEditForm_qText"
        // and text index 0. A third part that is not a number selects text 0.
        String[] parts = imgKennung.split("#");
        
        imgKennung = parts[0];
        String idEditor = parts[1];
        int i = 0;
        try {
            i = Integer.parseInt(parts[2]);
        } catch (Exception e) {}
        
        MoodleTextDTO moodleText;
        // An index without a text aborts with a message before anything is stored.
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {
            Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");  
            return;
        }

        // The file count before adding equals the index of the new file. With two files already
        // present the new one is [IMG2].
        int ImgNr         = moodleText.getFiles().size();
        
        String fileName = file.getFileName();
        String ext = "";
        
        // Takes the text after the last dot, in lower case: "Scan.Final.PNG" gives "png". A name
        // without a dot gives "".
        Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
        if (m.find()) ext = m.toMatchResult().group(1).toLowerCase();

        if (ext.equals("pdf")) {
            // PDF-Dateien werden derzeit nicht gesondert behandelt
        }

        MoodleFileDTO datei = new MoodleFileDTO(moodleText);
        ImageDTO image = new ImageDTO();
        datei.setImage(image);
        datei.setFilename(fileName);

        // Das File am Image-Service speichern
        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
        // The service returns the stored name. Removing ".extension" leaves only the md5, which
        // goes into the ImageDTO together with the extension.
        String extension = imgService.getExtension(fileName);
        String md5 = imgService.saveByteArrayImage(fileContent, extension);
        md5 = md5.replaceAll("\\."+extension,""); // wir benötigen nur md5, nicht extension

        image.setExtension(extension);
        image.setMd5(md5);

        // The file is added before the preview is selected, because selImage refers to it by its
        // index ImgNr.
        moodleText.getFiles().add(datei);

        // Vorschau des Images in Vorschaubereich
        preview.selImage(moodleText,ImgNr);
        plugin = "";

        // Kennung des neuen Files in den Editor einfügen
        Vector<String> fileTypes = new Vector<>(Arrays.asList("jpeg","jpg","pdf","png","svg","gif","bmp"));
        boolean img = fileTypes.contains(ext);
        if (imgKennung!=null && imgKennung.equals("img") && img) {
            imgKennung = "[IMG"+ImgNr+"]";
            PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",
                    StringEscapeUtils.escapeJavaScript(idEditor), StringEscapeUtils.escapeJavaScript(imgKennung), false));
        } else if (imgKennung != null && imgKennung.equals("link")) {
            imgKennung = "[LINK"+ImgNr + " " + fileName + "]";
            PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",
                    StringEscapeUtils.escapeJavaScript(idEditor), StringEscapeUtils.escapeJavaScript(imgKennung), false));
        }

        // Bei Multichoice wird das Image-Tag in das Feld mit der id aus der Kennung eingefügt
        if (imgKennung.startsWith("imgMC") && img) {
            try {
                String id = imgKennung.split(";")[1];
                String script = String.format("insIMG_Tag('%s','%s')","[IMG"+ImgNr+"]", StringEscapeUtils.escapeJavaScript(id));
                PrimeFaces.current().executeScript(script);
            } catch (Exception e) {}
        }
        
        }
        catch (IOException e) { Msg.err("Err. beim Hochladen der Datei",""); }
    }


    // Zeigt die ausgewählte Frage im Edit-Mode an
    public void showQuestionEdit(QuestionDTO q) {
        // loadPluginQuestionDto and setPreview read the field q, not the parameter. pluginList
        // must be loaded first, because setPreview looks up plugins in it to render the first
        // plugin image.
        pluginList  = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(),q.getPlugins());
        loadPluginQuestionDto(0);
        setPreview(0);

        // Clears the change flag after the setup, so saveQuestion right after loading finds
        // nothing to save.
        q.resetChanged();
        return;
    }

    /**
     * Competence mode counts as edit mode too.
     */
    public boolean isEditMode() {
        return (showMode == SHOWMODE.EDIT || showMode == SHOWMODE.KOMPETENZEN );
    }
    public boolean isKompetenzen() {
        return showMode == SHOWMODE.KOMPETENZEN;
    }


    public void setKompetenzen(List<QuestionListDTO> questions) {
    }

    // Kompetenzzuordnung setzen, wenn genau eine Frage ausgewählt ist
    public void setKompetenzen(QuestionDTO q) {
        if (isEditMode() && isKompetenzen()) {
            if (questionList.getSelectedQuestions().size() == 1) kompQ.set(q, idCategory);
        }
    }

    // Update der QuestionEditFields
    public void updateQuestionFields(String ids) {
        // Refreshes the question edit fields with the given ids. showQuestion passes "".
        UpdateQuestion.updateQuestionFields(ids, true, true);
    }

    // CKEditor mit dem Text der Frage und den Maxima-Editor füllen
    public void setCKEditorText(String htmlId, int textId) {
        // Sends the plugin context script, then the text of the given text index, then q's maxima
        // code to the Ace editor. An index without a text shows an error, empties the text editor
        // and returns before the maxima editor is updated. Without a question both editors receive
        // "".
        String jsId = StringEscapeUtils.escapeJavaScript(htmlId);
        if (q != null) {
            PrimeFaces.current().executeScript(loadPluginContext());

            MoodleTextDTO moodleText = null;
            try {
                moodleText = q.getMoodleTexte().get(textId);
                String script = "setEditorValue('" + jsId + "', '" + getTextEditor(moodleText) + "')";
                PrimeFaces.current().executeScript(script);
            } catch (Exception e) {
                Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
                PrimeFaces.current().executeScript("setEditorValue('" + jsId + "', '')");
                return;
            }
        } else {
            PrimeFaces.current().executeScript("setEditorValue('" + jsId + "', '')");
        }
        // hier noch den Inhalt von Maxima übergeben.
        String maxima = ( (q!=null) ? (q.getMaxima()!=null?q.getMaxima():"") : "" );
        PrimeFaces.current().executeScript("setAceEditorValue('editorMaxima', '"+StringEscapeUtils.escapeJavaScript(maxima)+"');");
    }

    // Text für den Editor JavaScript-maskiert liefern,
    // beim Fragetext eines Lückentextes mit den Antworten
    public String getTextEditor(MoodleTextDTO moodleText) {
        QuestionDTO parent = moodleText.getParent();
        if (parent == null) return StringEscapeUtils.escapeJavaScript(moodleText.getText());
        String txt = ((parent.getQuestionType() == QuestionType.MoodleCloze  && parent.getMoodleTexte().indexOf(moodleText) == 0 )
                ? Lueckentext.getTextWithAnswers(parent) // Besonderheit beim Input von CLOZE-Fragen!
                : moodleText.getText() );
        return StringEscapeUtils.escapeJavaScript(txt);
    }

    // erzeugt das Script, das die Kontextmenüs mit allen Plugins, deren Angaben
    // und Image-Templates initialisiert
    public String loadPluginContext() {
        StringBuilder piDef = new StringBuilder();
        for (String key: getPluginList().keySet()) {
            if (piDef.length()>0) piDef.append("<--->");
            piDef.append("Plugin: "+key+"("+getPluginList().get(key).getTyp()+")<=>");
            piDef.append("Angabe "+key+"<->"+getPluginList().get(key).getAngabe(""));
            try {
                for (String[] t : getPluginList().get(key).getImageTemplates()) {
                    piDef.append("<=>"+t[0]+" "+key+"<->"+ t[1]);
                }
            } catch (Exception e) {}
        };
        return "initPluginContextMenues('"+StringEscapeUtils.escapeJavaScript(piDef.toString().replaceAll("\\\\", ""))+"');";
    }

    /**
     * Returns null when no problem is found, otherwise a message. A multichoice question whose
     * first answers have fractions 0 and -50 has no positive answer, so it returns the message.
     */
    public String checkQuestion(QuestionDTO q) {
        String ret="";
        if (q.getQuestionType().equals(QuestionType.MoodleMultichoice)) {
            // Es muss eine Antwort mit positiver Gewichtung existieren
            long anz = q.getFirstAnswers().stream().filter(a -> a.getFraction()>0).count();
            if (anz == 0 ) return "Mindestens eine Antwort muss bei einer Multiple-Choice-Frage ausgewählt sein!";
        }
        if (ret.length()==0) return null;
        return ret;
    }

    /**
     * Saves with the test-question id that is currently set.
     */
    public boolean saveQuestion() {
        return saveQuestion(idTestquestion);
    }


    // saveQuestion liefert true, wenn die Frage gespeichert wurde oder nichts zu speichern war,
    // false, wenn vor dem Speichern noch ein Bestätigungsdialog geöffnet wurde
    public boolean saveQuestion(int idTestfrage) {

        // Set to true on every call, including the ones that end without saving.
        changeAllowed = true;

        // No question, or a write-protected one, counts as nothing to save.
        if (q == null) return true;
        if (q.getQuestionComment() != null && q.getQuestionComment().getIcon() == IconType.BLOCKED) return true;

        // Browser inputs are copied into sq before the change test, so edits made only in the drag
        // field are part of q when it is tested and sent.
        matchingMcInput.addInputsMCtoSQ(sq); // Inputs aus dem JS-Editor auf das Bean überspielen

        // Kein Speichern, wenn q nicht geändert wurde
        if (!q.changed()) return true;

        // Fractions are recalculated for every multichoice subquestion, not just the selected one.
        q.getSubQuestions().forEach(sq -> {
            if (sq.getMode() == SQMODE.MULTICHOICE) {
                matchingMcInput.autoFraction(sq);
            }
        });

        // A failed check only warns. The save goes on.
        String msg = checkQuestion(q);
        if (msg != null && !msg.isEmpty()) {
            Msg.warn(msg, "");
        }

        SAVEMODE savemode;
        // The setting is an index into SAVEMODE.values(). A missing setting or an index out of
        // range falls back to SPLIT.
        try { savemode = SAVEMODE.values()[confInteger("questChangeTestSolved")]; }
        catch (Exception e) { savemode = SAVEMODE.SPLIT;}

        boolean maximaForSave = confBoolean("maximaForSave");

        if ( (q.isMaximaChanged() || q.isPluginChanged()) && maximaForSave) {
            String maximaPath = confString("maximaPath");
            String moodleMac = confString("moodle.mac");
        }

        // Account 0, the given test question and the save mode go to the edit service together
        // with q.
        SaveQuestionDto save = new SaveQuestionDto(q,0,idTestfrage,savemode);
        DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save,login.getLoginToken());
        // The "dialogSave" answer means the server wants a confirmation. The dialog is opened,
        // nothing is stored, q stays as it is, and false tells callers to stop and run again
        // later.
        if (ret.getMsg().getMeldung().equals("dialogSave")) {
            PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");
            return false;
        }
        // The question returned by the edit service is also stored at the question service, then
        // replaces q. Until selectSubQuestionAgain runs, sq and selectedAnswer still point into
        // the old object.
        QuestionDTO qSave = DTO.get(ret);
        if (qSave == null) return true;
        DTO.check(questionService.saveQuestionDto(qSave, login.getLoginToken()), questionService);
        q = qSave;

        q.resetChanged();
        selectSubQuestionAgain();
        return true;
    }

    // Teilfrage der markierten Antwort (sonst sq) mit demselben Namen und die Antwort an derselben Stelle in der neuen Frage q wieder auswählen
    private void selectSubQuestionAgain() {
        // Takes the subquestion of the selected answer, or else sq, and looks it up by name in the
        // new q. If the answer was at index 2 of "Q1", the new "Q1" gets its answer 2 selected; if
        // the new "Q1" has only two answers, its first answer is selected instead. Without a
        // matching name, sq and selectedAnswer stay unchanged.
        final SubQuestionDTO finalSq = selectedAnswer != null && selectedAnswer.getParent() != null ? selectedAnswer.getParent() : sq;
        Optional<SubQuestionDTO> optSq = q.getSubQuestions().stream().filter(s -> {
            return finalSq != null && s.getName().equals(finalSq.getName());
        }).findFirst();
        if (optSq.isPresent()) {
            int pos = finalSq.getAnswers().indexOf(selectedAnswer);
            sq = optSq.get();
            if (selectedAnswer != null) selectedAnswer = pos >= 0 && pos < sq.getAnswers().size() ? sq.getAnswers().get(pos) : QuestionService.getFirstAnswer(sq);
        }
    }



    /**
     * Sets the parent links of subquestions, competences, answers, texts, files and dataset
     * definitions. Code such as getTextEditor, deleteSubQuestion and moveAnswer navigates these
     * links.
     */
    private void addBackrefences(QuestionDTO q) {
        q.getSubQuestions().forEach(sq -> {
            sq.setParent(q);
            sq.getKompetenzen().forEach(k -> {
                k.setParent(sq);
            });
            sq.getAnswers().forEach(a -> {
                a.setParent(sq);
            });
        });
        q.getMoodleTexte().forEach(t -> {
            t.setParent(q);
            t.getFiles().forEach(f -> {
                f.setParent(t);
            });
        });
        q.getDatasetDefinitions().forEach(ds -> {
            ds.setParent(q);
        });
    }


    /**
     * From any mode other than BEISPIELSAMMLUNG this switches to BEISPIELSAMMLUNG. From
     * BEISPIELSAMMLUNG it switches to RESULT.
     */
    public void toggleFeedbackMode() {
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) showMode = SHOWMODE.RESULT;
        else                                       showMode = SHOWMODE.BEISPIELSAMMLUNG;
    }

    public void clearQuestion() {
    }
    /**
     * Reloads the current question from the service, which discards unsaved edits. It requires q
     * to be set.
     */
    public void resetQuestion() {
        showQuestion(q.getId());
    }

    /**
     * Translates the name of the question type through the resource bundle.
     */
    public String getQuestionTypeString(){
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        return Config.Res(q.getQuestionType().toString());
    }

    public void resetSelection() {
        // Resets the browser flag copyPasteInWindow. The focus handlers call this too.
        PrimeFaces.current().executeScript("copyPasteInWindow=false;");
    }

    public void showLoadedPlugin(int dsNr) {
    }


    /**
     * Copies the browser inputs into sq before the view changes, then recomputes the answer list.
     */
    public void toggleDetailMode() {
        matchingMcInput.addInputsMCtoSQ(sq);
        detailMode = !detailMode;
        QuestionService.getNewAnswers(q);
    }


    /**
     * If the save opens a confirmation dialog, this method is passed to callFunction and stops.
     * The question list is reloaded only after a save has gone through.
     */
    public void changeName() {
        resetSelection();
        if (!saveQuestion()) {
            callFunction(this,"changeName");
            return;
        }
        questionList.reloadList();
    }

    public String getQuestionHelp() {
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        // Resource key is the type name plus "Help", for example "MoodleClozeHelp".
        return ServerConfiguration.service.Res(q.getQuestionType()+"Help");
    }
    public String getQuestionVideo() {
        if (q==null) return "";
        if (q.getQuestionType()==null) return "";
        // Resource key is the type name plus "Video".
        return ServerConfiguration.service.Res(q.getQuestionType()+"Video");
    }


    public void loadCKEditor() {
        // Request parameters "id" (the editor) and "index" (the text). A missing or non-numeric
        // index loads text 0.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}
        setCKEditorText(id,i);
    }

    /*
    Text aus dem CKEditor in die Frage übernehmen
     */
    public void blurCKEditor() {
        // Stores the editor content "val" into the text at "index". For text 0 of a cloze
        // question, Lueckentext first rebuilds the subquestions from the text and returns the text
        // to store. The dataset selection is cleared after each change.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}
        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {
            Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
            return;
        }
        String txt = params.get("val");
        if (i == 0 && q.getQuestionType().equals(QuestionType.MoodleCloze)) {
            txt = Lueckentext.setSubQuestionsFromText(q,txt);
        }
        moodleText.setText(txt);
        datasetBean.setSelectedDataset(null);
    }

    // aus dem Clipboard uploaden, z.B. Screenshot
    public void uploadClip() {
        // Stores a pasted image sent as a data URL. "data:image/png;base64,iVBOR..." keeps only
        // the part after the comma, and without a comma the whole value is kept. An empty result
        // stops before anything is stored. The image is always saved as PNG named "Clipboard.png".
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        String img = params.get("val");
        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}

        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {
            Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
            return;
        }

        int pos = img.indexOf(",");
        img = img.substring(pos+1); // Data-URL-Präfix entfernen, es bleiben die Base64-Daten
        if (Cmd.isEmpty(img)) return;

        // Index the new file will get, since it is appended after the existing ones.
        int imgNr = moodleText.getFiles().size();

        String fileName   = "Clipboard.png";
        String extension  = "png";
        MoodleFileDTO file = new MoodleFileDTO(moodleText);
        ImageDTO image     = new ImageDTO();
        file.setImage(image);
        file.setFilename(fileName);

        // Das File am Image-Service speichern
        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
        String md5 = imgService.saveBase64Image(img, extension);
        md5 = md5.replaceAll("\\."+extension,""); // wir benötigen nur md5, nicht extension

        image.setExtension(extension);
        image.setMd5(md5);

        moodleText.getFiles().add(file);

        // Vorschau des Images in Vorschaubereich
        preview.selImage(file);

        String imgName = "[IMG"+imgNr+"]";

        Msg.info("Info", "Image hinzugefügt");

        // The mode "ckedit" inserts the tag into the rich-text editor. Every other mode inserts it
        // into the field with the given id.
        String mode = params.get("mode");
        if (mode!=null && mode.equals("ckedit")) {
            PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",StringEscapeUtils.escapeJavaScript(id), imgName, false));
        } else {
            PrimeFaces.current().executeScript(String.format("insIMG_Tag('%s','%s');",imgName, StringEscapeUtils.escapeJavaScript(id)));
        }
    }


    public void reload() {
        // "typ" appears only in the message. "nr" is the index of the file to preview. An index
        // without a text falls back to the question text.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String typ = params.get("typ");
        String nr  = params.get("nr");

        String msgText = "Img: "+typ+", Plugin: "+nr;

        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {} // Index des Moodle-Textes
        MoodleTextDTO moodleText = q.getQuestionText(); // default auf fragetext
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {}

        // A non-numeric nr, or one without a file, shows the error and leaves the preview
        // unchanged.
        try {
            preview.selImage(moodleText, Integer.parseInt(nr));
            Msg.info("Bild neu laden", msgText);

        } catch (Exception e) {
            Msg.err("Fehler Bild laden","Das Bild mit dem Index "+nr+" konnte nicht geladen werden,\nda es in der Frage nicht existiert!");
            return;
        }
    }


    public void delImgFromServer() {
        // Removes file "imgNr" from the text at "index" and clears the preview. An index past the
        // end returns silently, and a non-number is ignored. Later files move down one place, so
        // removing file 1 of three gives the former file 2 index 1.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String nr  = params.get("imgNr");
        Msg.info("Img"+nr+": löschen","");

        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}
        MoodleTextDTO moodleText;
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {
            Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
            return;
        }

        try {
            int imgNr = Integer.parseInt(nr);
            if (moodleText.getFiles().size() <= imgNr) return;

            moodleText.getFiles().remove(imgNr);
            preview.clearPreview();
            plugin = "";
        }
        catch (Exception e) {}
    }


    public void insertImageFreehand() {
        // Adds an empty SVG file to the text at "index", stores it, selects it in the preview and
        // opens the freehand dialog for it. The tag is inserted into the editor afterwards. With
        // two files present the new file is "Freihand_3.svg" and the tag is [IMG2].
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");

        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}
        try {
            // Stored in the field moodleText, not in a local variable.
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) {
            Msg.err("Diesem Editor ist kein Text-Element zugeordnet!", "Abbruch");
            return;
        }
        int imgNr = moodleText.getFiles().size();
        String content = "<svg xmlns='http://www.w3.org/2000/svg'></svg>";
        String img = Base64.getEncoder().encodeToString(content.getBytes());

        MoodleFileDTO file = new MoodleFileDTO(moodleText);
        moodleText.getFiles().add(file);

        String extension = "svg";
        file.setFilename("Freihand_" + (imgNr+1) + ".svg");

        ImageDTO image = new ImageDTO();
        file.setImage(image);

        String md5 = config.getMicroServiceConfiguration().getImageService().saveBase64Image(img, extension);
        md5 = md5.replaceAll("\\."+extension,""); // wir benötigen nur md5, nicht extension

        image.setExtension(extension);
        image.setMd5(md5);

        // Vorschau des Images in Vorschaubereich
        preview.selImage(moodleText,imgNr);
        plugin = "";

        // Dialog zum Bearbeiten der Grafik öffnen
        openFreehandDialog();

        // Image-Tag in den Editor einfügen
        String imgKennung = "[IMG"+imgNr+"]";
        PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",StringEscapeUtils.escapeJavaScript(id), imgKennung, false));

    }

    // Aufruf des Freihand-Grafik-Dialogs
    public void openFreehandDialog() {
        // The dialog edits the file selected in the preview, so it cannot open without one.
        if (preview.getFile() == null) {
            Msg.err("Kein Bild gesetzt!", "Die Grafik kann nicht bearbeitet werden");
            return;
        };

        // Opens the dialog page as a modal dynamic dialog of 800 by 500 pixels with its own header
        // element.
        Map<String, Object> options = new HashMap<>();
        options.put("modal",           true);
        options.put("width",           800);
        options.put("height",          500);
        options.put("contentWidth",    "100%");
        options.put("contentHeight",   "100%");
        options.put("headerElement", "customheader");
        PrimeFaces.current().dialog().openDynamic("/makeLetto/dialoge/freihandDialog", options, null );

    }

    /**
     * Callback-Funktion, die die neue Grafik aus dem Freihand-Dialog übernimmt.
     *
     * @param event Ereignis beim Schließen des Dialogs
     */

    public void getFreehandImage(SelectEvent event) {
        // The dialog's result is read as a MoodleFileDTO, and null means the dialog was cancelled.
        // The file replaces the entry at the preview's selected index in the previewed text. A
        // negative index replaces nothing, but the preview and messages are still re-rendered.
        try {
            MoodleFileDTO f = (MoodleFileDTO) event.getObject();
            if (f == null) return;  // Dialog wurde abgebrochen, keine Grafik updaten

            int selImage = preview.getSelImage();
            if (selImage >= 0) preview.getText().getFiles().set(selImage, f);
            String[] upd = new String[]{"preView", "msg"};
            PrimeFaces.current().ajax().update(Arrays.asList(upd));

        }
        catch (Exception ex) { Msg.err("Fehler beim Speichern der Grafik",""); }
    }

    // Grafik aus dem Freihand-Dialog (Request-Parameter svg) speichern und mit closeDynamic an getFreehandImage geben
    public void saveFreehand() {
        // The SVG markup from the request is Base64-encoded as UTF-8, stored, and the ".svg"
        // suffix is stripped from the returned name. The md5 and extension are written on both the
        // file and its image. Without a selected file or with empty SVG, the file is returned
        // unchanged, which may be null.
        String svg = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("svg");
        MoodleFileDTO f = preview.getFile();
        if (f != null && !Cmd.isEmpty(svg)) {
            String md5 = config.getMicroServiceConfiguration().getImageService().saveBase64Image(
                    Base64.getEncoder().encodeToString(svg.getBytes(java.nio.charset.StandardCharsets.UTF_8)), "svg").replaceAll("\\.svg$", "");
            if (f.getImage() == null) f.setImage(new ImageDTO());
            f.getImage().setMd5(md5); f.getImage().setExtension("svg"); f.getImage().setJavascript("freehand");
            f.setMd5(md5); f.setExtension("svg");
        }
        PrimeFaces.current().dialog().closeDynamic(f);
    }


    public void showPlugin() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

        // Non-breaking spaces from the browser become plain spaces before the tag is matched
        // against the plugin pattern.
        String pigTag = params.get("pi").replaceAll("\u00a0", " ");  // Plugin
        int i = 0;
        try {
            i = Integer.parseInt(params.get("index"));
        } catch (Exception e) {
        }
        MoodleTextDTO moodleText = q.getQuestionText();                // default auf fragetext
        try {
            moodleText = q.getMoodleTexte().get(i);
        } catch (Exception e) { }

        // Plugin-Tag zerlegen und das Bild des Plugins in der Vorschau anzeigen
        if (pigTag != null) {
            // The "name" group selects the plugin from pluginList, and "par" is passed on as its
            // parameters. An unknown name or a failing image request is ignored and leaves the
            // preview as it was.
            Matcher m = PluginInfo.pluginPattern.matcher(pigTag);
            if (m.find()) {

                try {
                    LettoPlugin p = pluginList.get(m.group("name"));
                    ImageBase64Dto imgBase64 = pluginservice.getImage(
                            pluginImageService,
                            p.getTyp(),
                            p.getName(),
                            p.getConfig(),
                            m.group("par"),
                            pluginQuestionDto
                    );

                    preview.selImage(imgBase64);
                    plugin = pigTag;
                } catch (Exception e) {}
            }
        }
    }

    public void insSubQuestion() {
        // Inserts the name of the new subquestion into the editor "id". For types other than
        // multi-calculation the name is "" and an error message is shown.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String id = params.get("id");
        String qName = insertSubQuestion(-1);
        QuestionService.calcPunkte(q);
        PrimeFaces.current().executeScript(String.format("insertWord('%s','%s',%s);",StringEscapeUtils.escapeJavaScript(id), StringEscapeUtils.escapeJavaScript(qName), false));
    }

    public void delSubQuestion() {
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String subQuest  = params.get("qName");
        Msg.info(subQuest+": löschen","");
        // Brackets are removed, so "[Q2]" becomes "Q2". Only multi-calculation questions delete
        // the subquestion, while the answer list is recomputed in every case.
        subQuest = subQuest.replaceAll("\\[","").replaceAll("\\]","");
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) QuestionService.delSubQuestion(q,subQuest);
        QuestionService.getNewAnswers(q);
    }


    public void showSubQuestion() {
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String subQuest  = params.get("qName");
        subQuest = subQuest.replaceAll("\\[","").replaceAll("\\]","");
        // Selects the first answer of the named subquestion but leaves sq unchanged. In detail
        // mode the subquestion is also selected by its index and the detail panel is re-rendered.
        for(SubQuestionDTO sq: q.getSubQuestions()) {
            if (sq.getName().equals(subQuest)) {
                setSelectedAnswer(QuestionService.getFirstAnswer(sq));
                break;
            }
        }
        if (detailMode) {
            int i = 0;
            for(SubQuestionDTO sq: q.getSubQuestions()) {
                if (sq.getName().equals(subQuest)) {
                    setIndexSelSubquestion(i);
                    PrimeFaces.current().ajax().update("qDetail");
                    return;
                }
                i++;
            }
            return;
        }
    }

    public void insSubqAnswer() {
        AnswerDTO a = new AnswerDTO();
        // The new answer goes to the subquestion of the selected answer, or to the first one.
        // Tolerance and fraction come from the "Toleranz" and "SQ_Prozent" settings. Text and
        // regexp subquestions then copy the unit and fraction of their first answer.
        SubQuestionDTO sq = (selectedAnswer==null ? q.getFirstSubquestion() : selectedAnswer.getParent());
        a.setParent(sq);
        a.setTolerance(confString("Toleranz"));
        a.setFraction(confDouble("SQ_Prozent"));
        sq.getAnswers().add(a);
        QuestionService.getNewAnswers(q);
        if (sq.getMode() == SQMODE.TEXT || sq.getMode() == SQMODE.REGEXP ) {
            AnswerDTO first = sq.getAnswers().get(0);
            a.setEinheit(first.getEinheit());
            a.setFraction(first.getFraction());
        }
    }

    public void delSubqAnswer() {
        if (selectedAnswer == null) {
            Msg.warn("Keine Teilfrage ausgewählt!","Subquestion konnte nicht gelöscht werden.");
            return;
        }
        // A subquestion must keep at least one answer, so its last answer is never removed.
        if (selectedAnswer.getParent().getAnswers().size() < 2) {
            FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Antwort kann nicht gelöscht werden", "Es muss mehr als eine Antwort geben!");
            FacesContext.getCurrentInstance().addMessage(null, msg);
            return;
        }
        selectedAnswer.getParent().getAnswers().remove(selectedAnswer);
        QuestionService.getNewAnswers(q);
    }

    public void addFeedbackToAnswer() {
        // The feedback dialog opens only when an answer is selected.
        if (this.selectedAnswer == null) {
            Msg.err("Keine Antwort ausgewählt!",
                    "Feedback kann nicht hinzugefügt werden. Bitte wählen Sie eine Antwort aus!");
            return;
        }

        PrimeFaces.current().executeScript("openDialog('feedbackAnswer');");
    }




    /**
     * Fügt bei Mehrfachberechnungsfragen eine neue Teilfrage an und berechnet die Punkte neu.
     */
    public void insertSubQuestion() {
        insertSubQuestion(-1);
        QuestionService.calcPunkte(q);
    }


    // Teilfrage anhängen, liefert den Namen der neuen Teilfrage
    public String insertSubQuestion(int nr) {
        // Browser inputs are copied into sq first. The subquestion is always appended as
        // CALCULATED with weight 100, using the selected category's competence id (0 if none),
        // level and competence, and the "Toleranz" setting. The returned name is its tag name.
        matchingMcInput.addInputsMCtoSQ(sq); // Inputs aus dem JS-Editor auf das Bean überspielen

        String ins = "";
        CategoryTreeDto cat = tree.getSelNode().get();

        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
            // nr wird derzeit ignoriert, die Teilfrage wird immer angehängt
            ins = QuestionService.insSubQuestion(
                    q, -1,
                    SQMODE.CALCULATED,
                    ((cat.getIdKompetenz()!=null) ? cat.getIdKompetenz().intValue():0),
                    cat.getLevel(),
                    cat.getKompetenz(),
                    confString("Toleranz"),
                    100.0);
            QuestionService.getNewAnswers(q);
            return ins;
        }
        Msg.err("Teilfragen sind nur in Mehrfachberechnungsfragen erlaubt!","");
        return "";
    }

    // Beim Laden eines CKEditors den Text übernehmen, ohne die Frage als geändert zu markieren
    public void initCKEditorValue() {
        // Stores the text the editor loaded with, then clears the question's change flag, so
        // filling the editor alone never triggers a save. Any error, such as a missing text, is
        // ignored.
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        int i = 0;
        try { i = Integer.parseInt(params.get("index")); } catch (Exception e) {}

        MoodleTextDTO moodleText = null;
        try {
            moodleText = q.getMoodleTexte().get(i);
            moodleText.setQuestionText(params.get("val"));
            moodleText.getParent().resetChanged();
        } catch (Exception e) {}
    }


    // Einheitenabzug auf den Bereich 0 bis 1 begrenzen
    public void checkEhKorr() {
        // Keeps the unit penalty within 0 to 1. A value of 1.5 becomes 1 and -0.2 becomes 0, each
        // with a message.
        if (q==null) return;
        if (q.getUnitPenalty()<0) {
            q.setUnitPenalty(0);
            Msg.err("Der Wert für den Einheitenfeher muss zwischen 0 und 1 liegen!","");
        }
        if (q.getUnitPenalty()>1) {
            q.setUnitPenalty(1);
            Msg.err("Der Wert für den Einheitenfeher muss zwischen 0 und 1 liegen!", "");
        }
    }

// Je nach Fragetyp wird ein anderes Sub-Panel dargestellt
    public String getSubPanel() {
        // Multi-calculation questions use the new subquestion panel only in detail mode.
        if (q==null) return "default";
        switch (q.getQuestionType()) {
            case  MoodleNumerical: return "loesung";
            case  MoodleCalculated: return "loesung";
            case  MoodleCalculated_Multi: return "loesung";
            case  MoodleCalculated_Simple: return "loesung";
            case  MoodleClozeCalc: return (detailMode?"subquestions":"subquestionsOld");
            case  MoodleCloze: return "lueckentext";
            case  MoodleMatching: return "matching";
            case  MoodleMultichoice: return "multichoice";
            case  MoodleEssay: return "feedback";
            case  MoodleDescription: return "feedback";
            default: return "default";
        }
    }

    public List<AntwortenMischen> getAntwortenMischen() {
        try {
            // Without a subquestion the options for MULTICHOICE are returned.
            return AntwortenMischen.getAntwortenMischen(sq.getMode());
        }
        catch (Exception e) {
            return AntwortenMischen.getAntwortenMischen(SQMODE.MULTICHOICE);
        }
    }


    public List<Schwierigkeit> getSchwierigkeiten() {
        try {
            // Same fallback to MULTICHOICE as the shuffle options.
            return Schwierigkeit.getSchwierigkeiten(sq.getMode());
        }
        catch (Exception e) {
            return Schwierigkeit.getSchwierigkeiten(SQMODE.MULTICHOICE);
        }
    }


    public String getFeedbackText() {
        if (q==null) return "";
        // The stored feedback is GUI HTML and is shown in text form. setFeedbackText converts the
        // other way before storing.
        HTMLmain n = new HTMLmain(q.getGeneralFeedback().getText(), HTMLParser.HTMLPARSEMODE.GUI);
        return n.toString(HTMLMODE.TEXT, null, null, 0);
    }

    public void setFeedbackText(String feedbackText) {
        if (q==null) return;
        HTMLmain n = new HTMLmain(feedbackText, HTMLParser.HTMLPARSEMODE.TEXT);
        feedbackText = n.toString(HTMLMODE.GUI, null, null, 0);
        q.getGeneralFeedback().setText(feedbackText);
    }

    public void focusEdit() { resetSelection(); }
    public void focus()     { resetSelection(); }

    /* -------------------------------- Edit Answers ----------------------------------*/

    public void insertAnswer() {
        // Always works on the first subquestion. The new answer copies the unit and fraction of
        // the first answer. activeIndex points to its position, so with three answers present it
        // becomes 3.
        SubQuestionDTO sq = q.getSubQuestions().get(0);
        AnswerDTO newAnswer = new AnswerDTO(sq);
        sq.getAnswers().add(newAnswer);
        AnswerDTO first = QuestionService.getFirstAnswer(sq);

        newAnswer.setEinheit(first.getEinheit());
        newAnswer.setFraction(first.getFraction());
        activeIndex = sq.getAnswers().size()-1;
    }

    public void deleteAnswer() {
        SubQuestionDTO sq = q.getSubQuestions().get(0);
        // Removes the answer whose index equals the active tab. A larger index removes nothing.
        if (sq.getAnswers().size() > activeIndex) sq.getAnswers().remove(activeIndex);
    }



    /* -------------------------------- Move Subquestions/Edit Answers ----------------------------------*/

    public void moveSubquestion(int i) {
        // i is an offset: -1 moves the subquestion of the selected answer up, 1 moves it down.
        // With four subquestions, moving index 0 by -1 gives -1, so an error is shown and nothing
        // moves.
        if (selectedAnswer == null) {
            Msg.err("Keine Teilfrage ausgewählt","");
            return;
        }
        int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());

        if (pos < 0) {
            Msg.err("Teilfrage nicht gefunden","");
            return;
        }
        SubQuestionDTO sq = q.getSubQuestions().get(pos);

        int newPos = pos + i;
        if (newPos >= 0 && newPos < q.getSubQuestions().size()) {
            // Teilfrage verschieben
            q.getSubQuestions().remove(sq);
            q.getSubQuestions().add(newPos,sq);
            QuestionService.getNewAnswers(q);
            PrimeFaces.current().ajax().update("subquestForm:subQuest");
            return;
        }
        Msg.err("Teilfrage kann nicht mehr verschoben werden, weil die Grenzen innerhalb der Frage schon erreicht wurden!","");
    }

    public void moveAnswer(int i) {
        // Moves the selected answer within its subquestion by i places. A position outside the
        // list shows an error instead.
        if (q == null || selectedAnswer == null) return;

        int pos = q.getSubQuestions().indexOf(selectedAnswer.getParent());
        if (pos < 0) {
            Msg.err("Subquestion nicht gefunden","");
            return;
        }
        SubQuestionDTO sq = q.getSubQuestions().get(pos);
        pos = sq.getAnswers().indexOf(selectedAnswer);

        if (pos < 0) {
            Msg.err("Antwort nicht gefunden","");
            return;
        }
        int newPos = pos + i;
        if (newPos >= 0 && newPos < sq.getAnswers().size()) {
            // Antwort verschieben
            sq.getAnswers().remove(selectedAnswer);
            sq.getAnswers().add(newPos,selectedAnswer);
            QuestionService.getNewAnswers(q);
            PrimeFaces.current().ajax().update("subquestForm:subQuest");
            return;
        }
        Msg.err("Antwort kann nicht mehr verschoben werden, weil die Grenzen der Subquestion schon erreicht wurden!","");
    }

    public void deleteSubQuestions() {
        // Removes all subquestions and every [Qn] tag from the question text: "a [Q0] b [Q12]"
        // becomes "a  b ". The editor is then refreshed.
        if (q !=null) q.getSubQuestions().clear();
        String txt = q.getQuestionText().getText();
        Matcher m = findQustionTags.matcher(txt);
        q.getQuestionText().setText(m.replaceAll(""));
        setCKEditorText("ckEditForm_qText",0);
    }

    private String renameMaximaSubQuestion(String maxima,HashMap<String,String>nameChange) {
        // Renames a subquestion name that stands alone in maxima code. Groups 1 and 3 keep the
        // neighbouring characters. With Q3 mapped to Q0, "x:Q3*2" becomes "x:Q0*2", while "Q3a" is
        // not matched. Names not in the map stay as they are, and null stays null.
        if (maxima == null) return null;
        Matcher m = findMaximaTags.matcher(maxima);
        StringBuffer sb = new StringBuffer(maxima.length());
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)+nameChange.getOrDefault(m.group(2), m.group(2))+m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Teilfragen neu nummerieren, dabei werden auch der Fragetext und die Maxima-Texte angepasst
    public void renumberSubQuestions() {
        // Names subquestions Q0, Q1, ... in list order and maps each old name to its new one.
        // Because every tag is replaced in one pass through the map, swapped names do not collide:
        // [Q2, Q5] become Q0 and Q1, and "[Q5] [Q2]" becomes "[Q1] [Q0]". The maxima code of the
        // question and of every answer is renamed the same way.
        if (q == null) return;
        HashMap<String,String> nameChange = new HashMap<>();

        int i=0;
        for (SubQuestionDTO sq: q.getSubQuestions()) {
            String newName = "Q" + (i++);
            nameChange.put(sq.getName(),newName);
            sq.setName(newName);
        }

        String txt = q.getQuestionText().getText();
        Matcher m = findQustionTags.matcher(txt);
        StringBuffer  sb = new StringBuffer(txt.length());
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("["+nameChange.getOrDefault(m.group(1), m.group(1))+"]"));
        }

        m.appendTail(sb);
        q.getQuestionText().setText(sb.toString());
        setCKEditorText("ckEditForm_qText",0);

        q.setMaxima(renameMaximaSubQuestion(q.getMaxima(), nameChange)); // Hauptmaximafeld
        for (SubQuestionDTO sq: q.getSubQuestions()) {
            for (AnswerDTO a: sq.getAnswers()) {
                a.setMaxima(renameMaximaSubQuestion(a.getMaxima(),nameChange));
            }
        }

    }


    public List<AnswerDTO> getNewAnswers() {
        return QuestionService.getNewAnswers(q);
    }

    public void importSubQuestion(FileUploadEvent event) {
    }

    public void exportSubQuestion() {
    }

    // löscht die Teilfrage der selektierten Antwort
    public void deleteSubQuestion() {
        // Removes the subquestion of the selected answer and unlinks it from the question. Then
        // the answers and points are recomputed, and the tag "[name]" is removed from the question
        // text. The new selection is the subquestion now at the same index, or the last one:
        // deleting index 2 of three selects index 1, and deleting the only one leaves none.
        matchingMcInput.addInputsMCtoSQ(sq); // Inputs aus dem JS-Editor auf das Bean überspielen
        if (selectedAnswer == null) {
            Msg.warn("Sie müssen eine Teilfrage markiert haben, um eine Teilfrage löschen zu können!","");
            return;
        }
        sq = selectedAnswer.getParent();
        String name = sq.getName();
        List<SubQuestionDTO> sqs = sq.getParent().getSubQuestions();
        int i = sqs.indexOf(sq);
        sqs.remove(sq);
        sq.setParent(null);
        QuestionService.getNewAnswers(q);
        QuestionService.calcPunkte(q);

        // die nun bei Position i stehende oder die letzte Teilfrage, keine wenn alle gelöscht sind
        sq = sqs.isEmpty() ? null : sqs.size() > i ? sqs.get(i) : sqs.get(sqs.size() - 1);
        selectedAnswer = sq == null ? null : QuestionService.getFirstAnswer(sq);
        matchingMcInput.addInputsMCtoSQ(sq);

        // Tag der gelöschten Teilfrage aus dem Fragetext entfernen
        String txt = q.getQuestionText().getText().replaceAll("\\["+name+"\\]", "");
        q.getQuestionText().setText(txt);
        setCKEditorText("ckEditForm_qText",0);
    }

    public List<AnswerDTO> getAnswers() {
        return QuestionService.getNewAnswers(q);
    }

    // Punkte für Mehrfachberechnungsfragen neu berechnen
    public void calcPunkte() {
        // Points are recalculated only for multi-calculation questions.
        if (q.getQuestionType() == QuestionType.MoodleClozeCalc) {
            QuestionService.calcPunkte(q);
        }
    }

    public void checkEinheit(AnswerDTO answer) {
        try {
            // The ZielEinheit constructor throws for a unit it cannot read. The unit is then
            // cleared and the exception's message is shown.
            new ZielEinheit(answer.getEinheit());
        }
        catch (Exception e) {
            answer.setEinheit("");
            Msg.err(e.getMessage(), "Die Einheit wurde gelöscht!");
        }
    }

    public List<SQMODE> getSqModes() { return Arrays.asList(SQMODE.values()); }

    public void onChangeSubQuestionmode(SubQuestionDTO sq) {
        // An empty slider answer gets the default range "min:0;max:100". In plugin mode with no
        // plugin, only an alert is shown. With exactly one plugin it is chosen at once. With more,
        // the selection dialog opens. The first two cases return before the browser inputs are
        // copied.
        this.sq = sq;

        AnswerDTO a = QuestionService.getFirstAnswer(sq);
        if (sq.getMode() == SQMODE.SCHIEBER && (a.getText() == null || a.getText().isEmpty())) a.setText("min:0;max:100");

        // Bei Plugin-Teilfragen muss ein Plugin ausgewählt werden
        if (sq.getMode() == SQMODE.PLUGIN) {
            setSq(sq);
            sq.getParent();
            HashMap<String, LettoPlugin> piHash = pluginList;
            if (piHash.size() == 0) {
                PrimeFaces.current().executeScript("alert('Achtung: Kein Plugin definiert');");
                return;
            } else if (piHash.size() == 1) {
                String key = pluginList.keySet().toArray(new String[1])[0];
                LettoPlugin qp = piHash.get(key);
                this.sq = sq;
                selectPlugin(qp);
                return;
            } // sonst: plugin auswählen aus Liste
            PrimeFaces.current().ajax().update("pluginSelectDial");
            PrimeFaces.current().executeScript("openDialog('pluginSelectDial');");
        }
        matchingMcInput.addInputsMCtoSQ(sq);
    }

    public void selectPlugin(LettoPlugin qp) {
        // Writes the plugin name followed by ':' as the plugin info, for example "Graph1:".
        this.sq.setPluginInfo(qp.getName() + ":");
        PrimeFaces.current().ajax().update("subquestForm");
    }

    public String explanation(SQMODE mode) {
        if (mode == null) return "";
        // Resource key "SQMODE." plus the mode name in upper case.
        return ServerConfiguration.service.Res("SQMODE." + mode.toString().toUpperCase());
    }

    public int getIndexSelSubquestion() {
        // Returns 0 without a subquestion or parent, and -1 if sq is not in its parent's list.
        if (sq==null || sq.getParent() == null) return 0;
        return sq.getParent().getSubQuestions().indexOf(sq);
    }

    public void setIndexSelSubquestion(int i) {
        try {
            // An index without a subquestion is ignored.
            setSelectedSubQuestion(q.getSubQuestions().get(i));
        }
        catch (Exception e) {}
    }

    public void setSelectedSubQuestion(SubQuestionDTO sq) {
        try {
            // When the selection changes, the browser inputs are copied into the old subquestion
            // before switching, and the first answer of the new one is selected. Choosing the same
            // subquestion again keeps the current answer.
            if (this.sq == null || !this.sq.equals(sq)) {
                // Inputs aus dem JS-Editor auf das Bean überspielen
                matchingMcInput.addInputsMCtoSQ(this.sq);
                this.sq = sq;
                selectedAnswer = QuestionService.getFirstAnswer(sq);
            }
        }
        catch (Exception e) {}
    }

    public boolean isQuestionEnabled() {
        // unbearbeitbare Frage
        if (q == null) return false;
        // Write-protected questions are never editable. Outside category mode the question is
        // editable, and inside it only if the selected node allows changes.
        if (q.getQuestionComment() != null && q.getQuestionComment().getIcon() == IconType.BLOCKED) return false;
        if (!tree.isCat()) return true;
        if (tree.getSelNode() == null) return false;
        if (tree.getSelNode().get().isChange()) return true;
        return false;
    }

    public void onErgebnis(QuestionSearchResultDto q) {
        q.getPath();
        // Opens the question of the chosen search result.
        showQuestion(q.getId());
    }

    /*
        Maxima-Berechnung der Frage und Ausgabe des Ergebnisses im Maxima-Dialog
     */

    public void onMaxima(Boolean showMaximaErg) {
        // Saves first, because the server computes maxima for the stored question by id. If a
        // confirmation dialog opens, the call and its argument are registered with methodCall and
        // the method stops. The returned question replaces q and the selection is found again.
        maximaResult ="";
        if (!saveQuestion()) {
            methodCall.setFunction(this,"onMaxima", showMaximaErg);
            return;
        }

        QuestionRestService questionService = config.getMicroServiceConfiguration().getQuestionService();
        CalcMaximaDto maxRet = DTO.get(questionService.calcMaxima(q.getId(),showMaximaErg,login.getLoginToken()));
        maximaResult = maxRet.getMsg();
        q = maxRet.getQ();
        selectSubQuestionAgain();

        // In Mehrfachberechnungsfragen prüfen ob alle sq im Text verwendet werden
        String text = q.getQuestionText().getText();
        // For multi-calculation questions, non-boolean subquestions whose tag is missing from the
        // text are listed, for example "[Q1],[Q3]". The result dialog opens only if there is
        // something to show.
        if (q.getQuestionType().equals(QuestionType.MoodleClozeCalc)) {
            String missing = q.getSubQuestions().stream()
                    .filter(sq -> sq.getMode() != SQMODE.BOOLSCH)
                    .map(sq -> "["+sq.getName()+"]")
                    .filter(name -> !text.contains(name))
                    .collect(Collectors.joining(","));
            if (!missing.isEmpty()) maximaResult += "<br>Folgende Teilfragen kommen nicht im Fragetext vor: <b>"+missing+"</b>";
        }

        String[] upd = new String[] {"maximaErgDial","qDetail"};
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        if (maximaResult.length() > 0)  PrimeFaces.current().executeScript("PF('statusDialog').hide(); PF('maximaErgDial').show();");
        else                            PrimeFaces.current().executeScript("PF('statusDialog').hide(); ");
    }

    // noch nicht implementiert
    public List<String> loadKorrekteLoesungen() {
        config.getMicroServiceConfiguration().getQuestionService();
        q.getId();
        return null;
    }


    public void prepareUpload() {
        // Must run before uploadFile. typ "img", id "ckEditForm_qText" and index "0" give
        // "img#ckEditForm_qText#0". typ "imgMC" with id "ans3" gives "imgMC;ans3#ans3#0".
        Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        imgKennung = params.get("typ");
        String idEditor = params.get("id");
        if (imgKennung.equals("imgMC")) {
            imgKennung = imgKennung+";"+params.get("id");
        }
        // Editor-Id und Textindex anhängen, sie werden in uploadFile wieder zerlegt
        imgKennung += "#"+idEditor+"#"+params.get("index");
    }


    /**
     * Beim Öffnen des Editors die Frage laden, die die Seite zeigt (in der Liste oder im Test ausgewählt),
     * ist es schon die geladene, wird sie neu geladen.
     */
    public void checkQuestionLoaded() {
        // The same question, or no id, is reloaded from the service. Otherwise the question list
        // shows it, with the third flag true when a selected LinkedQuestion row has an idUser
        // equal to this id.
        int id = questionList.getIdQuestion();
        if (id <= 0 || q != null && q.getId() == id) { reloadQuestion(); return; }
        List<QuestionListDTO> ql  = questionList.getSelectedQuestions();
        questionList.showQuestion(id, false, ql != null && ql.stream().anyMatch(l -> l.getQuestionType() == QuestionType.LinkedQuestion && l.getIdUser() == id));
    }


    public void defineMaximaVal() {
        try {
            // Stores the maxima code sent from the Ace editor. Errors such as a missing question
            // are ignored.
            Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String maxima = params.get("maxima");
            q.setMaxima(maxima);
        }
        catch (Exception e) {}
    }

    public void showQuestionTextHistory() {
        if (q == null) {
            textHistory = new Vector<>();
            return;
        }
        // Loads the saved versions of the question text. Without a question the list is empty.
        textHistory = DTO.get(editService.question.loadHistory(q.getId(),login.getLoginToken()));
    }

    public void setCKEditorTextFromHistory(QuestionTextHistoryDTO hist) {
        // Puts the chosen text back into the question, refreshes the editor and saves right away.
        if (q == null) return;
        q.getQuestionText().setText(hist.getText());
        setCKEditorText("ckEditForm_qText",0);
        saveQuestion();
    }

    // nicht anzeigen, wenn kein Feedback-Text definiert ist
    public boolean isQuestionFeedback() {
        if (q == null) return false;
        try {
            // Text index 1 holds the general feedback, as loadFeedback also assumes. A missing or
            // empty text hides it.
            return !Cmd.isEmpty(q.getMoodleTexte().get(1).getText());
        } catch (Exception e) {
            return false;
        }
    }

    // nicht anzeigen, wenn kein Text definiert  ist
    public boolean isQuestionZusatzInfo() {
        if (q == null) return false;
        try {
            return !Cmd.isEmpty(q.getQuestionInfo());
        } catch (Exception e) {
            return false;
        }
    }

    public void loadPluginQuestionDto(int dsNr) {
        // Set to null first, so it stays null when no question is loaded or the load fails.
        // Missing varhashes for the dataset throw a MsgException. The result carries the question
        // data, the variables of dataset dsNr and, per subquestion, its name and grade.
        pluginQuestionDto = null;
        if (q==null) return;
        LeTToProperties lettoProperties = config.getMicroServiceConfiguration().getLeTToProperties();
        VarHashes vars = DTO.get(questionService.loadVarhashes(q.getId(),dsNr,login.getLoginToken()));
        if (vars == null) throw new MsgException("varhashes.not.loaded");

        String maximadefs = lettoProperties.propertyString("maximadefs");
        String moodlemac=lettoProperties.propertyString("moodlemac");

        pluginQuestionDto = new PluginQuestionDto(
                q.getId(),
                q.getName(),
                maximadefs,
                moodlemac,
                q.getPunkte(),
                null,
                q.getMaxima(),
                null,
                dsNr,
                vars.getVars(),
                vars.getCvars(),
                vars.getVarsMaxima(),
                vars.getMvars()
        );
        pluginQuestionDto.setSubQuestions(q.getSubQuestions().stream().map(sq -> new PluginSubQuestionDto(sq.getName(),sq.getGrade())).collect(Collectors.toList()));
        // One entry per file across all texts, in text order: the file's md5 and extension joined
        // by a dot, or else those of its image. If neither is available the entry is "".
        pluginQuestionDto.setImages(  q.getMoodleTexte().stream().map(t -> t.getFiles()).flatMap(Collection::stream).map(f -> {
            String file="";
            if ( !Cmd.isEmpty(f.getMd5()) && !Cmd.isEmpty(f.getExtension()) ) {
                file = f.getMd5()+"."+f.getExtension();
            } else {
                // sonst md5 und Extension aus dem Image nehmen
                try { file = f.getImage().getMd5()+"."+f.getImage().getExtension(); } catch (Exception e) {}
            }
            return file;
        }).collect(Collectors.toList()));
    }

    /*
          prüft, ob sich die übergebene Kennung von der aktuellen imgKennung unterscheidet
     */
    public boolean isChanged(String imgKennung) {
        // Returns false only when the given value equals the current imgKennung. When imgKennung
        // is null it returns true.
        if (this.imgKennung != null && this.imgKennung.equals(imgKennung)) return false;
        return true;
    }

    /*
         Plugin-Definitionen der Frage setzen und die Plugins neu laden
     */

    public void setPluginText(String pi) {
        // Order matters: the plugins are stored, the plugin list is rebuilt from them, the plugin
        // data is built for dataset 0, and only then are the browser's context menus refreshed.
        if (q==null) return;
        q.setPlugins(pi);
        pluginList      = LettoQuestionPlugin.loadPlugins(config.getMicroServiceConfiguration(), q.getPlugins());
        loadPluginQuestionDto(0);
        PrimeFaces.current().executeScript(loadPluginContext());
    }


    // Hochkommas und Anführungszeichen mit \ maskieren
    public String escapeChars(String text) {
        // Prefixes quotes with a backslash: it's becomes it\'s.
        return text
                .replace("'", "\\'")
                .replace("\"", "\\\"");
    }

    /*
   Frage speichern und die Ergebnisse des ersten Datasets für die Vorschau laden
    */
    public void loadVorschau() {
        // Saves first, because the results are computed on the server for the stored question. If
        // a confirmation dialog opens, this method is handed to callFunction instead.
        dsNr = 0;
        if (!saveQuestion()) {
            callFunction(this,"loadVorschau");
            return;
        }
        previewResults = DTO.get(questionService.loadResult(q.getId(),dsNr,login.getLoginToken()));
    }

    /**
     * Anzeige eines anderen Datasets im selben Dialog
     */
    public void changeDataset(int d) {
        // Moves by d datasets within 0 to 39. From 38, +5 gives 39, and from 1, -3 gives 0.
        dsNr += d; if (dsNr > 39) dsNr = 39; if (dsNr < 0) dsNr = 0;

        previewResults = DTO.get(questionService.loadResult(q.getId(),dsNr,login.getLoginToken()));
    }


    // Löscht alle Datasets, deren Variable nirgends in der Frage verwendet wird
    public void deleteDatasets() {
        // Collects the variable names used by calculated and boolean answers, by {var} tags in the
        // question text and by the plugins. It then removes, from q in memory only, each dataset
        // definition whose name is found nowhere, neither in these names nor in the maxima
        // variables or the results of dataset 0. A dataset "R" used nowhere is removed.
        HashSet<String> found = new HashSet<String>();

        // Variablen aus den Lösungen der berechneten Teilfragen
        for (SubQuestionDTO subQ : q.getSubQuestions()) {
            if (subQ.getMode() != SQMODE.CALCULATED && subQ.getMode() != SQMODE.BOOLSCH) {
                continue;
            }
            for (AnswerDTO a : subQ.getAnswers()) {
                String Loesung = a.getText();
                try {
                    // Answers whose solution cannot be parsed contribute no variables.
                    HashSet<String> vars = Calculate.calculateUsedVars(Loesung);
                    found.addAll(vars);
                }
                catch (Exception e) {}
            }
        }

        // Variablen aus dem Fragetext
        String Angabe = q.getQuestionText().getText();
        Matcher matcher = extractVariables.matcher(Angabe);

        while (matcher.find()) {
            String var = matcher.group("var");
            if (!found.contains(var)) found.add(var);
        }

        // Variablen aus den Plugins
        HashMap<String,LettoPlugin> plugins  = getPluginList();
        for (String key : plugins.keySet()) {
            LettoPlugin pi = plugins.get(key);
            for (String v : pi.getVars()) found.add(v);
        }

        Vector<DatasetDefinitionDTO> delDatasets = new Vector<DatasetDefinitionDTO>();

        VarHashes vars = DTO.get(questionService.loadVarhashes(q.getId(),0,login.getLoginToken()));
        Map<String,DatasetItem>result = DTO.get(questionService.loadResult(q.getId(),0,login.getLoginToken()));

        for (DatasetDefinitionDTO ds : q.getDatasetDefinitions()) {
            if (found.contains(ds.getName())) continue;
            // Variable kann noch in den Maxima-Variablen oder den Ergebnissen vorkommen
            boolean maximafound= false;
            // A dataset is kept if any maxima result refers to its variable.
            VarHash maximaVars = new VarHash(vars.getVarsMaxima());
            for (String key : maximaVars.keySet()) {
                 if( maximaVars.getErgebnis(key).containsVar(ds.getName())) {
                        maximafound = true;
                 }
            }
            if (result.keySet().contains(ds.getName())) maximafound=true;
            if (!maximafound) delDatasets.add(ds);
        }

        if (delDatasets.size() > 0) q.getDatasetDefinitions().removeAll(delDatasets);
    }

    public Object[] getSubquestionModes() {
        // Labels are the lower-case mode names, for example MULTICHOICE becomes "multichoice".
        SelectItem[] items = new SelectItem[SQMODE.values().length];
        for(int i = 0; i < items.length; i++) {
            items[i] = new SelectItem(SQMODE.values()[i], SQMODE.values()[i].toString().toLowerCase());
        }
        return items;
    }

    public void loadFeedback() {
        // Text index 1 is the feedback text, shown in the preview and in the feedback editor.
        setPreview(1);
        setCKEditorText("ckEditFeedbackForm_qText",1);
    }

    public void setPreview(int index) {
        // The preview is cleared first. If the text has files, its first [IMGn] tag is shown when
        // n is below the file count: with two files, "[IMG5] [IMG1]" shows nothing, because only
        // the first tag is checked. Otherwise the first PIG tag of the question text is rendered,
        // or the preview stays empty.
        preview.clearPreview();
        if (q==null) return;
        MoodleTextDTO t = q.getMoodleTexte().get(index);
        // zunächst nach [IMG\d+] suchen
        if (t.getFiles().size() > 0) {
            Matcher m = imgPattern.matcher(t.getText());
            if (m.find()) {
                String nr = m.group(1);
                int i = Integer.parseInt(nr);
                if (i<t.getFiles().size()) preview.selImage(t,i);
            }
        } else {
            // sonst das erste Plugin im Fragetext anzeigen
            String tx = q.getQuestionText().getText();
            // Quotes stored as &quot; are turned back into '"', because the pig pattern needs a
            // literal quoted part such as "[PIG P1 "a"]".
            Matcher m = pig.matcher(tx.replaceAll("&quot;", "\""));

            if (m.find()) {
                String pi   = m.group("PIG");
                pi          = pi.replaceAll("&quot;","\"");
                // The plugin image is requested only when the tag differs from imgKennung. An
                // unknown plugin name or a failing request leaves the preview empty.
                if (pi!=null && isChanged(pi)) {
                    m = PluginInfo.pluginPattern.matcher(pi);
                    if (m.find()) {
                        try {
                            LettoPlugin p = pluginList.get(m.group("name"));
                            ImageBase64Dto imgBase64 = pluginservice.getImage(
                                    pluginImageService,
                                    p.getTyp(),
                                    p.getName(),
                                    p.getConfig(),
                                    m.group("par"),
                                    pluginQuestionDto
                            );
                            preview.selImage(imgBase64);
                            plugin = pi;
                         } catch (Exception e) {}
                    }
                }
            } else {
                preview.clearPreview();
            }
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

/*
    Ansichten für die Darstellung der Kompetenzen
*/
    public enum Ansichten {
        Kompetenz,
        KompDataHor,
        KompDataVert
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////




    @Override
    public LoginEdit getLogin() {
        return login;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    public PreviewBean getPreview() {
        return preview;
    }

    public TreeBean getTree() {
        return tree;
    }

    public ToolbarBean getTb() {
        return tb;
    }

    public KompetenzQuestionZuordnung getKompQ() {
        return kompQ;
    }

    public QuestionListBean getQuestionList() {
        return questionList;
    }

    public DatasetBean getDatasetBean() {
        return datasetBean;
    }

    @Override
    public EditService getEditService() {
        return editService;
    }

    public MicroServiceConfiguration getMc() {
        return mc;
    }

    public PreviewBean getPreviewFeedback() {
        return previewFeedback;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public int getDsNr() {
        return dsNr;
    }

    public int getIdTestquestion() {
        return idTestquestion;
    }

    public QuestionDTO getQ() {
        return q;
    }

    public SubQuestionDTO getSq() {
        return sq;
    }

    public AnswerDTO getSelectedAnswer() {
        return selectedAnswer;
    }

    public QuestionDTO getRestoreTo() {
        return restoreTo;
    }

    public List<QuestionDTO> getHistory() {
        return history;
    }

    public String getQuestionExchange() {
        return questionExchange;
    }

    public LettoConfigDto getLettoConfigDto() {
        return lettoConfigDto;
    }

    public Matching_MC_Input getMatchingMcInput() {
        return matchingMcInput;
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public String getCurrentTheme() {
        return currentTheme;
    }

    public ModelMapper getMapper() {
        return mapper;
    }

    public SHOWMODE getShowMode() {
        return showMode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImgKennung() {
        return imgKennung;
    }

    public boolean isDetailDarstellung() {
        return detailDarstellung;
    }

    public MoodleTextDTO getMoodleText() {
        return moodleText;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getMaximaResult() {
        return maximaResult;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public QuestionRestService getQuestionService() {
        return questionService;
    }

    public List<QuestionTextHistoryDTO> getTextHistory() {
        return textHistory;
    }

    public PluginManagerService getPluginservice() {
        return pluginservice;
    }

    /**
     * Null until a question is opened in edit mode or setPluginText runs. loadPluginContext and
     * deleteDatasets iterate it.
     */
    public LinkedHashMap<String, LettoPlugin> getPluginList() {
        return pluginList;
    }

    public ImageService getPluginImageService() {
        return pluginImageService;
    }

    public Pattern getPig() {
        return pig;
    }

    public Ansichten getAnsicht() {
        return ansicht;
    }

    public boolean isDetailMode() {
        return detailMode;
    }

    public PluginQuestionDto getPluginQuestionDto() {
        return pluginQuestionDto;
    }

    public Map<String, DatasetItem> getPreviewResults() {
        return previewResults;
    }

    @Override
    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    public void setTree(TreeBean tree) {
        this.tree = tree;
    }

    public void setTb(ToolbarBean tb) {
        this.tb = tb;
    }

    public void setKompQ(KompetenzQuestionZuordnung kompQ) {
        this.kompQ = kompQ;
    }

    public void setQuestionList(QuestionListBean questionList) {
        this.questionList = questionList;
    }

    public void setDatasetBean(DatasetBean datasetBean) {
        this.datasetBean = datasetBean;
    }

    @Override
    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    public void setMc(MicroServiceConfiguration mc) {
        this.mc = mc;
    }

    public void setPreviewFeedback(PreviewBean previewFeedback) {
        this.previewFeedback = previewFeedback;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public void setDsNr(int dsNr) {
        this.dsNr = dsNr;
    }

    public void setIdTestquestion(int idTestquestion) {
        this.idTestquestion = idTestquestion;
    }

    /**
     * Replacing q does not update sq or selectedAnswer, so they may still point into the previous
     * question.
     */
    public void setQ(QuestionDTO q) {
        this.q = q;
    }

    public void setSq(SubQuestionDTO sq) {
        this.sq = sq;
    }

    public void setSelectedAnswer(AnswerDTO selectedAnswer) {
        this.selectedAnswer = selectedAnswer;
    }

    public void setRestoreTo(QuestionDTO restoreTo) {
        this.restoreTo = restoreTo;
    }

    /**
     * addQuestionToHistory needs a list that supports add(0, ...) and removal through its
     * iterator.
     */
    public void setHistory(List<QuestionDTO> history) {
        this.history = history;
    }

    public void setQuestionExchange(String questionExchange) {
        this.questionExchange = questionExchange;
    }

    public void setLettoConfigDto(LettoConfigDto lettoConfigDto) {
        this.lettoConfigDto = lettoConfigDto;
    }

    public void setMatchingMcInput(Matching_MC_Input matchingMcInput) {
        this.matchingMcInput = matchingMcInput;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public void setCurrentTheme(String currentTheme) {
        this.currentTheme = currentTheme;
    }

    public void setMapper(ModelMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Determines isEditMode and isKompetenzen, and whether showQuestion refreshes the edit fields.
     */
    public void setShowMode(SHOWMODE showMode) {
        this.showMode = showMode;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * uploadFile expects the '#'-separated form that prepareUpload builds.
     */
    public void setImgKennung(String imgKennung) {
        this.imgKennung = imgKennung;
    }

    public void setDetailDarstellung(boolean detailDarstellung) {
        this.detailDarstellung = detailDarstellung;
    }

    public void setMoodleText(MoodleTextDTO moodleText) {
        this.moodleText = moodleText;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public void setMaximaResult(String maximaResult) {
        this.maximaResult = maximaResult;
    }

    /**
     * insertAnswer and deleteAnswer read this value as an answer index too.
     */
    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    public void setQuestionService(QuestionRestService questionService) {
        this.questionService = questionService;
    }

    public void setTextHistory(List<QuestionTextHistoryDTO> textHistory) {
        this.textHistory = textHistory;
    }

    public void setPluginservice(PluginManagerService pluginservice) {
        this.pluginservice = pluginservice;
    }

    public void setPluginList(LinkedHashMap<String, LettoPlugin> pluginList) {
        this.pluginList = pluginList;
    }

    public void setPluginImageService(ImageService pluginImageService) {
        this.pluginImageService = pluginImageService;
    }

    public void setPig(Pattern pig) {
        this.pig = pig;
    }

    public void setAnsicht(Ansichten ansicht) {
        this.ansicht = ansicht;
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    public void setPluginQuestionDto(PluginQuestionDto pluginQuestionDto) {
        this.pluginQuestionDto = pluginQuestionDto;
    }

    public void setPreviewResults(Map<String, DatasetItem> previewResults) {
        this.previewResults = previewResults;
    }
}
