package beans;

import at.letto.ServerConfiguration;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionKompetenzDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.edit.restclient.EditService;
import at.letto.edit.restclient.FremdEditService;
import at.letto.math.calculate.Calculate;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.Listen;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;

import beans.login.LoginEdit;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.QuestionHistory;
import beans.tools.dto.DeletedQuestion;
import beans.tools.dto.SelTree;

import components.Msg;

import conf.Config;
import conf.FremdServerDto;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.event.ReorderEvent;

/**
 * Dieses Bean dient der Verwaltung der Fragen innerhalb einer Kategorie.<br/>
 * Listet die Fragen in einer Kategorie auf,<br/>
 * speichert die mit <code>copy</code> in "<code>beans.tools.CopyObject</code>" abgelegten Fragen in der Datenbank,<br/>
 * löscht die selektierten Fragen (…).<br/><br/>
 * Die Liste der Fragen wird basierend auf der vom "<code>beans.TreeBean</code>" übermittelten Kategorie geladen.
 */
@Named("qList")
@SessionScoped
public class QuestionListBean extends EditBase implements Serializable {

	@Getter @Setter @Inject private LoginEdit login;
	@Getter @Setter @Inject private Config config;
	@Getter @Setter @Inject private EditQuestionBean editQuestion;
	@Getter @Setter @Inject private TreeBean tree;
	@Getter @Setter @Inject private TestTreeBean testtree;
	@Getter @Setter @Inject private ToolbarBean tb;
	@Getter @Setter @Inject private SessionManagement sessionManagement;
	@Getter @Setter private MicroServiceConfiguration mc;
	@Getter @Setter private EditService editService;
	@Getter @Setter private List<QuestionListDTO> selectedQuestions;
	@Getter @Setter private List<QuestionListDTO> questionsInCategory;
	@Getter @Setter private boolean externChanged = false;
	@Getter @Setter private boolean loaded = false;
	@Getter @Setter private List<DeletedQuestion> mistkuebel = new ArrayList<DeletedQuestion>();
	@Getter @Setter String questionPenalty;
	@Getter @Setter private List<QuestionUsedInTestsDTO> tests;
	@Setter private int idQuestion;
	@Getter @Setter private String fremdServer = "";
	@Getter @Setter private String fremdSchule = "";
	
	@Setter @Getter private String questionToken = "";		// Token für die Fragenansicht, bei Fragen von einem Fremdserver dessen Token

	@Getter @Setter private List<QuestionHistory> history = new Vector<>();
	@Getter @Setter private QuestionHistory selHistory;
	
	/**
	 * Wählt die <code>QuestionListDTO</code> in der aktuellen Liste von <code>QuestionListDTO</code> in {@link #selectedQuestions Auswahl} aus. <br/>
	 * {@link QuestionListBean#showQuestion}
	 * @param pos
	 *            Position der Frage in der Liste
	 */
	public void selQuestion(int pos) {

		CategoryTreeNode selNode = tree.getSelNode();
		// A missing node, a negative position or an empty category clears the editor through
		// showQuestion(-1, ...) instead of selecting anything.
		if (selNode==null || pos<0 || selNode.get().getQuestionsInCategory() == 0l) {
			showQuestion(-1, false, false); // frage wieder rausnehmen !!
			return;
		}
		List<QuestionListDTO> questions = questionsInCategory;
		if (questions == null || questions.size() == 0) return;

		// Clamps the position into the list, so a removed last row selects its predecessor. For
		// example, with 5 questions and pos 7, the 5th question (index 4) is selected.
		pos = questions.size()<=pos?questions.size()-1:pos;
		pos = pos<0?0:pos;
		selectedQuestions = new Vector<QuestionListDTO>();
		selectedQuestions.add(questions.get(pos));
		showQuestion(selectedQuestions.get(0));
	}

	/**
	 * Lädt die übergebene Frage.
	 * @param q Frage aus der Liste
	 *
	 * @see #showQuestion(int, boolean, boolean)
	 */
	public void showQuestion(QuestionListDTO q) {
		// A linked question keeps the id of the question it points to in idUser, so the editor
		// opens that target question in blocked mode.
		boolean linked = q.getQuestionType() == QuestionType.LinkedQuestion;
		int id = linked?(int)q.getIdUser():q.getId();
		showQuestion(id, false, linked);
	}

	/**
	 * Wechselt auf die Seite mit der Fragenbearbeitung und lädt die Frage.
	 * @param id ID des <code>QuestionDTO</code>
	 *
 	 * @see EditQuestionBean#showQuestion
	 */
	public void showQuestion(int id, boolean refreshList, boolean blocked) {

		// Resets the test question reference so the editor treats this as a plain question and not
		// as a question inside a test.
		editQuestion.setIdTestquestion(0);
		idQuestion = id;
		if (tb.isEditMode()) {

			editQuestion.showQuestion(id, blocked, fremdServer, fremdSchule);
			if (refreshList)
				editQuestion.updateQuestionFields("questionListForm");
		} else {

			// Questions from a foreign server must be shown with that server's token, and the own
			// login token only works locally.
			if (!Cmd.isEmpty(fremdServer)) {
                ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
				context.getSession(true);
				FremdEditService fremdEditService = mc.getFremdEditService(fremdServer, fremdSchule, login.loadUserSession());
				questionToken = fremdEditService.getToken();
			}else
				questionToken = login.getLoginToken();

			// The script arguments are built from the language and the foreign server string, so
			// these values end up inside the JavaScript string literals.
			PrimeFaces.current().executeScript("initQuestion('"+login.getLanguage()+"','"+fremdServer+"');");

			PrimeFaces.current().executeScript("showQuestionToken(true);");
			PrimeFaces.current().ajax().update("mainQuestion");

		}
	}

	/**
	 * Initialisiert <code>mc</code> und <code>editService</code> der Questionliste.
	 */
	@PostConstruct
	public void init() {

		// The edit service comes from the microservice configuration, so config must be injected
		// before this runs, which @PostConstruct guarantees.
		mc			= config.getMicroServiceConfiguration();
		editService	= mc.getLettoEditService();
	}

	/**
	 * Lädt die Fragen in der selektierten Kategorie.<br/>
	 * Die bisher selektierten Fragen bleiben selektiert, soweit sie noch vorhanden sind.
	 */
	public void reloadList() {

		// Foreign server and school are reset first and are filled again only if the category or
		// one of its ancestors has a category link.
		fremdServer = "";
		fremdSchule = "";

		CategoryTreeDto c = selCat();
		if (c==null) return;
		// The ids are remembered because the reload returns new DTO instances, and the selection
		// is restored by id, not by object.
		List<Integer> selIds = selectedQuestions!=null?selectedQuestions.stream().map(q->q.getId()).collect(Collectors.toList()):new Vector<>();
		String link = c.getCategoryLink();
		// A foreign category without its own link uses the nearest ancestor's link. That link is
		// also stored on the category, so later calls skip the walk.
		if (c.isFremdKategorie() && Cmd.isEmpty(link)) {
			CategoryTreeDto par = c;
			while (par.getParent()!=null) {
				par = par.getParent();
				if (!Cmd.isEmpty(par.getCategoryLink())) {
					link = par.getCategoryLink();
					c.setCategoryLink(link);
					break;
				}
			}
		}
		// A link switches loading to the foreign server's edit service and token. Without a link
		// the local service is used.
		if (!Cmd.isEmpty(link)) {
			FremdServerDto dto = MicroServiceConfiguration.loadFremdServerInfo(link);
			fremdServer = dto.getIp();
			fremdSchule = dto.getSchool();
			int idCat = c.getId();
			FremdEditService fr = mc.getFremdEditService(fremdServer, fremdSchule, login.loadUserSession());
			setQuestionsInCategory(DTO.get(fr.getEditService().question.loadQuestionsInCategory(idCat, -1, fr.getToken())));
		} else
			setQuestionsInCategory(DTO.get(editService.question.loadQuestionsInCategory(selCat().getId(), -1,login.getLoginToken())));
		selectedQuestions = new Vector<QuestionListDTO>();
		if (questionsInCategory!=null) {
			// Only previously selected questions that still exist in the reloaded list stay
			// selected.
			selectedQuestions = questionsInCategory.stream().filter(q->selIds.contains(q.getId())).collect(Collectors.toList());
		}
		setKompetenzen();
		// -1 makes getIdQuestion fall back to the current selection.
		idQuestion = -1;
		UpdateQuestion.updateQuestionFields("questionListForm,tree,mainQuestion");
	}

	public void setKompetenzen() {
		if (questionsInCategory == null) return;
		List<QuestionKompetenzDTO> komp = questionsInCategory.stream().map(q->q.getKompetenzen()).flatMap(Collection::stream).collect(Collectors.toList());
		Set<Integer> idsThema = komp.stream().map(k->k.getIdThema()).collect(Collectors.toSet());
		if (idsThema.size()>0) {

		}
	}

	public int getIdQuestion() {
		// When the test tree is shown, the first selected test question wins. The result is 0 if
		// nothing is selected in either view.
		if (tree.isTestTree()) {
			if (testtree.getSelectedFragen()!=null && testtree.getSelectedFragen().size()>0) return testtree.getSelectedFragen().get(0).getIdQuestion();
			else return 0;
		} else {
			// An explicitly shown question (idQuestion > 0) takes precedence over the list
			// selection.
			if (idQuestion>0) return idQuestion;
			else if (selectedQuestions == null || selectedQuestions.size() == 0) 	return 0;
			else return selectedQuestions.get(0).getId();
		}
	}
	
	/**
	 * Es wurde eine neue Frage in der Liste selektiert. => speichern und neu laden
	 */
	public void onQuestionSelect() {

    	// Speichern:
		if (!saveQuestion("onQuestionSelect")) return;
		
		// nicht editieren:
		if (!editQuestion.isChangeAllowed() && editQuestion.isEditMode()) {
			editQuestion.updateQuestionFields("questionListForm");
			return;
		}
		
		// externChanged suppresses exactly one selection event and is reset here.
		if (externChanged) {
			externChanged = false;
			return;
		}
		
		if (selectedQuestions == null || selectedQuestions.size()==0) return;
		QuestionListDTO q = selectedQuestions.get(0);
		CategoryTreeDto c = tree.getSelNode().get();
		if (c==null) {
			Msg.err("Frage in Kategorie nicht mehr vorhanden!", "");
			return;
		}
		int pos = questionsInCategory.indexOf(q);
		// The history entry is added even if the question is no longer in the category list.
		addQuestionToHistory(q, c);
		if (pos<0) {
			Msg.err("Frage in Kategorie nicht mehr vorhanden!","");
			return;
		}
		tree.setSelection(SelTree.Question, q);
		// With several questions selected and the edited question among them, competencies are
		// applied to the whole selection instead of switching the editor.
		if (selectedQuestions.size()>1 && selectedQuestions.contains(editQuestion.getQ())) {
			PrimeFaces.current().executeScript("questListEventEnd();");
			editQuestion.setKompetenzen(selectedQuestions);
		} else
			showQuestion(q);
	}
	
	public void addQuestionToHistory(QuestionListDTO q, CategoryTreeDto cat) {
		// The history holds at most 14 entries, newest first.
		final int max = 14;
		QuestionHistory hist = new QuestionHistory(q, cat);
		// An equal entry is removed first, so re-selecting a question moves it to the front
		// instead of duplicating it.
		if (history.contains(hist)) history.remove(hist);
		history.add(0, hist);
		// Everything from index 14 on is cut. For example, 15 entries after the insert lose the
		// oldest one; with exactly 14 the iterator finds nothing.
		if (history.size()>=max) {
			ListIterator<QuestionHistory> i = history.listIterator(max);
			while (i.hasNext()) {
				i.next();
				i.remove();
			}
		}
	}
	
	public void toHistory() {
		// The entry needs both a question and a category to navigate back.
		if (selHistory==null || selHistory.getQ()==null || selHistory.getCat()==null) return;
		tree.selectCategory(selHistory.getQ().getIdCategory(), selHistory.getQ().getId());
		loadQuestionInList(selHistory.getQ().getId());
	}


	public QuestionListDTO map(QuestionDTO q) {
		QuestionListDTO ql = new QuestionListDTO();
		ql.setId(q.getId());
		ql.setQuestionType(q.getQuestionType());
		ql.setName(q.getName());
		ql.setIdUser(q.getIdUser());
		ql.setHidden(q.getHidden());
		ql.setIdCategory(q.getIdCategory());
		ql.setLicenceKey(q.getLicenceKey());
		ql.setQuestionComment(q.getQuestionComment());
		// Competencies of all subquestions are flattened into one list with id 0 and the new
		// question's id. This gives the list view its summary without a reload.
		List<QuestionKompetenzDTO> komp = q.getSubQuestions().stream().map(sq->sq.getKompetenzen()).flatMap(Collection::stream).map(k->new QuestionKompetenzDTO(0,q.getId(),k.getIdKompetenz(),k.getKompetenz(),k.getLevel())).collect(Collectors.toList());
		ql.setKompetenzen(komp);
		// A freshly created or cloned question is in no test yet, so the list starts empty.
		ql.setUsedInTests(new Vector<QuestionUsedInTestsDTO>());
		return ql;
	}

	/**
	 * Fügt nach der selektierten Frage eine neue Frage einer bestimmten Art in der ausgewählten Kategorie hinzu.<br/>
	 * {@link QuestionListBean#insertQuestion(String, int)}
	 * @param typ Typ der hinzuzufügenden Frage
	 */
	public void insertQuestion(String typ) {
		
		// -1 means "after the selected question".
		insertQuestion(typ,-1);
	}

	public void insertQuestionEnd(String typ) {
		
		// -2 means "at the end of the category".
		insertQuestion(typ,-2);
	}

	/**
	 * An der definierten Position (pos), wird eine Frage einer bestimmten Art in der ausgewählten Kategorie hinzugefügt.<br/>
	 * Wird für pos = -1 einegführt, wird die neue Frage hinter der ausgewählten Frage eingefügt, für pos = -2 am Ende.<br/>
	 * <b>Neuanlage einer Frage:</b><br/>
	 *  <li> Es wird mit <code>insertQuestion()</code> eine neue Frage eines Typs in einer Kategorie initialisiert. </li><br/>
	 *  <li> <code>{@link #selQuestion(int)}</code> wird zur Editierung aufgerufen. </li><br/>
	 *  <li> Es wird {@link #showQuestion(QuestionListDTO)}, in der Folge <code>{@link EditQuestionBean#showQuestion(int, boolean, String, String)}</code> für die Bearbeitung der Frage aufgerufen. </li><br/>
	 * @param typ Typ der hinzuzufügenden Frage
	 * @param pos Position der hinzuzufügenden Frage
	 *
	 * @see #insertQuestion(String, int, int, String)
	 */
	public void insertQuestion(String typ, int pos) {

		insertQuestion(typ, pos, -1, "");
	}

	public void insertQuestion(String typ, int pos, int idLinkQuestion, String name) {

		if (!saveQuestion("insertQuestion")) return;

		// An unknown type string yields null; the script call ends the client-side list event so
		// the UI is not left waiting.
		QuestionType qTyp = QuestionType.getType(typ);
		if (qTyp==null) {
			Msg.err("Achtung", "Dieser Fragetyp konnte nicht erzeugt werden!");
    		PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}

		CategoryTreeNode selNode = tree.getSelNode();
		if (selNode==null) {
			Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),"");
    		PrimeFaces.current().executeScript("questListEventEnd();");
			return;
		}

		// bei Linked Question wird der Name initial mitgegeben!
		name = qTyp==QuestionType.LinkedQuestion?name:"Neue "+ServerConfiguration.service.Res(typ);

		// Position bestimmen
		if (pos==-1) pos = selectedQuestions.size()>0?questionsInCategory.indexOf(selectedQuestions.get(0))+1:-1;
		// The end position equals the current list size, e.g. 7 questions give position 7.
		if (pos==-2) pos = questionsInCategory.size();

		QuestionDTO q = DTO.get(editService.question.insertQuestion(qTyp, selNode.get().getId(), name, pos, idLinkQuestion, login.getLoginToken()));
		if (q==null) return;

		// sicherstellen, dass pos niemals zu gross ist !!!
		if (pos>questionsInCategory.size()) pos = questionsInCategory.size();

		QuestionListDTO ql		= map(q);

		// A negative position (nothing selected) appends the new entry at the end of the local
		// list.
		if (pos<0) questionsInCategory.add(ql);
		else questionsInCategory.add(pos, ql);

		selectedQuestions		= new Vector<QuestionListDTO>();
		selectedQuestions.add(ql);
		// The tree shows the question count per category, so it is set to the new local list size.
		tree.adaptQuestionSum(selNode.get().getId(), questionsInCategory.size());
		PrimeFaces.current().ajax().update("tree");

		selQuestion(pos);
	}
	
	public List<QuestionContextMenu> getQuestionContextMenu() {
		List<QuestionContextMenu> m = new ArrayList<QuestionListBean.QuestionContextMenu>();
		// These type names double as resource keys and as icon suffixes, e.g.
		// "ui-icon-MoodleCloze".
		String types[] = {"MoodleClozeCalc","MoodleMatching","MoodleMultichoice","MoodleEssay","MoodleCloze"};
		for (String typ : types) {
			m.add(new QuestionContextMenu(typ, "ui-icon-"+typ));
		}
		
		return m;
	}
	
	public class QuestionContextMenu {
		@Getter @Setter private String name;
		@Getter @Setter private String icon;
		public QuestionContextMenu(String name, String icon) {
			setName(name);
			setIcon(icon);
		}
	}

	public void moveQuestion(int i) {

		// the selected question moves by i within the category; the order is stored as by the drag reorder
		int pos = tree.isTestTree() || selectedQuestions==null || selectedQuestions.isEmpty() ? -1 : questionsInCategory.indexOf(selectedQuestions.get(0));
		if (pos<0 || pos+i<0 || pos+i>=questionsInCategory.size()) return;
		questionsInCategory.add(pos+i, questionsInCategory.remove(pos));
		DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
	}

	/**
	 * Kopiert oder verschiebt die in {@link ToolbarBean#copyObject} gespeicherte(n) Frage(n).
	 * {@link #moveQuestions(Integer, List)}
	 */
	public void moveQuestion() {

		if (!saveQuestion("moveQuestion")) return;

		CategoryTreeDto selCat = selCat();
		// Pasting requires insert permission on the target category.
		if (!selCat.isInsert()) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			return;
		}

		// Position bestimmen
		int pos = 0;
		if (selectedQuestions.size()>0) {
			QuestionListDTO q = selectedQuestions.get(0);
			pos = questionsInCategory.indexOf(q);
		}

		// Clipboard laden
		CopyObject copyObject = tb.getCopyObject();
		if (copyObject==null) return;

		List<QuestionListDTO> questions = new Vector<>();
		// Questions from the data tree are taken as they are, while test questions carry only the
		// question id.
		if (copyObject.getTyp()==CopyType.QuestionList) {
			// kopiere Fragen aus dem Datenbaum
			QuestionListDTO[] ql = (QuestionListDTO[])copyObject.getCopyObject();
			questions = new Vector<QuestionListDTO>(Arrays.asList(ql));
		} else if (copyObject.getTyp()==CopyType.TestQuestionList) {
			// kopiere Fragen von einem Test
			copyObject.setCut(false);		// ein Test muss immmer kopiert werden
			TestFrageDto[] tfl = (TestFrageDto[])copyObject.getCopyObject();
			List<TestFrageDto> testfragen = new Vector<TestFrageDto>(Arrays.asList(tfl));
			for (TestFrageDto tf : testfragen) {
				QuestionListDTO q = new QuestionListDTO();
				q.setId(tf.getIdQuestion());
				questions.add(q);
			}
		}
		if (questions==null || questions.size()==0) return;
		// The original position is kept because the copy and move loops advance pos per question.
		int posOrig = pos;

		// wenn Fragen in dieser Kategorie verschoben werden => dann diese anpassen
		if (copyObject.getFrom()!=null && copyObject.getFrom() instanceof CategoryTreeNode) {
			CategoryTreeNode n = (CategoryTreeNode)copyObject.getFrom();
			// A reference comparison: the clipboard source node must hold the very same category
			// object as the selection.
			if (selCat==n.getData()) {
				if (copyObject.isCut()) {

					// Fragen verschieben
					for (QuestionListDTO qn : questions ) {
						// A cut within the same category only reorders: each question is taken out
						// and reinserted at the running position. The order is saved to the
						// database after every step.
						if (questionsInCategory.contains(qn)) {
							questionsInCategory.remove(qn);
							questionsInCategory.add(pos++, qn);
						}
						DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
					}
				} else {
					// Fragen kopieren
					for (QuestionListDTO qn : questions) {
						// copyQuestion returns the next free position, so copied questions keep
						// their clipboard order.
						pos = copyQuestion(qn, selCat().getId(), -1, pos, copyObject.getFremdserver());
					}
					selectedQuestions.clear();
					tree.getSelNode().get().setQuestionsInCategory(questionsInCategory.size());
				}
				// Reloading restores the selection by id and refreshes the list from the server.
				reloadList();
			} else moveQuestions(pos, questions);			// anderer Kategoriebaum
		} else moveQuestions(pos, questions);
		selQuestion(posOrig);
		// übernehmen
		editQuestion.updateQuestionFields("questionListForm,tree");
	}

	/**
	 * Verschiebt die angegebenene Fragen der angegebenen Position oder kopiert diese (in {@link ToolbarBean#copyObject} gespeichert).
	 * @param pos Postitionsnummer
	 * @param questions angegebene Fragen
	 */
	public void moveQuestions(Integer pos, List<QuestionListDTO> questions) {

		if (!saveQuestion("moveQuestions", pos, questions)) return;

		CategoryTreeDto cat = selCat();

		StringBuilder msgString = new StringBuilder();			// only for the error message

		CopyObject copyObject = tb.getCopyObject();

		boolean cut = copyObject.isCut() && copyObject.getTyp()!=CopyType.TestQuestionList;
		CategoryTreeNode delNode = copyObject.getFrom() instanceof CategoryTreeNode n ? n : null;

		// Position korrigieren
		int insertPos = pos>=0?pos:(int)cat.getQuestionsInCategory();

		// alle Fragen in der ausgewählten Kategorie laden, um Duplikate zu vermeiden
		setQuestionsInCategory(DTO.get(editService.question.loadQuestionsInCategory(cat.getId(), -1,login.getLoginToken())));

		// -1 marks "no source category" and is used when copying or when the source node has no
		// data.
		int idCatRemove = cut && delNode!=null && delNode.getData()!=null?delNode.get().getId():-1;

		for (QuestionListDTO qn : questions ) {
			// Questions already in the target category are skipped, except a single question,
			// which is duplicated instead.
			if (!questionsInCategory.contains(qn)) {
				insertPos = cut ? moveQuestion(qn, selCat().getId(), idCatRemove, insertPos) : copyQuestion(qn, selCat().getId(), idCatRemove, insertPos, copyObject.getFremdserver());
			}
			else if (questions.size()==1) {
				insertPos = copyQuestion(qn, selCat().getId(), idCatRemove, insertPos, copyObject.getFremdserver());		// Fragen verdoppeln wenn nur eine Frage...
			}
			else {
				if (msgString.length()>0) msgString.append(", ");
				msgString.append(qn.getName());
			}
		}

		// The skipped duplicates are reported together by name.
		if (msgString.length()>0) Msg.err("Diese Fragen existieren schon in dieser Kategorie: \n"+msgString.toString(), "");
		// übernehmen
		editQuestion.updateQuestionFields("questionListForm,questionHeader,tree");
	}

	/**
	 * Erzeugt für die Frage(n) aus dem Clipboard verknüpfte (symbolische) Fragen in der ausgewählten Kategorie.
	 * {@link #insertQuestion(String, int, int, String)}
	 */
	public void symbolicQuestion() {

		if (!saveQuestion("symbolicQuestion")) return;

		CategoryTreeDto selCat = selCat();
		if (!selCat.isInsert()) {
			Msg.err("Achtung", "Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
			return;
		}

		// Position bestimmen
		int pos = 0;
		if (selectedQuestions.size()>0) {
			QuestionListDTO q = selectedQuestions.get(0);
			pos = questionsInCategory.indexOf(q);
		}

		// Clipboard laden
		CopyObject copyObject = tb.getCopyObject();
		if (copyObject==null) return;
		Object obj = copyObject.getCopyObject();

		// Only clipboard contents from the data tree create links; test question lists are ignored
		// here.
		if (obj instanceof QuestionListDTO[] list) {
			for (QuestionListDTO q : list) {
				QuestionDTO ql = new QuestionDTO();
				ql.setQuestionType(QuestionType.LinkedQuestion);
				ql.setIdUser(q.getId());
				String name = q.getName()+"_linked";
				// Each link is inserted through insertQuestion, which saves, inserts at pos and
				// selects the new question.
				insertQuestion(QuestionType.LinkedQuestion.toString(), pos, q.getId(), name);
			}
		}
	}

	/**
	 * Kopiert die übergebene Frage an der Position pos.
	 * @param q Frage
	 * @param pos Position
	 * @return Position
	 */
	private int copyQuestion(QuestionListDTO q, int idCat, int idCatRemove, int pos, String linkFremdserver) {

		// With a foreign server link the question is imported from that server. Otherwise the
		// local server clones it at pos.
		QuestionDTO qClone = !Cmd.isEmpty(linkFremdserver)? insFromFremdServer(linkFremdserver, q.getId(),idCat ,0) : DTO.get(editService.question.cloneQuestion(q.getId(), idCat, pos, login.getLoginToken()));
		if (qClone!=null) {
			QuestionListDTO ql	= map(qClone);
			// The local list takes the new entry at pos, which must be within 0..size.
			questionsInCategory.add(pos, ql);
			// An import is saved without a position, so the local order is written to the database
			// explicitly.
			if (!Cmd.isEmpty(linkFremdserver))
				DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
		}
		tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size());

		// inkrementiere Position
		pos++;
		return pos;
	}

	/**
	 * Fügt die Frage idQuestion vom in linkFremdServer angegebenen externen Server in der internen Kategorie idCat und Testfrage idTestfrage ein.
	 * Eine Testfrage kann von einem Test in eine Fremdfrage kopiert werden.
	 * @param linkFremdserver LinkFremdserver alss x+SessionManagement.ipTrenner+y
	 * @param idQuestion
	 * @param idCat
	 * @param idTestfrage
	 * @return gespeicherte Frage
	 */
	public QuestionDTO insFromFremdServer(String linkFremdserver, int idQuestion, int idCat, int idTestfrage) {

		// The link has the form server + ipTrenner + school, as built by loadFremdServerShort.
		// Both parts are required.
		String parts[] = linkFremdserver.split(SessionManagement.ipTrenner);
		String fremdServer = parts[0];
		String fremdSchule = parts[1];
		FremdEditService fr = mc.getFremdEditService(fremdServer, fremdSchule, login.loadUserSession());
		QuestionDTO q = DTO.get(fr.getEditService().question.loadQuestion(idQuestion, fr.getToken()));
		// All ids are zeroed so that saving creates new records locally instead of referring to
		// the foreign server's ids.
		QuestionListBean.clearIDs(q);
		q.setIdCategory(idCat);

		String imgLink;
		List<MoodleFileDTO> files = q.getMoodleTexte().stream().map(t->t.getFiles()).flatMap(Collection::stream).toList();
		for (MoodleFileDTO f : files) {
			// The image path uses the first two characters of the md5 as a subfolder. For example,
			// md5 "ab12…" with extension "png" gives server/images/ab/ab12….png.
			imgLink = fremdServer+"/images/"+f.getMd5().substring(0, 2)+"/"+f.getMd5()+"."+f.getExtension();
			mc.getImageService().saveURLImage(imgLink);
		}
		// The question is saved through the edit service, and the stored result is then passed to
		// the question service too.
		SaveQuestionDto save = new SaveQuestionDto(q, 0, -1);
		save.setIdTestfrage(idTestfrage);
		DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
		QuestionDTO qSave = DTO.get(ret);

		QuestionRestService qService = editQuestion.getQuestionService();
		DTO.check(qService.saveQuestionDto(qSave, login.getLoginToken()),qService);
		return qSave;
	}

	public static void clearIDs(QuestionDTO q){
		q.setId(0);
		if (q.getQuestionComment()!=null) q.getQuestionComment().setId(0);
		q.getSubQuestions().forEach(sq->{
			sq.setId(0L);
			sq.getAnswers().forEach(a->a.setId(0));
			sq.getKompetenzen().forEach(k->k.setId(0));
		});
		q.getMoodleTexte().forEach(t->{
			t.setId(0L);
			t.getFiles().forEach(f->f.setId(0L));
		});
		q.getDatasetDefinitions().forEach(ds->ds.setId(0L));
	}

	/**
	 * Verschiebt die übergebene Frage an der Position pos.
	 * @param q Frage
	 * @param pos Position
	 * @return Position
	 */
	private int moveQuestion(QuestionListDTO q, int idCat, int idCatRemove, int pos) {

		// The server moves the question into idCat at pos and returns it. It is then inserted into
		// the local list at the same position.
		QuestionDTO qClone = DTO.get(editService.question.moveQuestion(q.getId(), idCat, pos, login.getLoginToken()));
		if (qClone!=null) {
			QuestionListDTO ql	= map(qClone);
			questionsInCategory.add(pos, ql);
		}
		tree.adaptQuestionSum(idCat, questionsInCategory.size());

		// falls die Frage aus einer anderen Kategorie hohegholt wird, diese ebenfalls adaptieren
		List<QuestionListDTO>  qListRemoveCat = DTO.get(editService.question.loadQuestionsInCategory(idCatRemove, -1, login.getLoginToken()));
		tree.adaptQuestionSum(idCatRemove, qListRemoveCat.size());

		// inkrementiere Position
		pos++;
		return pos;
	}

	/**
	 * Lädt die für diese Seite selektierte Kategorie und liefert diese zurück.
	 * @return geladene Kategorie
	 */
	private CategoryTreeDto selCat() {
		return tree.getSelNode().get();
	}

	/**
	 * Sortiert die Fragen der ausgewählten Kategorie am Server und übernimmt die neue Reihenfolge.
	 */
	public void sortQuestions(){

		CategoryTreeDto selCat = selCat();
		if (selCat==null) {
			Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), "");
			return;
		}
		List<QuestionListDTO> sorted = DTO.get(editService.question.sortQuestions(selCat.getId(), -1, login.getLoginToken()));
		if (sorted==null) return;
		questionsInCategory = sorted;
	}

	/**
	 * Löscht die selektierten Fragen, sie kommen in den Mistkübel.
	 */
	public void delQuestion() {

		// Pending edits of the current question are saved first; if that fails, nothing is
		// deleted.
		if (!saveQuestion("delQuestion")) return;

		if (selectedQuestions.size()==0) {
			Msg.err("Es ist keine Frgae selektiert", "");
			return;
		}
		if (selCat()==null) {
			Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), "");
			return;
		}
		// Deleting requires delete permission on the selected category.
		if (!selCat().isDelete()) {
			Msg.err("Fehler", "Keine Benutzerrechte!");
			return;
		}
		// wird wieder an die gleiche Position selektiert
		int pos = Listen.indexOf(questionsInCategory, selectedQuestions.get(0).getId());

		Iterator<QuestionListDTO> iterator = selectedQuestions.iterator();

		// Mistkübel in der Toolbar "sichtbar" schalten
		if (mistkuebel.size()==0) PrimeFaces.current().ajax().update("toolbarForm");

		while (iterator.hasNext()) {

			QuestionListDTO q		= iterator.next();

			// löschen (Fragen kommen in eine Mistkübell Kategorie)
			QuestionDTO qTrash		= DTO.get(editService.question.deleteQuestion(q.getId(), q.getIdCategory(), login.getLoginToken()));
			if (qTrash!=null) {

				// Only questions the server actually moved to the trash leave the selection and
				// the list; failed ones stay selected.
				iterator.remove();

				// The list entry is looked up by id because the selection may hold different
				// instances.
				int x = Listen.indexOf(questionsInCategory, q.getId());
				if (x>=0) questionsInCategory.remove(x);

                // question speichern um UNDO einfach zu machen
                String qString = JSON.objToJson(qTrash);
                // The trashed question is kept as JSON together with its category, so it can be
                // restored later.
                DeletedQuestion dq = new DeletedQuestion(q.getName(), q.getIdCategory(), qString);
                mistkuebel.add(dq);
			}
		}
		// die Anzahl der Fragen in der Kategorie übernehmen und den Baum aktualisieren
		tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size());
		// The same index is selected again, which now holds the following question, or the last
		// one if the list got shorter.
		selQuestion(pos);						// diese oder die danach wird ausgewählt
		PrimeFaces.current().ajax().update("tree", "questionListForm");
		PrimeFaces.current().executeScript("PF('statusDialog').hide();");
	}

	/**
	 * Duplizieren der ausgewählten Frage.
	 */
	public void cloneQuestion() {

		if (!saveQuestion("cloneQuestion")) return;

		if (selectedQuestions.size()==0) {
			Msg.warn("warn.noQuestionSelected","");
			return;
		}
		if (selCat()==null) {
			Msg.warn("warn.noCategorySelected","");
			return;
		}
		// genau hinter der selektierten einfügen
		int pos = questionsInCategory.indexOf(selectedQuestions.get(0)) + 1;

		// The clone is placed directly after the selected question, both on the server and in the
		// local list.
		QuestionDTO qClone = DTO.get(editService.question.cloneQuestion(selectedQuestions.get(0).getId(), selCat().getId(), pos, login.getLoginToken()));
		if (qClone==null) return;

		QuestionListDTO ql	= map(qClone);
		questionsInCategory.add(pos, ql);
		selectedQuestions.clear();
		selectedQuestions.add(ql);
		tree.adaptQuestionSum(selCat().getId(), questionsInCategory.size());
		PrimeFaces.current().ajax().update("tree");
		selQuestion(pos);
	}

	public void setQuestionAbzug() {
		if (selectedQuestions.size()==0) return;
		try {
			// The penalty is evaluated as an expression. Any parse or service error shows the
			// single message err.parsePenalty.
			double erg = Calculate.calculate(questionPenalty).toDouble();
			List<Integer> ids = selectedQuestions.stream().map(q->q.getId()).collect(Collectors.toList());
			editService.question.changePenalty(ids, erg, login.getLoginToken());
			// reload Question
			editQuestion.reloadQuestion();
		} catch (Exception e) {
			Msg.err("err.parsePenalty","");
		}
	}

	/**
	 * Lädt alle Tests in denen eine Frage verwendet wird.
	 */
	public void loadTests() {
		if (selectedQuestions.size()==0) return;
		QuestionListDTO q = selectedQuestions.get(0);
		tests = DTO.get(editService.question.loadUsedTestsForQuestion(q.getId(), login.getLoginToken()));
	}

	/**
	 * Speichert die per Drag and Drop geänderte Reihenfolge der Fragen.
	 * @param event Startzeile und Endzeile
	 */
	public void onRowReorder(ReorderEvent event) {

		// The table has already reordered questionsInCategory when this fires, so only the new
		// order is persisted.
		DTO.get(editService.question.sortInDatabase(questionsInCategory, login.getLoginToken()));
		if (editQuestion.getQ()!=null) {
			// The edited question's order column is set to its new index in the list so later
			// saves match the list.
			int id = editQuestion.getQ().getId();
			for (int i = 0; i < questionsInCategory.size(); i++)
				if (questionsInCategory.get(i).getId() == id) editQuestion.getQ().setOrderColumn(i);
		}
	}
	
	/**
	 * Kopiert die mit der Checkbox markierten Fragen in die Zwischenablage.<br/>
	 * {@link CopyType#QuestionList} wird in {@link ToolbarBean#setCopyObject(CopyObject)} gesetzt.
	 * @param cut true = ausschneiden, false = kopieren
	 */
	public void copyQuestion(boolean cut) {

		if (!saveQuestion("copyQuestion")) return;

		if (selCat()==null) {
			Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), "");
			return;
		}

		StringBuilder sb = new StringBuilder();

		QuestionListDTO[] cp = new QuestionListDTO[selectedQuestions.size()];

		selectedQuestions.toArray(cp);

		for (QuestionListDTO q : selectedQuestions) {
			if (sb.length()>0) sb.append(", ");
			sb.append(q.getName());
		}
		Msg.info((cut?"Verschieben":"Kopieren")+" von Fragen in die Zwischenablage", sb.toString());
		CopyObject copyObject = new CopyObject(tree.getSelNode(), cp, CopyType.QuestionList, cut);
		// An empty string marks a local clipboard. Otherwise the source server link is stored so
		// pasting imports from there.
		copyObject.setFremdserver(loadFremdServerShort());
		tb.setCopyObject(copyObject);
		// Exceptions while setting the toolbar selection are ignored; the clipboard is already
		// set.
		try {
			QuestionListDTO q = selectedQuestions.get(0);
			tb.setSelection(SelTree.Question, q);
		} catch (Exception e) {
		}
	}

	public String loadFremdServerShort() {
		// For example, server "s1" and school "x" give "s1" + ipTrenner + "x".
		return Cmd.isEmpty(fremdServer)?"":fremdServer+SessionManagement.ipTrenner+fremdSchule;
	}

	/**
	 * Liefert den Header der Questionliste. Entweder Aktionsname oder Kategoriename.
	 * @return Header
	 */
	public String getHeader() {

		// Without a selected test node the header of the course tree stays empty.
		if (tb.isTestNode() && testtree.getSelectedTestNode()==null) return "";

		// kein Aktionsbaum angezeigt
		if (!tb.isTestNode()) {
			try {
				return tree.getSelNode().get().getName();
			} catch (Exception e) {
				return "";
			}
		}
		// Typ des ausgewählten Nodes ermitteln
		if (testtree.getSelectedTestNode().getData() instanceof ActivityDto a) return a.getName();
		else if (testtree.isTestBereich()) return ((TestBereichDto)testtree.getSelectedTestNode().getData()).getName();
		else if (testtree.isTestGroup()) return ((TestGruppeDto)testtree.getSelectedTestNode().getData()).getGruppenName();
    	else {
    		Object sel = testtree.getSelectedTestNode().getData();
    		// For a teacher-class node the header is the subject abbreviation.
    		if (sel instanceof LehrerKlasseDto lk) return lk.getAbkGegenstand();
    	}
    	return "";
	}

	public String getSelectedQuestionNames() {
		if (selectedQuestions==null) 	return "";
		else							return selectedQuestions.stream().map(q->q.getName()).collect(Collectors.joining(","));
	}

	public void loadQuestionInList(int id) {
		Optional<QuestionListDTO> sel = questionsInCategory.stream().filter(q->q.getId()==id).findFirst();
		sel.ifPresent(q->{
			selectedQuestions = new Vector<QuestionListDTO>();
			selectedQuestions.add(q);
			showQuestion(q);
		});
	}
	
	public void showParent() {
		if (selectedQuestions.size()==1 && selectedQuestions.get(0).getQuestionType()==QuestionType.LinkedQuestion) {
			// For a linked question idUser holds the id of the parent question.
			int idParent = (int)selectedQuestions.get(0).getIdUser(); 
			QuestionDTO q = DTO.get(editService.question.loadQuestion(idParent, login.getLoginToken()));
			int idCat = q.getIdCategory();
			tree.selectCategory(idCat, idParent);
			loadQuestionInList(idParent);
		}
	}
	
	/**
	 * Ändert den Fragetyp der selektierten Frage und passt die Teilfragen an den neuen Typ an.
	 * @param questionType neuer Fragetyp
	 */
	public void changeQuestionType(QuestionType questionType) {
		if (selectedQuestions.size()==1) {
			QuestionDTO q = DTO.get(editService.question.loadQuestion(selectedQuestions.get(0).getId(), login.getLoginToken()));
			if (q.getQuestionType()==questionType) return;
			// Pads the Moodle texts to at least 6 entries so every text slot the new type may need
			// exists.
			if (questionType!=null) while (q.getMoodleTexte().size()<=5) q.getMoodleTexte().add(new MoodleTextDTO(q));
			switch (questionType) {
			
			// Description and essay keep one TEXT subquestion with a full-credit answer, plus an
			// image subquestion "Qimg" with grade 0.
			case MoodleDescription:
			case MoodleEssay:
				q.getSubQuestions().clear();
				q.getSubQuestions().add(new SubQuestionDTO(q));
				q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
				if (q.getSubQuestions().get(0).getAnswers().size()<1) {
					AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
					a.setFraction(100.);
					q.getSubQuestions().get(0).getAnswers().add(a);
				}
				SubQuestionDTO sqImg = new SubQuestionDTO(q, new AnswerDTO[] {new AnswerDTO()});
				sqImg.setMode(SQMODE.IMAGE);
				sqImg.setName("Qimg");
				sqImg.setGrade(0);
				q.getSubQuestions().add(sqImg);
				break;
				
			case MoodleCloze:
			case MoodleClozeCalc:
				// Converting to cloze appends the placeholder [Q0] to the question text and names
				// the first subquestion Q0. Its grade is the question's points truncated to int,
				// e.g. 2.5 becomes 2.
				if (q.getQuestionType()!=null) {
					switch (q.getQuestionType()) {
						case MoodleCalculated:
						case MoodleCalculated_Multi:
						case MoodleCalculated_Simple:
						case MoodleDescription:
						case MoodleEssay:
						case MoodleRandomsMatch:
							q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
							q.getSubQuestions().get(0).setName("Q0");
							q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
							break;
						case MoodleMatching:
						case MoodleTrueFalse:
						case MoodleMultichoice:
							q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
							q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
							q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
							q.getSubQuestions().get(0).setName("Q0");
							break;
						case MoodleNumerical:
							q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
							q.getSubQuestions().get(0).setName("Q0");
							q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
							q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
							break;
						case MoodleShortAnswer:
							q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
							q.getQuestionText().setText(q.getQuestionText().getText()+"\n[Q0]");
							q.getSubQuestions().get(0).setGrade((int)q.getPunkte());
							q.getSubQuestions().get(0).setName("Q0");
							break;
						default:
							break;
						}
					}
				break;
				
			case MoodleTrueFalse:
				if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
				q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
				// True/false always gets exactly two answers: "true" with 100 and "false" with 0.
				q.getSubQuestions().get(0).getAnswers().removeAll(q.getSubQuestions().get(0).getAnswers());
				AnswerDTO yes = new AnswerDTO(q.getSubQuestions().get(0));
				AnswerDTO no  = new AnswerDTO(q.getSubQuestions().get(0));
				yes.setFraction(100d); 
				yes.setText("true");
				no.setText("false");
				no.setFraction(0d);
				q.getSubQuestions().get(0).getAnswers().add(yes);
				q.getSubQuestions().get(0).getAnswers().add(no);
				break;
			
			case MoodleMatching:
				// Matching and multichoice only switch the mode of all existing subquestions and
				// keep their answers.
				q.getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
				for (SubQuestionDTO sq : q.getSubQuestions()) sq.setMode(SQMODE.ZUORDNUNG);
				break;
					
			case MoodleMultichoice:
				q.getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
				for (SubQuestionDTO sq : q.getSubQuestions()) sq.setMode(SQMODE.MULTICHOICE);
				break;
				
			case MoodleShortAnswer:
				if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
				q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
				if (q.getSubQuestions().get(0).getAnswers().size()<1) {
					AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
					a.setFraction(100.);
					q.getSubQuestions().get(0).getAnswers().add(a);
				}
				break;
			
			// Numerical falls through and is handled like the calculated types.
			case MoodleNumerical:
				
			case MoodleCalculated:
			case MoodleCalculated_Multi:
			case MoodleCalculated_Simple:
				if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
				q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
				if (q.getSubQuestions().get(0).getAnswers().size()<1) {
					AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
					a.setFraction(100.);
					q.getSubQuestions().get(0).getAnswers().add(a);
				}
				break;

			default:
				break;
			}

			q.setQuestionType(questionType);

			SaveQuestionDto save = new SaveQuestionDto(q, 0, -1);
			DtoAndMsg<QuestionDTO> ret = editService.question.saveQuestion(save, login.getLoginToken());
			// "dialogSave" means the server needs a confirmation first, so a dialog opens and the
			// local type stays unchanged.
			if (ret.getMsg().getMeldung().equals("dialogSave")) {
	    		PrimeFaces.current().executeScript("openDialog('confSaveTestQuestion');");
	    		return;
			}

			QuestionDTO qSave = DTO.get(ret);
			// The list entry takes the new type only after a successful save, and the question is
			// then shown again.
			if (qSave!=null) selectedQuestions.get(0).setQuestionType(questionType);
			showQuestion(selectedQuestions.get(0));
		}
	}
	
}
