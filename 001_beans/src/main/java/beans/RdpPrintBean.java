/*
 * Collects the fields for a print job and passes them to an export of either a category or a
 * question list. On init it sets today's date, looks up the teacher-class edit service and builds
 * its own selection tree by copying the online-test tree without activity nodes. Selecting a node
 * in that tree fills school year, class, examiner, subject and the list of students. print() puts
 * all fields into a string map under print_rdp_ keys and exports whatever rdpData currently holds.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.user.UserDto;
import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;
import at.letto.tools.Cmd;
import at.letto.tools.dto.Selectable;
import at.letto.tools.rest.DtoAndMsg;

import beans.login.LoginEdit;
import beans.tree.TestTreeNode;

import components.Msg;

import conf.Config;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.apache.commons.lang.StringEscapeUtils;
import org.primefaces.model.TreeNode;

import service.export.ExportMapService;
import service.export.ImportExportBean;

@Data
@Named("rdp")
@ViewScoped
public class RdpPrintBean implements Serializable {
	private static final long serialVersionUID = -1L;

	@Inject private LoginEdit    	 login;
	@Inject private Config       	 config;
	@Inject private TestTreeBean 	 testTree;
	@Inject ImportExportBean     	 export;

	private String      pruefungsArt = "RDP";
	/**
	 * Only a CategoryTreeNode or a QuestionListDTO is handled; any other value makes print report
	 * that there is nothing to print and makes getName return "Nicht definiert!".
	 */
	private Object      rdpData;    //CategoryTreeNode oder QuestionListDTO

	/** Druckparameter **/
	private String            datensaetze = "1";

	/** Werte aus LehrerKlasse **/
	private String 		      pruefer;

	/** Editierbare Felder **/
	private String             beisitzer;

	/** Werte für den Auswahlbaum und Zuordnungen **/
	private List<UserDto> schuelerInKlasse = new Vector<>();
	private UserDto schueler = new UserDto();

	/** Editierbare Felder **/
	private String             themengebiet;
	private String             schule;
	private String			   kandidat;

	/** Werte für den Auswahlbaum und Zuordnungen **/
	private SchuljahrDto  schuljahr = new SchuljahrDto();
	private KlasseDto     klasse    = new KlasseDto();

	/** Werte aus LehrerKlasse **/
	private String 			  gegenstand;

	/** Druckparameter **/
	private String 			  datum;
	/**
	 * print calls termin.getText(), so a Termin has to be chosen before printing.
	 */
	private Termin 			  termin;

	/** Vorbelegung Checkboxen **/
	private boolean schwerpunktfach = true;
	private boolean wahlfach;
	private boolean zip;

	/** Auswahlbaum: Kopie der Online-Tests ohne Aktivitäten **/
	private TestTreeNode  root;
	private TestTreeNode  selectedNode;        //aktuelle Auswahl
	private RestEditLehrerKlasse lkService;

	/**
	 * Prüfungstermine
	 */
	public static enum Termin implements Selectable {
		Hauptermin, Wiederholung1, Wiederholung2, Wiederholung3;
		public String getText() { return this.toString(); }
		/**
		 * The id is the ordinal, so Hauptermin is 0 and Wiederholung1 is 1; reordering the
		 * constants changes every id.
		 */
		public int getId() {return this.ordinal();}
	}

	public List<Termin> getTermine(){
		return Arrays.asList(Termin.values());
	}

	@PostConstruct
	public void init() {
		// Pre-fills the date as day.month.four-digit year; it stays editable as a plain string.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		datum = df.format(new Date());
		lkService = config.getMicroServiceConfiguration().getEditService().lehrerKlasse;
		// The selection tree is a copy, so the expansion toggled in onSelectTree changes only
		// these nodes and not the tree held by testTree.
		root = cloneNode(testTree.getOnlineTests());
		schule = login.getSchulname();
	}
	/**
	 * Recursive copy that keeps id and data of each node; a child whose content is an ActivityDto
	 * is dropped together with its whole subtree. The data objects are shared between the two
	 * trees, not copied.
	 */
	private TestTreeNode cloneNode (TestTreeNode q) {
		TestTreeNode n = new TestTreeNode();
		n.setId(q.getId());
		n.setData(q.getData());
		for (Object ch : q.getChildren()) {
			TestTreeNode child = (TestTreeNode)ch;
			if (!(child.get() instanceof ActivityDto))
				n.getChildren().add(cloneNode(child));
		}
		return n;
	}

	public void print() {
		ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
		Map<String,String> print_params = new HashMap<>();

		print_params.put("print_rdp_thema", themengebiet);
		print_params.put("print_rdp_schule", schule);
		print_params.put("print_rdp_schuljahr", schuljahr.getName());
		print_params.put("print_rdp_klasse", klasse.getName());
		// Surname first, then first name, matching the format of getSchuelerName.
		print_params.put("print_rdp_schueler", schueler.getNachname()+" "+schueler.getVorname());
		print_params.put("print_rdp_thema", themengebiet);
		print_params.put("print_rdp_pruefer", pruefer);
		print_params.put("print_rdp_fach", gegenstand);
		print_params.put("print_rdp_beisitzer", beisitzer);
		print_params.put("print_rdp_datasets", datensaetze);
		print_params.put("print_rdp_termin", termin.getText());
		print_params.put("print_rdp_datum", datum);
		// The checkboxes are sent as the strings "true" or "false".
		print_params.put("print_rdp_schwerpunkt", ""+schwerpunktfach);
		print_params.put("print_rdp_wahlfach", ""+wahlfach);
		print_params.put("print_rdp_zip", ""+zip);

		// Both branches use the same parameter map and name the export "Druck " followed by the
		// item name; only the mapper and the exported object differ.
		if (rdpData instanceof CategoryTreeNode) {
			CategoryTreeDto c = ((CategoryTreeNode)rdpData).get();
			export.export(ExportMapService::map_cat_v1, exportMapService, c, "Druck "+c.getName(), print_params);
		} else if (rdpData instanceof QuestionListDTO) {
			QuestionListDTO ql = (QuestionListDTO)rdpData;
			export.export(ExportMapService::map_question_v1, exportMapService, ql, "Druck "+ql.getName(), print_params);
		} else {
			Msg.err("Nichts zu drucken!");
		}
	}

	public void onSelectTree() {
		// Each click flips the node's expansion, so clicking the same node twice collapses it
		// again.
		selectedNode.setExpanded(!selectedNode.isExpanded());
		Object c = selectedNode.get();
		if (c instanceof SchuljahrDto)  schuljahr = (SchuljahrDto)c;
		if (c instanceof KlasseDto)     klasse = (KlasseDto)c;
		// For a teacher-class node the students of its class are loaded, and examiner and subject
		// are taken from it. The parent is then read as the class and the grandparent as the
		// school year. The chosen student is reset, so no student from a previously selected class
		// stays selected.
		if (c instanceof LehrerKlasseDto) {
			LehrerKlasseDto lk = (LehrerKlasseDto)c;
			schuelerInKlasse = DtoAndMsg.get(lkService.loadStudentsInKlasse(lk.getIdKlasse(),login.getLoginToken()));
			pruefer = lk.getUser();
			gegenstand = lk.getGegenstand();
			TreeNode p = selectedNode.getParent();
			Object d = p.getData();
			if (d instanceof KlasseDto)     klasse = (KlasseDto)d;
			p = p.getParent();
			d = p.getData();
			if (d instanceof SchuljahrDto)  schuljahr = (SchuljahrDto) d;
			schueler = new UserDto();
		}
	}

	/**
	 * Returns HTML: an icon tag followed by the item name with HTML escaped.
	 */
	public String getName() {
		if (rdpData == null) return "";
		if (rdpData instanceof CategoryTreeNode) {
			CategoryTreeNode c = (CategoryTreeNode)rdpData;
			return "<i class=\"pi pi-folder-open yellow\"></i> " + StringEscapeUtils.escapeHtml(c.get().getName());
		}
		if (rdpData instanceof QuestionListDTO) {
			QuestionListDTO q = (QuestionListDTO)rdpData;
			return "<i class=\"pi pi-file-o green\"></i> " + StringEscapeUtils.escapeHtml(q.getName());
		}
		return "Nicht definiert!";
	}

	public String getSchuelerName() {
		if (schueler==null) return "";
		return schueler.getNachname() + " " + schueler.getVorname();
	}

	/**
	 * When Cmd.isEmpty reports the name as empty, both name parts are cleared. Otherwise the first
	 * space-separated token becomes the surname and the remaining tokens form the first name.
	 */
	public void setSchuelerName(String name) {
		if (schueler==null) schueler = new UserDto();
		if (Cmd.isEmpty(name)) { schueler.setVorname(""); schueler.setNachname("");}
		else {
			String[] n = name.split(" ");
			schueler.setNachname(n[0]);
			String vorname = "";
			if (n.length > 1) {
				// Each token is prefixed with a space, so "Maier Anna Lena" gives surname "Maier"
				// and first name " Anna Lena" with a leading space.
				for (int i = 1; i<n.length; i++) vorname = vorname + " " + n[i];
			}
			schueler.setVorname(vorname);
		}
	}


}
