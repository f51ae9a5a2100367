/*
 * Backs the session's category tree with a PrimeFaces tree of CategoryTreeNode objects built from
 * the edit service's category DTOs, and lets the selected node drive the question list, the
 * toolbar selection and the right-hand folder list. getRoot builds the tree lazily, once per
 * session or after reloadTree. It also appends a linked exchange entry whose subcategories are
 * fetched from a foreign server on first selection, and fills catMap for path lookups. Edit
 * actions (insert, rename, delete, move, drag and drop, clipboard paste) call the server first and
 * then mirror the change locally. Many menu predicates are derived from the selected DTO's depth
 * below the root and its rights flags.
 */
package beans;

import at.letto.ServerConfiguration;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.edit.restclient.FremdEditService;
import at.letto.export.restclient.ExportService;
import at.letto.math.Variable;
import at.letto.tools.Cmd;
import at.letto.tools.enums.QuestionType;

import beans.listable.CategoryListable;
import beans.listable.ListableCat;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.dto.SelTree;

import components.Msg;

import conf.FremdServerDto;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSessionBindingListener;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.NodeUnselectEvent;
import org.primefaces.event.ReorderEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;

import service.export.ExportMapService;
import service.export.ImportExportBean;

/**
 * Exposed in EL as tree and kept per HTTP session, so the tree and its selection survive across
 * the requests of one user. Lombok generates accessors for every field; setSelNode and getRoot are
 * written by hand below.
 */
@Named("tree")
@SessionScoped
@Getter
@Setter
public class TreeBean extends EditBase implements Serializable, HttpSessionBindingListener {

    @Inject
    private QuestionListBean questionList;              // Interface für die Questionlist
    @Inject
    private ToolbarBean toolbar;                        // enthält die Methoden für das Toolbar und die Zwischenablage
    @Inject
    private ImportExportBean export;	                // Import und Exporter

    //--------------Tree-------------------------------
    private CategoryTreeNode root;
    // Knoten, der mit einem Klick selektiert wird
    private CategoryTreeNode selNode;
    // Knoten, der gerade bearbeitet wird, wenn das PopupMenu angezeigt wird
    private CategoryTreeNode menuNode;

    /**
     * Set by selectNode to the node it made visible.
     */
    private CategoryTreeNode oldNode;

    private TreeNode selectedNode;

    /**
     * Read from the server configuration when the root is first built.
     */
    private boolean showQuestionCount;

    /**
     * Stores the path of the selected category for the current session id.
     */
    @Inject
    SessionManagement sessionManagement;

    private List<ListableCat> folders;          // Inhalt des CategoryViews rechts
    private ListableCat selFolder;              // selektierter Ordner im rechten View

    private CategoryTreeNode tempCat;           // bei Neueingabe

    /**
     * Name für Kategorie anlegen
     */
    private String categName;

    private CategoryTreeNode lastSelBasisCategory;

    // Map ID<->Entry für Kategorienamen
    private Map<Integer, CategoryTreeDto> catMap = new HashMap<>();

    /**
     * Tells which tree the toolbar selection belongs to; isCat treats null like the category tree.
     */
    private SelTree selTree;

    //--------------Style-------------------------------
    private String button1 = "ui-button-outlined";
    /**
     * Both this and mc are assigned in init and are null before it runs.
     */
    private ExportService exportService;
    private MicroServiceConfiguration mc;

    /**
     * menuNode is kept in step, so a context-menu action works on the node that was just set.
     */
    public void setSelNode(CategoryTreeNode selNode) {
        this.selNode = selNode;
        this.menuNode = selNode;
    }
    /**
     * Each of these four tree listeners only adds an info message with no client id (a global
     * message) holding the node's toString.
     */
    public void onNodeExpand(NodeExpandEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Expanded", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeCollapse(NodeCollapseEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Collapsed", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeSelect(NodeSelectEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Selected", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    public void onNodeUnselect(NodeUnselectEvent event) {
        FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, "Unselected", event.getTreeNode().toString());
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    /**
     * Lädt den Kategoriebaum einer verlinkten Kategorie von einem fremden Server
     */
    public CategoryTreeDto getDatenFremdserver(String link){
        // The link is parsed into the foreign server's data, including the remote category id used
        // below.
        FremdServerDto dto = MicroServiceConfiguration.loadFremdServerInfo(link);
        // Builds a client for that foreign server from the link and the current user session.
        FremdEditService fr = mc.getFremdEditService(link, login.loadUserSession());
        // Loads the remote subtree starting at the linked category, authenticated with the foreign
        // server's own token.
        return DTO.get(fr.getEditService().category.loadTreeFromCat(dto.getIdCat(),fr.getToken()));
    }

    public CategoryTreeNode getRoot() {
        // The tree is loaded only while root is null; later calls return the cached tree, apart
        // from the admin pass below.
        if (root == null) {
            // Laden des Serverparameters zum Anzeigen der Fragenanzahl in jeder Category
            showQuestionCount = confBoolean("showQuestionCount");
            // Without a login token nothing is loaded from the server.
            if (!Cmd.isEmpty(login.getLoginToken())) {
                // Default - Loginkategory.
                CategoryTreeDto rootCat = DTO.get(editService.category.loadTree(login.getLoginToken()));
                // An empty DTO stands in when the server returns nothing, so the tree always gets
                // a root object.
                if (rootCat==null) rootCat = new CategoryTreeDto();
                root = new CategoryTreeNode(rootCat);
                // Fremde Kategorie des Exchange-Servers anhängen
                CategoryTreeDto da = new CategoryTreeDto();
                // The exchange entry only carries a link; setSelectedFolder fetches its children
                // when it is selected while its id is 0 and it has no child nodes.
                defineCategoryLink(da,2651,"s1.server.example","exchange");
                da.setName("Exchange-Server");
                da.setFremdKategorie(true);
                da.setParent(rootCat);
                // Attaches the exchange node directly under root, next to the server's top-level
                // categories.
                new CategoryTreeNode(da, root);
                // catMap is rebuilt from scratch and covers every descendant of rootCat, but not
                // rootCat itself and not the exchange entry, which is not in rootCat's category
                // list.
                catMap = new HashMap<>();
                iterCategs(rootCat.getCategories());
            }
            // Restores the last selected category from the configuration; an id of 0 or less means
            // no selection, and any failure during the lookup leaves the selection unchanged.
            try {
                int id = confInteger("lastSelectedCategory");
                if (id > 0) selectNode(findCategoryNode(id,root.getChildren()),0);
            } catch (Exception ignored) {}
        }
        // This runs on every call, not only on first load, so admins always hold the insert right
        // on each top-level category.
        if (login.isAdmin()) {
            for (Object ch : root.getChildren()) {
                CategoryTreeNode c = (CategoryTreeNode) ch;
                c.get().setInsert(true);
            }
        }
        return root;
    }

    public void defineCategoryLink(CategoryTreeDto da, int idCat, String ip, String school) {
        da.setCategoryLink(MicroServiceConfiguration.defineFremdIpLink(""+idCat, ip, school));
    }

    /**
     * Walks depth-first; a later entry with the same id replaces an earlier one.
     */
    private void iterCategs(List<CategoryTreeDto> childs) {
        for (CategoryTreeDto child : childs) {
            catMap.put(child.getId(), child);
            iterCategs(child.getCategories());
        }
    }

    /**
     * Builds the full path including the root's name by walking parent links; for C under B under
     * root R it returns "R/B/C". An id not in catMap gives "".
     */
    public String loadCategoryPath(int idCat) {
        String path = "";
        if (catMap.containsKey(idCat)) {
            CategoryTreeDto c = catMap.get(idCat);
            path = c.getName();
            while (c.getParent()!=null) {
                c = c.getParent();
                path = c.getName()+"/"+path;
            }
        }
        return path;
    }

    /**
     * Depth-first pre-order search that returns the first node whose DTO id matches, or null if
     * none does.
     */
    private CategoryTreeNode findCategoryNode(int id, List<CategoryTreeNode> children) {
        for (CategoryTreeNode c : children) {
            if (c.get().getId() == id) return c;
            CategoryTreeNode ret = findCategoryNode(id, c.getChildren());
            if (ret!=null) return ret;
        }
        return null;
    }

    /**
     * Clearing root forces getRoot to reload the tree and re-select the last stored category.
     */
    public void reloadTree() {
        root = null;
        getRoot();
    }

    /**
     * The event is not read; setSelectedFolder works on selNode.
     */
    public void onCategorySelect(NodeSelectEvent event) {
        setSelectedFolder();
    }

    /**
     * Moves the selected flag from the old node to the node of the row picked in the right-hand
     * view, then handles it like a tree click. Without a selected row nothing happens.
     */
    public void onCategorySelectFromQuestionList() {
        if (selFolder==null) return;
        selNode.setSelected(false);
        selNode = selFolder.getNode();
        selNode.setSelected(true);
        menuNode = selNode;
        setSelectedFolder();
    }

    public void setSelectedFolder() {
        // Stops if the question being edited cannot be saved first.
        if (!saveQuestion("onCategorySelect")) return;
        // The externChanged flag swallows exactly one selection: it is reset and nothing else
        // happens.
        if (questionList.isExternChanged()) {
            questionList.setExternChanged(false);
            return;
        }
        // bei einer noch nicht geladenen Fremdkategorie die Unterkategorien vom fremden Server nachladen
        if (!Cmd.isEmpty(selNode.get().getCategoryLink()) && selNode.getChildren().size()==0) {
            CategoryTreeDto fremdC = selNode.get();
            if (fremdC.getId()==0) {
                CategoryTreeDto ret = getDatenFremdserver(selNode.get().getCategoryLink());
                // The remote tree is wrapped in nodes; only its children are re-parented onto the
                // selected node, both in the DTO links and in the node links.
                CategoryTreeNode insCat = new CategoryTreeNode(ret,true);
                insCat.getChildren().forEach(c->((CategoryTreeNode)c).get().setParent(selNode.get()));
                insCat.getChildren().forEach(c->((CategoryTreeNode)c).setParent(selNode));
                insCat.getChildren().forEach(c-> selNode.getChildren().add((CategoryTreeNode) c));
            }
        }
        // Toggling means a second click on the same node collapses it again.
        selNode.setExpanded(!selNode.isExpanded());
        selNode.setSelected(true);
        // Order: store the path, update the toolbar, reload the questions of the new category, and
        // only then rebuild the folder list from the node's children.
        storeCategoryPath(selNode);
        setSelection(SelTree.Kategorie, selNode);
        questionList.reloadList();
        listFolders();
    }

    /** the subfolder list: the children of the selected node */
    private void listFolders() {
        // A new list each time, so the folders always reflect the node's current children.
        folders = new Vector<>();
        selNode.getChildren().forEach(n->{
            CategoryTreeNode child = (CategoryTreeNode) n;
            folders.add(new CategoryListable((CategoryTreeDto) child.getData(), child));
        });
    }

    /**
     * Unselects and collapses the current node, then selects its parent; setSelectedFolder then
     * toggles the parent's expansion.
     */
    public void selectParentFolder() {
        selNode.setExpanded(false);
        selNode.setSelected(false);
        selNode = (CategoryTreeNode) selNode.getParent();
        setSelectedFolder();
    }

    public void setSelection(SelTree tree, Object sel) {
        this.selTree = tree;
        toolbar.setSelection(tree, sel);
    }

    /**
     * Only the test tree counts as not a category tree; null and any other value count as
     * category.
     */
    public boolean isCat() {
        if (selTree==null) return true;
        if (selTree.equals(SelTree.Kategorie)) return true;
        if (selTree.equals(SelTree.Test)) return false;
        return true;
    }
    public boolean isTestTree() {
        if (selTree==null) return false;
        if (selTree.equals(SelTree.Test)) return true;
        return false;
    }

    private void storeCategoryPath(CategoryTreeNode node) {
        sessionManagement.storeCategoryPath(node, login.getSessionId());
    }

    /**
     * Macht einen Node tatsächlich sichtbar.
     */
    private void selectNode(TreeNode sel, int idQuestion) {
        // A null node, such as a failed id lookup, leaves the selection untouched.
        if (sel==null) return;
        // bisherige Auswahl aufheben
        if (selNode!=null) selNode.setSelected(false);
        selNode = (CategoryTreeNode) sel;
        oldNode = selNode;
        selTree = SelTree.Kategorie;
        sel.setSelected(true);
        // Expands and unselects every ancestor up to the root, so the chosen node is visible and
        // is the only one selected on that path.
        while ( (sel = sel.getParent()) != null ) {
            sel.setExpanded(true);
            sel.setSelected(false);
        }
        setSelection(SelTree.Kategorie, selNode);
        questionList.reloadList();
        listFolders();                      // the subfolder list follows the selection
        // Refreshes the question list component and scrolls the page to the tree.
        PrimeFaces.current().ajax().update("questionListForm:contextList2");
        PrimeFaces.current().executeScript("scrollTo('tree')");
    }

    @Override
    @PostConstruct
    public void init() {
        // super.init runs first because config is read right after it.
        super.init();
        mc = config.getMicroServiceConfiguration();
        exportService = config.getMicroServiceConfiguration().getExportService();
    }

    public List<String> loadMainCategs() {
        return DTO.get(editService.category.loadMainCategs(login.getLoginToken()));
    }

    /**
     * Berechnet die Gesamtzahl der enthaltenen Fragen für alle Kategorien
     */
    public void questionCount() {
        // Starts one recursive sum per top-level category, including the exchange entry.
        root.getChildren().forEach(c->calcQuestionSum(((CategoryTreeNode)c).get()));
    }

    /**
     * Stores in each DTO its own question count plus its descendants' sums; a category with 3
     * questions and children summing 2 and 4 gets 9.
     */
    private int calcQuestionSum(CategoryTreeDto c) {
        int sumQuestions = (int) c.getQuestionsInCategory();
        for(CategoryTreeDto child : c.getCategories()) sumQuestions += calcQuestionSum(child);
        c.setSumQuestions(sumQuestions);
        return sumQuestions;
    }

    public String findEinheitenKorrText() {
        // Takes the first non-empty text walking from the selected category up to the root; if
        // there is none, the configured default is used.
        for (CategoryTreeDto par=selNode.get(); par!=null; par=par.getParent()) if (!Cmd.isEmpty(par.getEinheitenKorrText())) return par.getEinheitenKorrText();
        return confString("datasetDefault");
    }

    public boolean findEinheitenKorr() {
        // A null flag means inherit from the parent; with no flag on the whole path the
        // configuration value is used.
        for (CategoryTreeDto par=selNode.get(); par!=null; par=par.getParent()) if (par.getEinheitenKorr()!=null) return par.getEinheitenKorr();
        return confBoolean("EinheitenKorr");
    }

    public Variable getVariable() {
        CategoryTreeDto c = selNode.get();
        // A selected node without a DTO yields a Variable with empty text.
        if (c==null) return new Variable("");
        return new Variable(findEinheitenKorrText());
    }
    /**
     * Sets a category's own question count to anz and shifts the sums on its path by the
     * difference.
     */
    public void adaptQuestionSum(int idCat, int anz) {
        // Den richtigen Knoten finden und dann bis zur Wurzel herauf die Summen anpassen
        // und die Fragenanzahl vom selektierten Knoten
        CategoryTreeNode node;
        node = findCategoryNode(idCat,root.getChildren());
        // The selected node is preferred when it has the id; an exception, such as a null selNode,
        // is ignored.
        try {
            if (selNode.get().getId()==idCat) node = selNode;
        } catch (Exception ignored){}
        if (node==null) {
            node = findCategoryNode(idCat,root.getChildren());
        }
        if (node==null) return;
        CategoryTreeDto c = node.get();
        if (c==null) return;
        // n is the change. With an old count of 5 and anz 8, n is 3, so a node sum of 10 becomes
        // 13 and its parent's 20 becomes 23.
        int n = anz - (int)c.getQuestionsInCategory();
        c.setQuestionsInCategory(anz);
        // The loop stops at the node without a parent, so the root's own sum is not adjusted.
        while (c.getParent()!=null){
            anz = c.getSumQuestions()+n;
            c.setSumQuestions(anz);
            c = c.getParent();
        }
    }

    /**
     * Änderung des Namens von der selektierten Kategory
     */
    public void changeCategory() {
        if (!saveQuestion("changeCategory")) return;
        // Names with a slash are refused, since category paths use / as separator; the script call
        // ends the client-side event.
        if (categName.contains("/")) {
            Msg.err("Kateogienamen dürfen keine /-Zeichen enthalten!","Die Ordnerbezeichnung konnte nicht geändert werden.");
            PrimeFaces.current().executeScript("questListEventEnd();");
            return;
        }
        // The local name changes only after the server accepted the rename.
        if (!DTO.check(editService.category.renameCategory(selNode.get().getId(), categName, login.getLoginToken()))) return;
        selNode.get().setName(categName);
    }

    /**
     * Löscht die ausgewählte Kategorie und selektiert den Vater
     */
    public void deleteCategory(boolean force) {
        if (!saveQuestion("deleteCategory")) return;
        if (selNode==null || selNode.get()==null) return;
        // Nicht leere Kategorien nur mit force löschen
        if (selNode.get().getCategories().size()>0 && !force) {
            PrimeFaces.current().executeScript("openDialog('delCategory');");
            return;
        }
        if (selNode.get().getQuestionsInCategory()>0 && !force) {
            PrimeFaces.current().executeScript("openDialog('delCategory');");
            return;
        }
        CategoryTreeNode parentNode = (CategoryTreeNode) selNode.getParent();
        // The position is taken before removal so a neighbour can be selected afterwards.
        int pos = parentNode.getChildren().indexOf(selNode);

        if (!DTO.check(editService.category.deleteCategory(selCat().getId(), force, login.getLoginToken()))) return;
        parentNode.removeNode(selNode);

        // Eine andere Kategorie selektieren und diese richtig sichtbar machen
        pos = parentNode.getChildCount()>pos ? pos : parentNode.getChildCount()-1;
        CategoryTreeNode nextNode = pos>0 ? (CategoryTreeNode) parentNode.getChildren().get(pos) : parentNode;
        selectNode(nextNode,0);
        editQuestion.updateQuestionFields("questionListForm,tree");
    }


    /**
     * Drag und Drop für Kategorien
     */
    public void onDragDrop(TreeDragDropEvent event) {
        // Both nodes come from the event, which PrimeFaces fills in.
        CategoryTreeNode dragNode = (CategoryTreeNode) event.getDragNode();
        CategoryTreeNode dropNode = (CategoryTreeNode) event.getDropNode();

        // PrimeFaces has moved the node already, and its DTO is moved below. When the server refuses
        // the move, the whole tree is reloaded so the view matches the server again.
        if (!DTO.check(editService.category.moveCateg(dragNode.get().getId(), dropNode.get().getId(), event.getDropIndex(), login.getLoginToken()))) reloadTree();
        else { // the DTOs follow the moved node (counts, menus and later moves use them)
            dragNode.get().getParent().getCategories().remove(dragNode.get());
            dragNode.get().setParent(dropNode.get());
            // The DTO is inserted at the node's new index, capped at the list size; with the node
            // at index 4 and 2 categories, it is appended at 2.
            dropNode.get().getCategories().add(Math.min(dropNode.getChildren().indexOf(dragNode), dropNode.get().getCategories().size()), dragNode.get());
        }
    }

    private CategoryTreeDto selCat() {
        if(selNode==null) return null;
        return selNode.get();
    }

    /**
     * True for a direct child of the root when the token has the admin role; any exception gives
     * false.
     */
    public boolean isMenuGlobal() {
        CategoryTreeDto selCat = selCat();
        if(selCat==null) return false;
        try {
            return countParents(selCat)==1 && login.getToken().getRoles().contains("admin");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the path without the root's name: for C under B under root R it returns "B/C", and
     * for the root it returns "".
     */
    public String categoryPath() {
        CategoryTreeDto selCat = selCat();
        if(selCat==null) return "";
        StringBuilder sb = new StringBuilder();
        // Each step puts "/name" in front, so the leading slash is cut off at the end.
        while (selCat.getParent()!=null) {
            sb.insert(0, "/" + selCat.getName());
            selCat = selCat.getParent();
        }
        String ret = sb.toString();
        return Cmd.isEmpty(ret) ? "" : ret.substring(1);
    }
    public boolean isMenuKompetenz() {
        // Three path segments mean the category is three levels below the root, as in "A/B/C".
        if (categoryPath().split("/").length==3) return true;
        return false;
    }
    public boolean isMenuRoot() {
        // Both the root ("") and a top-level category ("A") split into one segment, so this is
        // true for either.
        if (categoryPath().split("/").length==1) return true;
        return false;
    }
    public boolean isMenuRootIns() {
        if (selCat()==null) return false;
        if (categoryPath().split("/").length==1) {
            // The menu offers a user category only if no child has exactly the user's name; the
            // comparison is case-sensitive.
            return selCat().getCategories().stream().noneMatch(c->c.getName().equals(login.getToken().getUsername()));
        }
        return false;
    }
    public boolean isMenuUserCat() {
        CategoryTreeDto selCat = selCat();
        if (selCat==null) return false;
        try {
            // A category with this fixed name never offers the user-category entry; a null name is
            // ignored.
            if (selCat.getName().equals("LeTTo")) return false;
        } catch (Exception ignored) {}
        return isMenuRootIns() && (countParents(selCat)==1);
    }
    public boolean isMenuNoRights() {
        // True only when the user is not an admin and neither the root insert nor the subcategory
        // menu applies.
        return !isMenuRootIns() && !isMenuKategory() && !login.isAdmin();
    }
    public boolean isMenuKategory() {
        // True from two levels below the root onward.
        if (categoryPath().split("/").length>1) return true;
        return false;
    }
    public boolean isMenuKategoryRights() {
        // This and isMenuChangeKategory both return the DTO's change flag.
        CategoryTreeDto selCat = selCat();
        if (selCat==null) return false;
        return selCat.isChange();
    }
    public boolean isMenuChangeKategory() {
        CategoryTreeDto selCat = selCat();
        if (selCat==null) return false;
        return selCat.isChange();
    }
    /**
     * This and isCatEncrypt always return false.
     */
    public boolean isMenuTest() {
        return false;
    }

    public boolean isCatEncrypt() {
        return false;
    }

    /**
     * Counts ancestors: 0 for the root, 1 for a top-level category.
     */
    private int countParents(CategoryTreeDto c) {
        CategoryTreeDto cat = c;
        int anz=0;
        while (cat.getParent() != null) {
            cat = cat.getParent();
            anz++;
        }
        return anz;
    }
    /**
     * Fügt die Kategory 'Name' unter der selektierten Category hinzu und selektiert die neue Category
     */
    public void insertCategory() {
        // Inserts the name from the input field, without global rights.
        insertCat(false, categName);
    }

    public void insUserCategory() {
        // The user category is named after the username in lower case.
        categName = login.getToken().getUsername().toLowerCase();
        insertCat(false, categName);
    }

    public void insertGlobalCategory() {
        // Global insertion lets admins bypass the insert right and grants the creator full rights
        // afterwards.
        insertCat(true, categName);
    }

    private void insertCat(boolean global, String categ) {
        // Each refusal below shows an error and refreshes the question fields and the tree.
        if (!saveQuestion("insertCategory")) return;
        // A missing name or one that is only whitespace is refused.
        if (categ==null || categ.trim().equals("")) {
            Msg.err("Es kann keine namenlose Kategorie eingefügt werden!","");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        if(selNode==null || selNode.get()==null) {
            Msg.err("Die Einfügekategorie konnte nicht gefunden werden!","");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        // A user may always create a category named after themselves (in any letter case) directly
        // under a top-level category, even without insert rights there.
        boolean userCat = countParents(selCat())==1 && login.getToken().getUsername().equalsIgnoreCase(categ);
        // Insertion is allowed with the insert right, as an admin doing a global insert, or for
        // the user's own category.
        if (!selNode.get().isInsert() && !(login.isAdmin() && global) && !userCat) {
            Msg.err("Sie haben nicht die Berechtigung zum Einfügen in dieser Kategorie!","");
            editQuestion.updateQuestionFields("questionListForm,tree");
            return;
        }
        if (categ.contains("/")) {
            // "a/b" becomes "a-b"; the user is told about the replacement.
            categ = categ.replaceAll("\\/","-");
            Msg.info("Im Kategorienamen können keine Schrägstriche verwendet werden!","Alle / wurden durch - ersetzt.");
        }
        // The position argument is -1; a null result means the server refused, and nothing changes
        // locally.
        CategoryTreeDto cIns = DTO.get(editService.category.insertCategory(selNode.get().getId(), categ, -1, login.getLoginToken()));
        if (cIns==null) return;
        CategoryTreeDto par = selNode.get();
        // The parent link must be set for paths, counts and menu checks on the new DTO.
        cIns.setParent(par);
        catMap.put(cIns.getId(), cIns);     // the search finds the new category's path
        // Hinzufügen des Nodes in den Baum
        CategoryTreeNode newNode = selNode.addNode(cIns,-1);
        selectNode(newNode,0);
        // Bei globalen Kategorien dem Benutzer alle Rechte geben
        if (global) {
            Vector<RechteCategoryDto> r = new Vector<>();
            r.add(new RechteCategoryDto(0, login.getToken().getIdUser(), cIns.getId(), true, true,true, login.getToken().getUsername()));
            // If the rights call fails, the method returns before the local flags are set and
            // without the final UI refresh.
            if (!DTO.check(editService.category.changeRechteForCategory(cIns.getId(), r, login.getLoginToken()))) return;
            cIns.setInsert(true);
            cIns.setChange(true);
            cIns.setDelete(true);
        }
        editQuestion.updateQuestionFields("questionListForm,tree");
    }

    private void insertNode(CategoryTreeNode selNode, CategoryTreeDto ins, int pos) {
        // Appends a node for the DTO as the last child; pos is not read.
        CategoryTreeNode newNode = new CategoryTreeNode(ins);
        selNode.getChildren().add(newNode);
    }

    /**
     * Schneide eine Kategorie aus, d.h. lege sie in die Zwischenablage
     */
    public void cutCategory() {
        // Cutting needs the delete right, since the category later leaves its parent.
        if (selNode==null) return;
        if (!selNode.get().isDelete()) {
            Msg.err("Sie haben nicht die Berechtigung zum Kopieren aus dieser Kategorie!","");
            return;
        }
        CategoryTreeDto selCat = selNode.get();
        if(selCat==null) {
            Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),"");
            return;
        }
        // The clipboard holds the parent node, the DTO and the flag true.
        toolbar.setCopyObject(new CopyObject((CategoryTreeNode) selNode.getParent(), selCat, CopyType.Category, true));
    }

    public void selectCategory(int idCategory, int idQuestion) {
        // Both overloads search the whole tree; an unknown id changes nothing, as selectNode
        // ignores null.
        selectNode(findCategoryNode(idCategory, root.getChildren()),idQuestion);
    }
    public void selectCategory(int idCategory) {
        selectNode(findCategoryNode(idCategory, root.getChildren()),-1);
    }

    /**
     * Füge die Fragen aus der Zwischenablage als symbolische Links ein
     */
    public void symbolicQuestion() {
        // Each question from the clipboard is added as a new linked question named with the suffix
        // "_linked".
        if (!saveQuestion("symbolicQuestion")) return;
        CategoryTreeDto selCat = selCat();
        // Requires the insert right on the selected category.
        if(!selCat.isInsert()) {
            Msg.err("Achtung","Sie haben nicht die Berechtigung zum Einfügen von Fragen in dieser Kategorie!");
            return;
        }
        CopyObject copyObject = toolbar.getCopyObject();
        // An empty clipboard stops here; other clipboard types insert nothing but still reload the
        // list.
        if (copyObject==null) return;
        Object obj = copyObject.getCopyObject();
        // Einfügen von QuestionList-Fragen
        if (obj instanceof QuestionListDTO[]) {
            for (QuestionListDTO q : (QuestionListDTO[])obj) {
                if (q.getQuestionType().equals(QuestionType.LinkedQuestion)) {
                    questionList.insertQuestion(QuestionType.LinkedQuestion.toString(),-2, (int)q.getIdUser(), q.getName()+"_linked");
                } else {
                    String name = q.getName()+"_linked";
                    questionList.insertQuestion(QuestionType.LinkedQuestion.toString(),-2, q.getId(), name);
                }
            }
        }
        questionList.reloadList();
        List<QuestionListDTO> list = questionList.getQuestionsInCategory();
        // After the reload, the last question in the list is shown, if there is one.
        if (list != null && !list.isEmpty()) questionList.showQuestion(list.get(list.size()-1));
        PrimeFaces.current().executeScript("unblock_screen()");
    }

    public void moveClipToCategory() {
        // Moves the clipboard content into the selected category, dispatching on the type of the
        // stored object.
        if (!saveQuestion("moveClipToCategory")) return;
        CategoryTreeDto node = selNode.get();
        if(node==null) {
            Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),"");
            return;
        }
        // Moving in requires the insert right on the target.
        if (!selNode.get().isInsert()) {
            Msg.err("Sie haben nicht die Berechtigung zum Einfügen/Ändern in dieser Kategorie!","");
            return;
        }
        CopyObject copyObject = toolbar.getCopyObject();
        if (copyObject==null) return;
        Object obj = copyObject.getCopyObject();
        // Einfügen von QuestionList-Fragen
        if (obj instanceof QuestionListDTO[]) {
            QuestionListDTO[] qlist = (QuestionListDTO[])obj;
            questionList.moveQuestions(-1,new Vector<>(Arrays.asList(qlist)));
            return;
        }
        if (obj instanceof QuestionListDTO) {
            Vector<QuestionListDTO> qlist = new Vector<>();
            qlist.add((QuestionListDTO) obj);
            questionList.moveQuestions(0,qlist);
            return;
        }
        // Einfügen der Testfragen
        if (obj instanceof TestFrageDto[]) {
            List<QuestionListDTO> questions = new Vector<>();
            TestFrageDto[] testfragen = (TestFrageDto[])obj;
            // The list is filled first and sent once after the loop, so each question is sent
            // once.
            for(TestFrageDto tf:testfragen) {
                QuestionListDTO q	= new QuestionListDTO();
                q.setId(tf.getIdQuestion());
                questions.add(q);
            }
            questionList.moveQuestions(0,questions);
            return;
        }
        // Einfügen einer Kategorie aus dem rechten View in die selektierte Kategorie
        if (obj instanceof CategoryTreeDto) {
            CategoryTreeDto c = (CategoryTreeDto) obj;
            if (!DTO.check(getEditService().category.moveCateg(c.getId(), node.getId(), -1, login.getLoginToken()))) return;
            CategoryTreeNode old = findCategoryNode(c.getId(), root.getChildren());
            if (old != null) ((CategoryTreeNode) old.getParent()).removeNode(old);
            c.getParent().getCategories().remove(c);
            c.setParent(node);
            selNode.setExpanded(true);
            CategoryTreeNode newNode = selNode.addNode(c,-1);
            selectNode(newNode,0);
        }
    }

    public void onCategoryRowReorder(ReorderEvent event) {
        // Verschobener Knoten
        ListableCat f = folders.get(event.getToIndex());
        CategoryTreeNode dragNode = f.getNode();
        CategoryTreeNode dropNode = (CategoryTreeNode) dragNode.getParent();

        // Setze ans richtige Index im Baum
        if (DTO.check(editService.category.moveCateg(dragNode.get().getId(), dropNode.get().getId(), event.getToIndex(), login.getLoginToken()))) {
            dropNode.getChildren().remove(dragNode);
            dropNode.getChildren().add(event.getToIndex(),dragNode);
        }

    }

    /**
     * Wraps a single search result in an array, so it pastes like a question-list selection; the
     * clipboard flag is false.
     */
    public void copyQuestionFromSearchDial(QuestionListDTO q) {
        QuestionListDTO[] ql = new QuestionListDTO[1];
        ql[0] = q;
        toolbar.setCopyObject(new CopyObject(null, ql, CopyType.QuestionList, false));
        Msg.info("Frage wurde in Zwischenablage kopiert!","");
    }

    public void defineSelNode() {
        // The row's node is remembered so its open or closed state can be restored after the
        // selection toggles it.
        menuNode = selFolder.getNode();
        boolean expanded = menuNode.isExpanded();
        onCategorySelectFromQuestionList();     // the row is selected as on a click, and the menu works on the selection
        menuNode.setExpanded(expanded);
    }

    /**
     * Rechtsklick im Baum: der Knoten wird wie bei einem Klick ausgewählt, bleibt aber auf- oder zugeklappt.
     */
    public void onCategoryContextMenu() {
        // setSelectedFolder toggles expansion, so the state is saved before and written back
        // after.
        boolean expanded = selNode.isExpanded();
        setSelectedFolder();
        selNode.setExpanded(expanded);
    }

    /**
     * Exports the selected category through the category mapper, titled with its name.
     */
    public void exportCategory() {
        CategoryTreeNode node = getSelNode();
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_cat_v1,exportMapService, node.get(), "Kategorie "+node.get().getName(),"","","30");
    }

    /**
     * Same export as exportCategory, but with the "new" and "json" arguments.
     */
    public void exportCategoryJson() {
        CategoryTreeNode node = getSelNode();
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_cat_v1,exportMapService, node.get(), "Kategorie "+node.get().getName(), "new", "json", "");
    }
    /**
     * Exportiert die selektierte Frage
     */
    public void exportQuestion() {
        // With several questions selected, only the first is exported and a message says so.
        List<QuestionListDTO> ql = questionList.getSelectedQuestions();
        if (ql.size()==0) {
            Msg.err("Keine Frage ausgewählt");
            return;
        }
        if (ql.size()>1) Msg.err("Nur die erste ausgewählte Frage wird exportiert");
        ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
        export.export(ExportMapService::map_question_v1,exportMapService, ql.get(0), "Frage "+ql.get(0).getName(),"","","");
    }

    /**
     * Blue marks foreign or linked categories and yellow local ones. A link under a non-foreign
     * parent shows the link icon, so a linked local entry gives "blue pi pi-link" and a local
     * folder gives "yellow pi pi-folder-open".
     */
    public String getExpandedIcon(CategoryTreeDto cat) {
        String color = cat.isFremdKategorie() ? "blue" : "yellow";
        if (!Cmd.isEmpty(cat.getCategoryLink())) color = "blue";
        return color + " " + ( !Cmd.isEmpty(cat.getCategoryLink()) && !cat.getParent().isFremdKategorie() ? "pi pi-link" : "pi pi-folder-open");
    }
    /**
     * Same rule as getExpandedIcon, with the closed folder icon.
     */
    public String getCollapsedIcon(CategoryTreeDto cat) {
        String color = cat.isFremdKategorie() ? "blue" : "yellow";
        if (!Cmd.isEmpty(cat.getCategoryLink())) color = "blue";
        return color + " " + ( !Cmd.isEmpty(cat.getCategoryLink()) && !cat.getParent().isFremdKategorie() ? "pi pi-link" : "pi pi-folder");
    }
}
