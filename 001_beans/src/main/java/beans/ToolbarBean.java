/*
 * Session-scoped toolbar controller, exposed to pages as "tb", that turns toolbar actions (move,
 * delete, copy, cut, paste, help, mode toggle) into calls on the injected tree, test-tree,
 * question-list and question-editor beans. Pages record the current selection through
 * setSelection, and every action then branches on which SelTree kind is selected. A nested
 * Selection object keeps both the current kind and the last category-or-test tree that was
 * selected, so tree-node lookups still work after the focus moves to a question. checkUser
 * compares the logged-in user id with the cached idUser and reloads the trees when it changes.
 */
package beans;

import at.letto.ServerConfiguration;
import at.letto.data.dto.category.CategoryTreeDto;

import beans.login.LoginEdit;
import beans.tools.CopyObject;
import beans.tools.dto.SelTree;

import components.Msg;

import conf.Config;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

@Named("tb")
@SessionScoped
@Getter
@Setter
public class ToolbarBean implements Serializable {
    private static final long serialVersionUID = 1L;

    @Inject
    private TreeBean tree;
    @Inject
    private TestTreeBean testTree;
    @Inject
    private QuestionListBean qList;
    @Inject
    private EditQuestionBean editQuestion;
    @Inject
    private LoginEdit login;
    @Inject
    private Config config;
    @Inject
    private HelpBean help;
    private boolean editMode = true;
    private CopyObject copyObject;

    /**
     * Holds the current selection: the kind of item (selTree), the item itself, and lastSelected,
     * which only changes when a Kategorie or Test is chosen and so remembers which tree the user
     * last worked in.
     */
    @Data
    public class Selection {
        SelTree selTree;
        Object selected;
        SelTree lastSelected;

        Selection(SelTree sel, Object selected) {
            selTree = sel;
            this.selected = selected;
            // Both the constructor and the setter apply the same rule, so choosing a question
            // afterwards leaves lastSelected pointing at the previous tree.
            if (sel != null && ( sel.equals(SelTree.Test) || sel.equals(SelTree.Kategorie))) {
                lastSelected = selTree;
            }
        }

        public void setSelTree(SelTree selTree) {
            this.selTree = selTree;
            if (selTree != null && ( selTree.equals(SelTree.Test) || selTree.equals(SelTree.Kategorie))) {
                lastSelected = selTree;
            }
        }
    }

    private Selection selection;

    /**
     * Returns the selected node of whichever tree lastSelected names, or null when nothing has
     * been chosen yet.
     */
    public TreeNode getSelNode() {
        if ( selection == null ) return null;
        if ( selection.lastSelected == null ) return null;
        if ( selection.lastSelected.equals(SelTree.Kategorie)) return tree.getSelNode();
        else if ( selection.lastSelected.equals(SelTree.Test)) return testTree.getSelectedTestNode();
        else return null;
    }

    public boolean isTestNode() {
        return selection != null && selection.lastSelected != null && ( selection.lastSelected.equals(SelTree.Test) || selection.lastSelected.equals(SelTree.TestQuestion));
    }

    /**
     * Id of the user the trees were last loaded for; the initial -1 makes the first checkUser call
     * with any other id reload.
     */
    int idUser = -1;

    public void setSelection(SelTree name, Object selected) {
        setSelection(name, selected, false);
    }

    /**
     * Re-initialises the category tree, and the test tree when asked, then reloads the whole page.
     */
    public void reload(boolean initTestTree) {
        tree.init();
        if ( initTestTree) testTree.init();
        LoginEdit.reloadPage();
    }

    /**
     * Reuses the existing Selection so that lastSelected survives, then tells the page script
     * whether the copy/paste keys should be bound for this kind of item; with update set, only the
     * matching tree component is re-rendered.
     */
    public void setSelection(SelTree name, Object selected, boolean update) {
        if ( selection == null ) {
            selection = new Selection(name, selected);
        } else {
            selection.setSelTree(name);
            selection.setSelected(selected);
        }
        if ( getCopyPaste()) {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(1)");
        } else {
            PrimeFaces.current().executeScript("bindCopyPasteKeys(0)");
        }
        if ( update ) {
            if (selection.selTree.equals(SelTree.Kategorie))
                PrimeFaces.current().ajax().update("tree");
            else if (selection.selTree.equals(SelTree.Test))
                PrimeFaces.current().ajax().update("treeTests");
        }
    }
    /**
     * Clears the category caches for the current login token before rebuilding both trees, so the
     * rebuild does not read stale cached data.
     */
    public void reload() {
        tree.getEditService().category.clearCaches(login.getLoginToken());
        tree.reloadTree();
        testTree.reloadTree();
    }
    /**
     * Clears the current kind and item but keeps lastSelected, so getSelNode still finds the node
     * afterwards.
     */
    public void clearSelection() {
        if ( selection == null ) selection = new Selection(null, null);
        selection.setSelected(null);
        selection.setSelTree(null);
    }

    public void resetSelection() {
        setSelection(null, null);
    }
    /**
     * Copy/paste is offered for every selected kind except SubQuestion.
     */
    public boolean getCopyPaste() {
        if ( selection == null ) return false;
        if ( selection.selTree == null ) return false;
        if ( selection.selTree.equals( SelTree.SubQuestion)) return false;
        return true;
    }


    /**
     * The offset i is a relative shift, such as -1 for up; Test selections are ignored here and
     * any kind not handled above goes to the question list.
     */
    public void move(int i) {
        if ( selection == null ) return;
        if ( selection.selTree == null ) return;
        if ( selection.selTree.equals( SelTree.Kategorie)) moveCategory(i);
        else if ( selection.selTree.equals(SelTree.Test)) return;
        else if ( selection.selTree.equals(SelTree.SubQuestion)) editQuestion.moveSubquestion(i);
        else qList.moveQuestion( i );
    }

    /**
     * Moves the selected category among its siblings on the server first, and only when DTO.check
     * accepts the result mirrors the move in both the parent DTO's list and the PrimeFaces tree
     * nodes.
     */
    public void moveCategory(int i) {
        if (selection == null) return;
        int pos = -1;
        TreeNode selNode = getSelNode();
        switch( selection.selTree ) {
            // Test has no own branch and shares the Kategorie handling below.
            case Test:

            case Kategorie:
                if ( selNode == null ) {
                    Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!", "");
                    return;
                }
                if (selNode instanceof CategoryTreeNode) {
                    CategoryTreeDto c = tree.getSelNode().get();
                    if ( c == null ) {
                        Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!", "");
                        return;
                    }
                    CategoryTreeDto parent = c.getParent();
                    // A category without a parent is a root and cannot be moved among siblings.
                    if (parent == null) {
                        Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), "");
                        return;
                    }
                    pos = c.getParent().getCategories().indexOf(c);
                    // The target index must stay inside the sibling list: with 3 siblings and the
                    // category at pos 2, i = -1 gives 1, but i = +1 gives 3 and only a warning.
                    if (pos + i >= 0 && pos + i < parent.getCategories().size()) {
                        if (!DTO.check(tree.getEditService().category.moveCateg(c.getId(), parent.getId(), pos + i, login.getLoginToken()))) return;
                        // Removing before inserting shifts the later entries: [A,B,C] with C at 2
                        // and i = -1 becomes [A,B] and then [A,C,B].
                        parent.getCategories().remove(pos);
                        parent.getCategories().add(pos + i, c);
                        TreeNode n = tree.getSelNode(), p = n.getParent(); p.getChildren().remove(n); p.getChildren().add(pos + i, n);
                    } else Msg.warn("Kategore kann nicht mehr verschoben werden!", "");
                }
                break;
        }
    }

    public void delete() {
        if ( selection == null ) return;
        switch( selection.selTree ) {
            case Kategorie:
                tree.deleteCategory(false);
                break;
            case Question:
                qList.delQuestion();
        }
    }

    public void copy() {
        if ( selection == null ) return;
        if ( selection.selTree == null ) return;
        if ( selection.selTree.equals( SelTree.Question)) qList.copyQuestion(false);
        else if ( selection.selTree.equals( SelTree.TestQuestion)) testTree.copyTestQuestion(false);
        else if ( selection.selTree.equals( SelTree.Kategorie)) Msg.err("Kopieren von Kategorien ist nicht möglich!", "Verwenden sie CTRL+X zum Verschieben.");
        else if ( selection.selTree.equals( SelTree.Test)) testTree.copyActivity(false);
    }

    public void cut() {
        if ( selection == null ) return;
        if ( selection.selTree == null ) return;
        if ( selection.selTree.equals( SelTree.Question)) qList.copyQuestion(true);
        else if ( selection.selTree.equals( SelTree.TestQuestion)) testTree.copyTestQuestion(true);
        else if ( selection.selTree.equals( SelTree.Kategorie)) {tree.cutCategory(); Msg.info( "Kategorie wurde ausgeschnitten", "" );}
        else if ( selection.selTree.equals( SelTree.Test)) testTree.copyActivity(true);
        else if ( selection.selTree.equals( SelTree.TestQuestion)) testTree.copyTestQuestion(true);
    }

    /**
     * Each kind pastes into its own target, and the stored copyObject is dropped after every paste
     * attempt.
     */
    public void paste() {
        if ( selection == null ) return;
        if ( selection.selTree == null ) return;
        if ( selection.selTree.equals( SelTree.Question)) qList.moveQuestion();
        else if ( selection.selTree.equals( SelTree.TestQuestion)) testTree.insertClipToTest();
        else if ( selection.selTree.equals( SelTree.Kategorie))
        {
            if ( isTestNode() ) testTree.insertClipToTest();
            else tree.moveClipToCategory();
        }
        else if ( selection.selTree.equals( SelTree.Test) ) testTree.insertClipToTest();
        copyObject = null;
    }

    /**
     * Help is keyed by the selected kind's name, with "globalhelp" used when nothing is selected.
     */
    public void help() {
        if ( selection == null ) {
            help.loadHelp( "globalhelp" );
            return;
        }
        if ( selection.selTree != null )
            help.loadHelp( selection.selTree.toString());
        else help.loadHelp( "globalhelp" );
    }

    public void checkUser() {
        // Users with the student role are logged out at once instead of being given the editor.
        if ( login.getToken().getRoles().contains("student")) { login.logout(); return; }
        if ( idUser != login.getToken().getIdUser()) {
            idUser = login.getToken().getIdUser();
            reload(true);
        }
    }

    public void toggle() {
        // The open question is saved before the mode flips, so nothing is lost when the redirect
        // leaves the page.
        editQuestion.saveQuestion();
        editMode = !editMode;
        LoginEdit.redirect(editMode ? "edit.jsf" : "main.jsf");
    }

    public void toLetto() {
        login.redirectLettoServer("");
    }
}
