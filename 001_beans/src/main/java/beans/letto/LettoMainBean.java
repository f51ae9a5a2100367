/*
 * Session-scoped bean that builds the student's navigation tree and turns tree selections into
 * view changes. init loads the school image and name, then loadTree builds a root with fixed
 * Dashboard, current-year, all-years and profile nodes and fills the year subtrees from the
 * service. navigateTo looks the node up again by id in the current tree, opens link nodes in a new
 * window, and asks for confirmation while a test attempt is running. Otherwise it picks a view
 * from the data and node type, then updates the selection, title and breadcrumb. navigateForce
 * resumes a navigation deferred by that confirmation through followLink.
 */
package beans.letto;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.beurteilung.StudentDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.rest.TokenException;

import beans.DTO;
import beans.EditBase;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.tree.EmptyNode;
import beans.tree.TestTreeNode;

import components.Msg;

import conf.Config;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang.StringEscapeUtils;
import org.primefaces.PrimeFaces;

import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

@Named("main") @SessionScoped
public class LettoMainBean extends EditBase implements Serializable, ErrMsgInterface {

	@Getter
	@Setter
	@Inject
	private Config config;

	@Getter
	@Setter
	@Inject
	private LoginEdit loginEdit;

	@Getter
	@Setter
	@Inject
	private TestBean tests;

	@Getter
	@Setter
	private String img, schoolname;

	@Getter
	@Setter
	private String revision = "5xxxx";

	@Getter
	@Setter
	private String title;

	@Getter
	@Setter
	private List<SchuljahrDto> schuljahre;

	@Getter
	@Setter
	private TestTreeNode tree;

	@Getter
	@Setter
	private TestTreeNode selectedNode;

	@Getter
	@Setter
	private TestTreeNode selNode;

	@Getter
	@Setter
	private Vector<TreeNode> breadcrumbPath;

	@Getter
	@Setter
	@Inject
	private ViewMangement viewMangement;

	@Getter
	@Setter
	@Inject
	private ErrMsg errMsg;

	@Getter
	@Setter
	private boolean edit = true;

	@Getter
	@Setter
	private int idSj = 0;

	@Getter
	@Setter
	private List<Integer> beurteilungenAvailable;

	@Getter
	@Setter
	private List<LehrerKlasseDto> lks;

	@Getter
	@Setter
	private TestTreeNode aktSjNode;


	@Getter
	@Setter
	private StudentDto schuelerErgebnisse;

	private static int idCounter = -1;

	/**
	 * Node whose navigation was held back because a test attempt was running; navigateForce
	 * navigates to it with force set.
	 */
	@Getter
	@Setter
	TestTreeNode followLink;


	@PostConstruct
	@Override
	public void init() {
		new DTO(this);
		try {
			// A TokenException sends the user to error.jsf and returns early, so the tree is not
			// built for this session.
			img = DTO.get(getEditService().conf.loadGlobal("image",String.class,loginEdit.getLoginToken()));
		} catch (TokenException te) {
			LoginEdit.redirect("error.jsf");
			return;
		}
		schoolname = loginEdit.getToken().getSchool();
		loadTree();
	}

	/** Baum laden z.B. nach Aktionen zum neu laden machen **/
	public void loadTree() {
		// Resets the static EmptyNode counter so that each rebuild starts from zero.
		EmptyNode.counter = 0;
		Date d = new Date();
		List<SchuljahrDto> data = DTO.get(editService.lehrerKlasse.loadStudentSchuljahre(login.getLoginToken()));
		// A null service result becomes an empty list, so the fixed nodes are still built.
		if(data==null) data = new Vector<>();
		TestTreeNode root = new TestTreeNode();
		root.setExpanded(true);
		TestTreeNode sjNodes;
		// The type strings "dash", "current", "main" and "user" are what navigateTo matches to
		// choose the view for these fixed nodes.
		new TestTreeNode(new EmptyNode("Dashboard"), root, "dash");
		aktSjNode = new TestTreeNode(new EmptyNode("Akt. Schuljahr"), root , "current");
		sjNodes   = new TestTreeNode(new EmptyNode("Schuljahre") , root, "main");
		beurteilungenAvailable = new Vector<>();
		for(SchuljahrDto sj: data) {
			TestTreeNode.add(sj, sjNodes, true).forEach(k->removeEmptyGegenstaende(k,beurteilungenAvailable));
			// Every year ending after now is added under the current-year node and sets idSj. With
			// two such years, both appear there and the later one in the list decides idSj.
			if(sj.getBis().after(d)) {
				idSj = sj.getId();
				TestTreeNode.add(sj, aktSjNode, false).forEach(n->removeEmptyGegenstaende(n,beurteilungenAvailable));
			}
		}
		new TestTreeNode(new EmptyNode("Mein Profil") , root, "user");
		tree=root;
	}

	/**
	 * Checks only direct children of k and drops a LehrerKlasseDto child that has no activities
	 * and whose id is not in the list. Other children are kept. Iterator.remove allows removal
	 * while iterating.
	 */
	private void removeEmptyGegenstaende(TreeNode k, List<Integer> beurteilungenAvailable) {
		Iterator<TreeNode> i = k.getChildren().iterator();
		while (i.hasNext()) {
			TreeNode lkNode = i.next();
			if(lkNode.getData() instanceof LehrerKlasseDto) {
				LehrerKlasseDto lk = (LehrerKlasseDto) lkNode.getData();
				if(lk.getActivities().size() == 0 && !beurteilungenAvailable.contains(lk.getId())) i.remove();
			}
		}
	}

	public void onTreeSelect(NodeSelectEvent event) {
		// Diese Funktion behandelt die Normale Navigation über den View-Tree (linke Seite)
		navigate((TestTreeNode) event.getTreeNode());
	}

	public void navigate(TestTreeNode n) {
		navigateTo(n, false);
	}

	public void navigateTo(TestTreeNode n, boolean force) {
		// Diese Funktion kann von innerhalb einer View den Tree behandeln
		// das dies nur mit der ID  erfolgt kann der Node innerhalb gelesen werden
		int id = n.getId();
		try {
			// The node is looked up by id in the current tree because the caller may hold a node
			// from a tree replaced by loadTree. If it is gone, the user gets an error message and
			// the start view of the current year.
			Optional<TestTreeNode> node = tree.getChildrenAll().stream().filter((no) -> no.getId() == id).findFirst();
			if(!node.isPresent()) {
				Msg.err("Dieser Ordner / diese Aktivit\u00e4t existiert nicht mehr!","Sie k\u00f6nnte f\u00fcr den Sch\u00fcler unsichtbar geschaltet worden sein.");
				viewMangement.setViewName("start","main","navigate",ViewMangement.param(aktSjNode));
				return;
			} else {
				if(n!=node.get()) n = node.get();
			}
			if(n.getType().equals("link")) {
				// ein Link öffnet seine Adresse wie im Kursbaum (ohne http mit https://); Test, Ansicht und Auswahl bleiben
				ActivityDto a = (ActivityDto) n.get();
				if(a.getLink()!=null && a.getLink().getLinkAdress()!=null) {
					String adr = a.getLink().getLinkAdress();
					PrimeFaces.current().executeScript("window.open('"+StringEscapeUtils.escapeJavaScript(adr.startsWith("http") ? adr : "https://"+adr)+"','_blank');");
				}
				return;
			}
			// Sind wir in einem Test, dann erstmal "frage" stellen !
			boolean runningTest = this.tests.getTest()!=null && tests.getTestVersuch()!=null && !tests.getTestVersuch().isFinished();
			if(runningTest && force==false) {
				viewMangement.setViewName("tests/testAbortMsg","form_breadcrumbs,navigation_test","main","navigateTo",ViewMangement.param(n,force));
				followLink = n;
				return;
			}
			tests.clearTestVersuch();
		} catch (Exception e) {
		}
		Object d = n.getData();
		// je nach Objekttyp unterschiedliche View anzeigen
		if(d instanceof KlasseDto) {
			viewMangement.setViewName("uebersicht","main","navigate",ViewMangement.param(n));
		} else
		if(d instanceof ActivityDto || d instanceof LehrerKlasseDto) {
			if(n.getType().equals("folder") || n.getType().equals("folderLK")) {
				viewMangement.setViewName("folder","main","navigate",ViewMangement.param(n));
			} else if(n.getType().equals("test")) {
				ActivityDto a = (ActivityDto) n.get();
				// If the test cannot be loaded, the tree and view are reloaded and the selection
				// stays as it was.
				if(tests.loadTest(a.getIdTest())==false) {
					reload();
					return;
				}
				viewMangement.setViewName("tests/testStart","main","navigate",ViewMangement.param(n));
			}
		} else {
			if(n.getType().equals("dash")) {
				viewMangement.setViewName("dashboard","main","navigate",ViewMangement.param(n));
			} else
			if(n.getType().equals("current")) {
				viewMangement.setViewName("start","main","navigate",ViewMangement.param(n));
			} else
			if(n.getType().equals("user")) {
				viewMangement.setViewName("userProfile","main","navigate",ViewMangement.param(n));
			} else
			if(n.getType().equals("main")) {
				viewMangement.setViewName("showSchuljahr","main","navigate",ViewMangement.param(n));
			}
		}
		// Reached by every path without an early return, even when no view branch matched, so
		// selection, title, expansion and breadcrumb always follow n.
		selectedNode = n;
		selNode = n;
		title = n.getName();
		selectedNode.setExpanded(true);
		title = selectedNode.getName();
		defineBreadcrumbPath(selectedNode);
	}

	public void navigateForce() {
		tests.clearTest();
		if(followLink!=null) navigateTo(followLink, true);
		else {
			// Without a held-back node, the current view is popped from the stack and the previous
			// one restored.
			viewMangement.getViewStack().pop();
			viewMangement.backToOldView();
		}
	}

	/**
	 * Walks from n up to the root, pushing each node, then pops them into root-first order. For C
	 * under B under root, the path is root, B, C.
	 */
	public void defineBreadcrumbPath(TreeNode n) {
		Stack<TreeNode> stack = new Stack<>();
		stack.push(n);
		TreeNode l = n;
		while(l.getParent()!=null) {
			l = l.getParent();
			stack.push(l);
		}
		Vector<TreeNode> path = new Vector<>();
		while(!stack.empty()) { path.add(stack.pop()); }
		breadcrumbPath = path;
	}

	/**
	 * Returns true for a class split into semesters; null and GanzesJahr give false.
	 */
	public boolean isSemestriert(KlasseDto k) {
		Semestrierung semester = k.getSemester();
		if(semester==null) return false;
		if(semester.equals(Semestrierung.GanzesJahr)) return false;
		return true;
	}

	public void selectActivityById(int idActivity) {
		Optional<TestTreeNode> o = findTreeNode(idActivity);
		if(o.isPresent()) navigate(o.get());
	}

	/**
	 * Matches on the id of the ActivityDto held by a node, not on the node id. It returns the
	 * first match in getChildrenAll order, or empty for no match.
	 */
	private Optional<TestTreeNode> findTreeNode(int id) {
		return tree.getChildrenAll().stream().filter((n) -> {
			if(!(n.getData() instanceof ActivityDto)) return false;
			ActivityDto a = (ActivityDto) n.getData();
			return a.getId()==id;
		}).findFirst();
	}

	/**
	 * The tree is rebuilt before the view reloads, so the view sees the new nodes.
	 */
	public void reload() {
		loadTree();
		viewMangement.reloadView();
	}

	public void schuelerBeurteilungen(int idLk, int idUser, Semestrierung sem, String angezeigteBeurteilungen) {
		schuelerErgebnisse = DTO.get(editService.beurteilung.loadBeurteilungenStudent(idLk,idUser, false, sem, angezeigteBeurteilungen, login.getLoginToken()));
	}
}
