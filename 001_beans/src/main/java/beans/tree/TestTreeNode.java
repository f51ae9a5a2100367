/*
 * Builds a PrimeFaces tree from school data: school years hold classes, classes hold teacher-class
 * links, and those hold activities, which can nest inside other activities. Test groups with their
 * areas form a separate branch type. Each constructor stores the DTO as the node data, copies its
 * id into the node, and recursively builds the children. The node type string comes from the DTO
 * kind or from which activity id is set, and the getters branch on that type.
 */
package beans.tree;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.interfaces.NamedDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestGruppeDto;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class TestTreeNode extends DefaultTreeNode {
	/**
	 * Copied from the DTO at construction; stays 0 for the list-built root nodes.
	 */
	int id=0;

	public TestTreeNode() {
	}

	/**
	 * Gibt alle Kinder zurück auch wenn sie nicht von einem Elternelement sind (Flatten)
	 */
	public List<TestTreeNode> getChildrenAll() {
		// Each child is flattened through TreeStream and the results are joined in child order.
		List<TestTreeNode> nodes = getChildren();
		return nodes.stream().flatMap(TreeStream::flatten).collect(Collectors.toList());
	}

	public TestTreeNode(EmptyNode data, TreeNode parent, String typ) {
		super(typ, data, parent);
		this.id = data.getId();
	}


	public TestTreeNode(List<SchuljahrDto> schuljahre) {
		for (SchuljahrDto sj : schuljahre) getChildren().add(new TestTreeNode(sj, this));
	}

	/**
	 * Leaves out the year level and lists classes directly. Each class DTO is renamed in place, so
	 * year "Y1" and class "4B" give "Y1 4B". Building twice from the same DTOs adds the prefix
	 * twice.
	 */
	public TestTreeNode(List<SchuljahrDto> schuljahre, boolean student) {
		for (SchuljahrDto sj : schuljahre) {
			for (KlasseDto k : sj.getKlassen()) {
				k.setName(sj.getName()+" "+k.getName());
				getChildren().add(new TestTreeNode(k, this));
			}
		}
	}
	public TestTreeNode(SchuljahrDto sj, TreeNode parent) {
		super(sj,parent);
		this.id=sj.getId();
		for (KlasseDto k : sj.getKlassen()) getChildren().add(new TestTreeNode(k, this));
	}

	/**
	 * Adds the year's classes straight under the given parent rather than under a year node, and
	 * returns the new nodes in the order they were added.
	 */
	public static List<TestTreeNode> add(SchuljahrDto sj, TreeNode parent, boolean changeName) {
		List<TestTreeNode> erg = new Vector<>();
		for (KlasseDto k : sj.getKlassen()) {
			if (changeName) k.setName(sj.getName() + " " + k.getName());
			TestTreeNode n = new TestTreeNode(k, parent);
			parent.getChildren().add(n);
			erg.add(n);
		}
		return erg;
	}

	public TestTreeNode(KlasseDto k, TreeNode parent) {
		super(k,parent);
		this.id=k.getId();
		for (LehrerKlasseDto lk : k.getLehrerKlassen()) getChildren().add(new TestTreeNode(lk, this,-1));
	}


	public TestTreeNode(LehrerKlasseDto lk, TreeNode parent, int pos) {
		super("folderLK", lk, parent);
		this.id=lk.getId();
		// The position is clamped to the current child count before it is handed to each nested
		// activity.
		int i = (pos>=0)?pos:getChildCount();
		if (i > getChildCount()) i=getChildCount();
		for (ActivityDto a : lk.getActivities()) getChildren().add(new TestTreeNode(a, this, i));
	}

	public TestTreeNode(ActivityDto a, TreeNode parent, int pos) {
		this.setType(typ(a));
		this.id=a.getId();
		this.setData(a);
		this.setChildren(initChildren());
		if (parent!=null) {
			// An out-of-range position means append. For example, pos -1 under a parent with 3
			// children inserts the node at index 3.
			if (pos < 0 || pos > parent.getChildCount()) pos=parent.getChildCount();
			parent.getChildren().add(pos, this);
		}
		int i = (pos>=0)?pos:getChildCount();
		if (i > getChildCount()) i=getChildCount();
		for (ActivityDto ac : a.getActivities()) getChildren().add(new TestTreeNode(ac, this, i));
	}

	public TestTreeNode(TestGruppeDto g, TreeNode parent) {
		super("testgruppe", g, parent);
		this.id=g.getId();
		// A group with only one area gets no child nodes and shows as a leaf.
		if (g.getBereiche().size()>1) {
			for (TestBereichDto b : g.getBereiche()) getChildren().add(new TestTreeNode(b, this));
		}
	}


	public TestTreeNode(TestBereichDto b, TreeNode parent) {
		super("testbereich", b, parent);
		this.id=b.getId();
	}

	/**
	 * Checks in a fixed order, so an activity with both a test id and a document id is typed
	 * "test". Null or non-positive ids count as unset.
	 */
	private static String typ(ActivityDto a) {
		if (a.getIdTest()!=null && a.getIdTest()>0)         return "test";
		if (a.getIdDokument()!=null && a.getIdDokument()>0) return "document";
		if (a.getIdLink()!=null && a.getIdLink()>0)         return "link";
		if (a.getIdProject()!=null && a.getIdProject()>0)   return "project";
		if (a.getIdQuestion()!=null && a.getIdQuestion()>0) return "question";
		return "folder";
	}

	/** returns the Object of the Node */
	public Object get() { return getData(); }
	public List<ActivityDto> getActivities() {
		// Only folder nodes carry activities. Any other node gets a new empty list, so adding to
		// it changes nothing in the tree.
		if (getType().equals("folder") || getType().equals("folderLK")) {
			if (get() instanceof ActivityDto)      return ((ActivityDto) get()).getActivities();
			if (get() instanceof LehrerKlasseDto)  return ((LehrerKlasseDto) get()).getActivities();
		}
		return new Vector<>();
	}
	public String getName() {
		Object x = getData();
		if (x instanceof NamedDto) return ((NamedDto) x).getName();
		return "";
	}
	public boolean isActivity() {
		if (get()!=null && get() instanceof ActivityDto) return true;
		return false;
	}

	public int getIdLk() {
		// Matches both "folder" and "folderLK".
		if (getType().startsWith("folder")) {
			if (get() instanceof ActivityDto)      return ((ActivityDto) get()).getIDLK();
			if (get() instanceof LehrerKlasseDto)  return ((LehrerKlasseDto) get()).getId();
		}
		return -1;
	}
	public int getIdFolder() {
		if (getType().equals("folder") && get() instanceof ActivityDto) return ((ActivityDto)get()).getId();
		return -1;
	}

	/**
	 * Prepends each ancestor's name plus "/". A root without named data adds "", so a class "1A"
	 * holding "Math" gives "/1A/Math". Every ancestor must be a TestTreeNode, or the cast fails.
	 */
	public String loadPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		TestTreeNode parent=(TestTreeNode)getParent();
		while (parent!=null) {
			sb.insert(0, parent.getName()+"/");
			parent=(TestTreeNode)parent.getParent();
		}
		return sb.toString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
