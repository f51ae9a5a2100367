/*
 * Session-scoped JSF bean that creates and edits folder, internet-link and test activities below a
 * node of the teacher/class tree and stores them through the edit service's REST client. The
 * create and change methods fill the shared field a; for tests they also fill initTestInfo and
 * test through prepareTest. The save methods start from beforeSave, send an ActivityChangeDto and,
 * when the service returns a result, add the returned activity to testTree. Default settings per
 * test mode are kept in defaultConfig, which is read from and written to the configuration value
 * defaultTestConfig. onChangeTestGruppe and onChangeBereich resize the test's group and area lists
 * in place so that every group carries the same area layout.
 */
package beans;

import at.letto.data.dto.PairIntString;
import at.letto.data.dto.activity.ActivityChangeDto;
import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.FeedbackMode;
import at.letto.data.dto.enums.GroupModes;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.gruppierung.GruppierungBaseDto;
import at.letto.data.dto.gruppierung.GruppierungsDto;
import at.letto.data.dto.gruppierung.InitTestInfoDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import at.letto.edit.restclient.EditService;
import at.letto.tools.JSON;

import beans.login.LoginEdit;
import beans.tools.TestBereiche;
import beans.tree.TestTreeNode;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.shaded.json.JSONObject;

/**
 * Lombok generates getters and setters for every field, which the pages reach under the name
 * "createtest"; as the bean is session scoped, the activity being edited stays in these fields
 * between requests.
 */
@Data
@Named("createtest")
@SessionScoped
public class CreateActivityBean extends EditBase implements Serializable  {

	/**
	 * Only stored into mode by the create and change methods; nothing in this class reads it.
	 */
	public static enum ACTIVITY_CREATE_MODE {TREE,LETTO}

	private static final long serialVersionUID = -1L;
	
	@Inject private LoginEdit l;
	@Inject private Config config;
	@Inject private TestTreeBean testTree;

	/**
	 * Replaced by prepareTest with the server's data; supplies the tests in the folder, the online
	 * test kinds, the test types and the grading schemas used by validation, numbering and
	 * defaults.
	 */
	private InitTestInfoDto initTestInfo;			// Mitschicken und zurück bekommen	
	
	private ActivityDto a;							// zu speichernde Aktivität
	private TestInhaltDto test;                     // Test, der gespeichert werden soll
	private List<ActivitytypeBaseDto> activityTypes;
	/**
	 * Kept as text for the input field; onChangeTestGruppe reads it with Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private String gruppenzahl;
	
	ACTIVITY_CREATE_MODE mode = ACTIVITY_CREATE_MODE.TREE;
	boolean beurteilungsMode = false;
	
	// Daten für Beurteilungsarbeiten
	private List<GruppierungBaseDto> gruppierungen;	// Liste aller Gruppierungen, die im Test vorkommen
    private GruppierungBaseDto gruppierung;		    // Aktuell zu bearbeitende Gruppierung

    private BeurteilungsconfigDTO beurtConf;		// Zugehöriger Beurteilungsschlüssel

	/**
	 * Comma-separated entries of the form name-percent-minPercent, e.g. "A-60-50,B-40-0", parsed
	 * by onChangeBereich.
	 */
	private String testBereich = "";			    // die aktuelle Bereichseinteilung
	private TestBereiche testBereiche;

	private EditService editService;                // Schnittstelle für REST-Calls an den Edit-Service
	/**
	 * Keyed by the name of an online test kind (the test mode); loadDefaultConfig replaces this
	 * map with a new HashMap each time it runs.
	 */
	private Map<String, JSONObject> defaultConfig = new ConcurrentHashMap<>(); // enthält alles, was in konfWerte defaultTestConfig  gesetzt wurde

	@Override
    @PostConstruct
	public void init() {
		// The edit service must be set before loadDefaultConfig and the activity-type lookup,
		// which both go through it.
		MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
		editService = mc.getLettoEditService();
		testBereiche = new TestBereiche(confString("testBereiche"),null);
	    if (initTestInfo == null) initTestInfo = new InitTestInfoDto();
		loadDefaultConfig();
		try {
			activityTypes = editService.lehrerKlasse.loadActivityTypes(l.getLoginToken()).getData();
		} catch (Exception e) {
			// On failure the list stays empty, so a later loadActivityType finds no type and its
			// get() throws NoSuchElementException.
			activityTypes = new Vector<ActivitytypeBaseDto>();
		}
	}

	/**
	 * Persists one configuration value for the logged-in user and unwraps the service answer with
	 * DTO.get.
	 */
	private String      confSave(String param, String val) { return DTO.get(editService.conf.saveConf(param,val, l.getLoginToken())); 	}

	/** Create a new empty folder in the selected node */
	public void createFolder(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
		// createActivity builds a from the node's parent folder and class ids; mode records where
		// the dialog was opened.
		a = createActivity(parent,"Folder");
		a.setVisible(true);
		this.mode = mode;
	}

	public void createLink(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
		a = createActivity(parent,"InetLink");
		a.setVisible(true);
		a.setLink(new InetlinksBaseDto());
		this.mode = mode;
	}



	public void createTest(TestTreeNode parent, ACTIVITY_CREATE_MODE mode) {
		// createActivity itself assigns a and, for the type "Test", already loads test through
		// prepareTest.
		createActivity(parent,"Test");
		a.setVisible(true);
		a.setTest(new TestsBaseDto());
		this.mode = mode;
		// Applies the defaults of the current mode and renumbers the name before the dialog is
		// shown.
		onChangeTestmode();
		if (test != null && test.getTestEigenschaften() != null && test.getTestEigenschaften().getTestDatum() == null) {
			// Only an empty test date is set to now, so a date the server supplied is kept.
			test.getTestEigenschaften().setTestDatum(new Date());
		}
	}

	/** change the activity the folder and others */
	public void changeActivity(TestTreeNode node, ACTIVITY_CREATE_MODE mode) {
		Object data = node.get();
		// Nodes that do not carry an ActivityDto, such as a class node, leave the current activity
		// unchanged.
		if (!(data instanceof ActivityDto)) return;
		a = (ActivityDto)data;

		if (node.getType().equals("test")) {
		    // Loads the full test for editing; a missing parent folder is passed as 0.
		    prepareTest(a.getIdTest(), a.getIdParentFolder()!=null?a.getIdParentFolder():0, a.getIDLK());
		}
		if (node.getType().equals("link")) {
			a.setLink(DTO.get(editService.lehrerKlasse.loadInetLink(a.getIdLink(), l.getLoginToken())));
		}
		this.mode = mode;
	}

	public void saveFolder() {
		ActivityChangeDto change = beforeSave();
		change.setName(a.getName());
		// A null visibility is sent as false.
		change.setVisible(a.getVisible()!=null ? a.getVisible() : false);

		change.setMode(ActivityChangeDto.CHANGE_MODE.FOLDER);
		ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, l.getLoginToken()));
		if (ret == null) { FacesContext.getCurrentInstance().validationFailed(); return; } // Meldung zeigen, Dialog bleibt offen
		// The saved activity returned by the service is inserted into the tree.
		testTree.addActivity(ret.getRetVal(), -1);
	}


	public void saveLink() {
		ActivityChangeDto change = beforeSave();
		change.setName(a.getName());
		change.setLink(a.getLink().getLinkAdress());
		change.setVisible(a.getVisible()!=null ? a.getVisible() : false);

		change.setMode(ActivityChangeDto.CHANGE_MODE.LINK);
		ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, l.getLoginToken()));
		if (ret == null) { FacesContext.getCurrentInstance().validationFailed(); return; } // Meldung zeigen, Dialog bleibt offen
		testTree.addActivity(ret.getRetVal(), -1);
	}

	public void saveTest() {
		ActivityChangeDto change = beforeSave();
		change.setTestInhalt(test);
		change.setMode(ActivityChangeDto.CHANGE_MODE.TEST);
		// Serializing and reading back yields a separate object graph, so the sent DTO shares no
		// references with the bean's test.
		String json = JSON.objToJson(change);
		change = JSON.jsonToObj(json, ActivityChangeDto.class);
		ActivityChangeDto ret = DTO.get(editService.lehrerKlasse.saveChangeTest(change, l.getLoginToken()));
		if (ret == null) { FacesContext.getCurrentInstance().validationFailed(); return; } // Meldung zeigen, Dialog bleibt offen
		testTree.addActivity(ret.getRetVal(), -1);
		// After saving, the tree switches to working with the test.
		testTree.workWithTest();
	}

	/** Ermittle Basistrukturen des zu speichernden Tests */
	private ActivityChangeDto beforeSave() {
		ActivityChangeDto change = new ActivityChangeDto();
		// An activity with a positive id already exists and is saved under its own class, folder
		// and activity ids.
		if (this.a.getId() != null && this.a.getId() > 0) {
			change.setIdLk(this.a.getIDLK());
			change.setIdParentFolder(this.a.getIdParentFolder() != null ? this.a.getIdParentFolder() : 0);
			change.setIdAct(this.a.getId());
		} else {
			// A new activity takes its ids from the node currently selected in testTree, not from
			// the node passed to createActivity.
			Object data = testTree.getSelectedTestNode().get();
			if (data instanceof ActivityDto) {
				ActivityDto parent = (ActivityDto)data;
				change.setIdLk(parent.getIDLK());
				change.setIdParentFolder(parent.getId()!=null ? parent.getId():0);
			}
			// A class node places the activity at the top level, folder 0; node types other than
			// ActivityDto and LehrerKlasseDto leave the ids unset.
			if (data instanceof LehrerKlasseDto) {
				LehrerKlasseDto lk = (LehrerKlasseDto)data;
				change.setIdLk(lk.getId());
				change.setIdLk(lk.getId());
				change.setIdParentFolder(0);
			}
		}
		return change;
	}

	private ActivitytypeBaseDto loadActivityType(String typ) {
		// Returns the first type whose description equals typ; findFirst().get() throws when none
		// matches, so null is never returned.
		return activityTypes.stream().filter(t -> t.getDescription().equals(typ)).findFirst().get();
	}

	public void selectActivity(TestTreeNode node) {
		if (node == null) return;
		Object data = node.get();
		if (data instanceof ActivityDto) {
			a = (ActivityDto) data;
		}
	}

	/** Add a new Activity below the selected node. If node is null return null */
	private ActivityDto createActivity(TestTreeNode node, String actType) {
		// For a null node nothing is created and a keeps its previous value.
		if (node == null) return null;
		a = new ActivityDto();
		Object data = node.get();
		if (data instanceof ActivityDto) {
			ActivityDto parent = (ActivityDto)data;
			a.setIdParentFolder(parent.getId());
			a.setIDLK(parent.getIDLK());
		} else if (data instanceof LehrerKlasseDto) {
			LehrerKlasseDto lk = (LehrerKlasseDto)data;
			a.setIDLK(lk.getId());
		}

		ActivitytypeBaseDto typ = loadActivityType(actType);
		if (typ == null) Msg.err("Aktivitäts-Typ konnte nicht gefunden werden","");
		if (!typ.getDescription().equals("Folder")) {
			if (typ.getDescription().equals("InetLink")) {
				a.setLink(new InetlinksBaseDto());
			} else if (typ.getDescription().equals("Test")) {
				// Missing test and folder ids are passed as 0, which loads the info for a new
				// test.
				prepareTest(a.getIdTest()!=null?a.getIdTest():0, a.getIdParentFolder()!=null?a.getIdParentFolder():0, a.getIDLK());
			}
		}

		return a;
	}


	public void validateTestName(FacesContext context, UIComponent component, Object value) {
		String val = (String)value;
		// Names with / or \ are rejected before the uniqueness check.
		if (val.contains("/") || val.contains("\\")) {
			throw new ValidatorException(new FacesMessage("Der Name darf keine Sonderzeichen enthalten!"));
		}
		for (TestsBaseDto t : initTestInfo.getTestsInFolder()) {
			// The test being edited is skipped by id, so keeping its own name is allowed.
			if (test != null && t.getId() == test.getIdTest()) continue;
			if (t.getName()!=null && t.getName().equals(value)) {
				FacesMessage msg = new FacesMessage("Dieser Name wird schon verwendet!");
				throw new ValidatorException(msg);
			}
		}
	}


	/** Aus der Konfiguration wird bei Configdarstellung wird nur das dargestellt, das gerade geladen wurde
	 *  Daher tragen wir hier nur die Sachen ein, die da nicht stehen.
	 */
	public void loadDefaultConfig() {

		// The value holds entries joined by "<x>", each "name=JSON", e.g.
		// "A={\"gewichtung\":2}<x>B={}".
		String defConf = confString("defaultTestConfig");
		defaultConfig = new HashMap<>();
	
		if (defConf!=null) {
			for (String d : defConf.split("<x>")) {
				String[] parts = d.split("=", 2);
				final String name = parts[0];
				BeurteilungsartGlobalDTO ba = null;
				try {
					ba = initTestInfo.getOnlineTests().stream().filter(c -> c.getName().equals(name)).findFirst().get();
				} catch (Exception ignored) {}
				// Entries whose name matches no online test make the lookup throw, leave ba null
				// and are dropped.
				if (ba!=null) {
					// The JSON is the whole text after the first "=", so a JSON value may
					// itself contain "=".
					defaultConfig.put(ba.getName(), new JSONObject(parts[1]));
				}
			}
		}
	
		// Every online test kind gets an entry, and only missing keys are filled, so a stored
		// {"gewichtung":2} keeps weight 2 and gains visible from the test kind, mixing true and
		// the remaining flags false.
		initTestInfo.getOnlineTests().forEach(ot -> {
			if (!defaultConfig.containsKey(ot.getName())) {
				JSONObject j = new JSONObject();
				defaultConfig.put(ot.getName(), j);
			}
			JSONObject j = defaultConfig.get(ot.getName());
			if (!j.has("gewichtung")) j.put("gewichtung", 1);
			if (!j.has("visible")) j.put("visible", ot.isVisible());			
			if (!j.has("fragenMischen")) j.put("fragenMischen", true);
			if (!j.has("antwortMischen")) j.put("antwortMischen", true);
			if (!j.has("fixReihenfolge")) j.put("fixReihenfolge", false);
			if (!j.has("dontLeave")) j.put("dontLeave", false);
			if (!j.has("abzugBeiMehrfachantwort")) j.put("abzugBeiMehrfachantwort", false);
			if (!j.has("feedback")) j.put("feedback", FeedbackMode.NoFeedback);
			if (!j.has("onRamp")) j.put("onRamp", false);
			if (!j.has("focuslostOnSizeChange")) j.put("focuslostOnSizeChange", false);
	
		});
	
	
	}
	/** Writes all entries of defaultConfig into the configuration value defaultTestConfig */
	
	public void storeDefaultConfig() {
		// Writes the inverse of the format read by loadDefaultConfig, in the map's iteration
		// order, with each JSONObject in its text form.
		String defConf = "";

		for (String key : defaultConfig.keySet()) {
			String k = key+"="+defaultConfig.get(key);
			if (defConf.length()>0) defConf = defConf + "<x>";
			defConf = defConf + k;
		}		
		confSave("defaultTestConfig", defConf);
	}


	/** write default configuration for test of the current mode into structur defaultConfig */
	public void changeDefaultConfig() {
		// Records the current test's settings, including the area definition and password, as the
		// defaults of its mode and persists the whole map.
		TestEigenschaftsDto t = test.getTestEigenschaften();
		if (t==null) return;
		JSONObject j = new JSONObject();
		j.put("gewichtung",t.getGewichtung());
		j.put("visible",t.isVisible());		
		j.put("fragenMischen",t.isFragenMischen());
		j.put("antwortMischen",t.isAntwortMischen());
		j.put("fixReihenfolge",t.isFixReihenfolge());
		j.put("feedback", t.getFeedback());
		j.put("testBereiche", testBereich);
		j.put("password", t.getPassword());
		j.put("dontLeave", t.isDontLeave());
		j.put("abzugBeiMehrfachantwort", t.isAbzugBeiMehrfachantwort());
		j.put("feedback", t.getFeedback());
		j.put("onRamp", t.isOnRamp());
		j.put("dontLeave", t.isDontLeave());
		j.put("focuslostOnSizeChange", t.isFocuslostOnSizeChange());
		defaultConfig.put(t.getMode(), j);
		storeDefaultConfig();
	}
	
    

	private int loadTestAnzahlInKlasse(List<PairIntString> anzahlList, String mode) {
		int anz =1;
		for (PairIntString pair : initTestInfo.getTestTypes()) {
			// Returns val1+1 of the first pair of initTestInfo's test types whose val2 equals
			// mode, e.g. the pair (3,"X") gives 4 for mode "X"; with no match the result is 1.
			if (pair.getVal2().equals(mode)) return pair.getVal1()+1;
		}
		return anz;
	}
	
	/** Wird aufgerufen, wenn der Testmodus geändert wird. Es werden die Defaults für diesen Modus
	 *  in die aktuellen Einstellungen übernommen, sowie die Anzahl bereits durchgeführter Tests
	 *  in der Klasse geladen */
	public void onChangeTestmode() {
		TestEigenschaftsDto t = test.getTestEigenschaften();
		loadDefaultConfig();
	
		// Der Name wird nur neu nummeriert, wenn er leer ist oder dem Schema "<Nummer>. <Testart>" entspricht
		Pattern p = Pattern.compile("^\\d+\\. (("+initTestInfo.getOnlineTests().stream().map(ba -> ba.getName()).collect(Collectors.joining(")|("))+"))$");
		if (t.getName()==null || p.matcher(t.getName()).find()) {
			int anz = loadTestAnzahlInKlasse(initTestInfo.getTestTypes(), t.getMode());
			if (t.getMode()!=null) t.setName(""+anz+". "+t.getMode());
		}
		
		a.setVisible(t.isVisible());
	
		// A test always keeps at least one group, named "Gruppe 1".
		if (test.getTestGruppen().size()==0) {
			TestGruppeDto g = new TestGruppeDto();
			g.setGruppenName("Gruppe 1");
			test.getTestGruppen().add(g);
		}
		gruppenzahl = ""+test.getTestGruppen().size();	
	
		loadTestDefault(t);
	}
	

	public void loadTestDefault(TestEigenschaftsDto t) {
		if (t==null) return;
		if (t.getMode()==null) return;
		// The mode is looked up in the class's schema first, then in the default schema; an
		// unknown mode or a mode without stored defaults leaves t unchanged.
		BeurteilungsartDTO ba = initTestInfo.getSchema().getBeurteilungsartHash().get(t.getMode());
		if (ba==null) ba = initTestInfo.getDefaultSchema().getBeurteilungsartHash().get(t.getMode());
		if (ba==null) return;
	
		if (!defaultConfig.containsKey(t.getMode())) return;
		
		JSONObject j = defaultConfig.get(t.getMode());
		// getDouble and getBoolean throw when a key is missing; loadDefaultConfig fills all of
		// these keys for every online test kind.
		t.setGewichtung(j.getDouble("gewichtung"));
		t.setVisible(j.getBoolean("visible"));
		t.setFragenMischen(j.getBoolean("fragenMischen"));
		t.setAntwortMischen(j.getBoolean("antwortMischen"));
		t.setFixReihenfolge(j.getBoolean("fixReihenfolge"));
		t.setAbzugBeiMehrfachantwort(j.getBoolean("abzugBeiMehrfachantwort"));
		t.setFeedback(j.getEnum(FeedbackMode.class,"feedback"));
		t.setOnRamp(j.getBoolean("onRamp"));
		t.setDontLeave(j.getBoolean("dontLeave"));
		t.setFocuslostOnSizeChange(j.getBoolean("focuslostOnSizeChange"));
	}

	
	
	private void prepareTest(int idTest, int idParent, int idLk) {

		initTestInfo = DTO.get(editService.tests.loadInitTestInfo(idTest,idParent, idLk, l.getLoginToken()));

		// neue Gruppierungen bekommen vorläufige negative Ids
		int i = -1;
		// New groupings (id 0) get -1, -2, … so they stay distinct from each other and from stored
		// ids until saved.
		for (GruppierungsDto gr : initTestInfo.getGruppierungen()) if (gr.getId()==0) gr.setId(i--);		

		// neuer Test oder altes Testobject
		test = initTestInfo.getTest();
		testBereiche = new TestBereiche(initTestInfo.getTestbereiche(),test);
		// Gruppenzahl und Bereichseinteilung des geladenen Tests
		gruppenzahl = ""+test.getTestGruppen().size();
		// Only the first group is read, since onChangeBereich applies the same area layout to
		// every group.
		testBereich = test.getTestGruppen().stream().limit(1).flatMap(g -> g.getBereiche().stream()).map(TestBereiche::getBereichsDef).collect(Collectors.joining(","));

		test.getTestEigenschaften().setIdLk(idLk);
	}


	public double calcGruppenSumme(TestGruppeDto g) {
		double sum = 0.0;
		for (TestBereichDto b : g.getBereiche()) {
			// The group total is the sum of calcTestSum over its areas.
			sum += TestTreeBean.calcTestSum(b);
		}
		return sum;
	}
	
	public List<TestFrageDto> loadTestFragen(TestGruppeDto g) {
		List<TestFrageDto> ret = new Vector();
		for (TestBereichDto b : g.getBereiche()) {
			// Collects the questions of all areas of the group in area order.
			ret.addAll(TestTreeBean.loadTestfragen(b));
		}
		return ret;
	}
	
	

	public List<GroupModes> getGroupModes() {
		return Arrays.asList(GroupModes.values());
	}


	public void onChangeGruppierung() {
		System.out.println();
	}

	public void onChangeBereich() {

        if (this.testBereich==null) this.testBereich="";

		String[] bereicheArray = testBereich.split(",");

		// Splitting "" yields one empty element, so an empty definition counts as 0 areas and
		// removes all existing areas.
		int len = testBereich.isEmpty() ? 0 : bereicheArray.length;

		for (TestGruppeDto g : test.getTestGruppen()) {
			// Wenn es schon Fragen in der Gruppe gibt, dann dürfen keine Bereiche angelegt werden
		    long fragen =  g.getBereiche().stream()
					.map(b -> b.getGruppierungen())
					.flatMap(Collection::stream)
					.map(gr -> gr.getTestFragen())
					.flatMap(Collection::stream)
					.count();
		    // Stops at the first group that holds questions; groups handled before it have already
		    // been trimmed.
		    if (fragen>0) {
		    	Msg.err("In einer Testgruppe sind Fragen definiert!","Bereiche können nur dann angelegt werden, wenn alle Testgruppen keine Fragen enthalten!");
		    	return;
			}

			// Wenn eine Gruppe Overhead hat, dann lösche ihn hier
			if (g.getBereiche().size()>len) {
				// Areas beyond the new count are removed from the end of the list.
				while (len<g.getBereiche().size()) {
					g.getBereiche().remove(len);
				}
			}
		}
		int i=0;

		if (len==0) return;

		for (String ber : bereicheArray) {
			String[] parts = ber.split("-");
			String bereich = parts[0];
			double proz = 0.0;
			double minProz = 0.0;
			// Missing or non-numeric percentages stay 0, so "B-40" gives 40 percent and minimum 0.
			try {proz    = Double.parseDouble(parts[1]);} catch (Exception ignored) {}
			try {minProz = Double.parseDouble(parts[2]);} catch (Exception ignored) {}
			for (TestGruppeDto g : test.getTestGruppen()) {
				TestBereichDto b;
				// The area at index i is reused when present, otherwise a new one for this group
				// is appended.
				if (g.getBereiche().size()>=i+1) {
					b = g.getBereiche().get(i);
				} else {
					b = new TestBereichDto();
					b.setIdGruppe(g.getId());
					g.getBereiche().add(b);
				}
				b.setName(bereich);
				b.setProzentBereich(proz);
				b.setProzentForPositiv(minProz);
			}
			i++;
		}
	}

	public void onChangeTestGruppe() {
		if (a==null) return;
		if (test==null) return;
		int anz = Integer.parseInt(gruppenzahl);
		if (test.getTestGruppen().size()>anz) {
			// Surplus groups are removed from the end, keeping the first anz groups.
			for (int i = test.getTestGruppen().size()-1; i>=anz; ) test.getTestGruppen().remove(i--);
		} else {
			for (int k=test.getTestGruppen().size();k<anz;k++) {
				TestGruppeDto g = new TestGruppeDto();
				// New groups are numbered after the existing ones, e.g. growing from 2 to 3 adds
				// "Gruppe 3".
				g.setGruppenName("Gruppe "+(k+1));
				g.setIdTest(test.getIdTest());
				test.getTestGruppen().add(g);
			}
		}
		// Reapplies the area definition so that added groups receive the same areas as the others.
		onChangeBereich();
	}
		
	public List<FeedbackMode> getFeedbackModes() { return Arrays.asList(FeedbackMode.values()); }
			
	public ShowTestResults[] loadShowTestResults() { return ShowTestResults.values(); }	
	
	public List<String> getOnlineTests() {
		// Names of the online test kinds in the order of initTestInfo; these are the modes used as
		// keys of defaultConfig.
		return initTestInfo.getOnlineTests().stream().map(ta -> ta.getName()).collect(Collectors.toList());
	}
}
