package beans;

import at.letto.data.dto.category.CategoryTreeDto;

import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * A node of the category tree; its data is a CategoryTreeDto. The constructors build the nodes of
 * the subcategories recursively and set the parents of the DTOs. Raw DefaultTreeNode, so that
 * getChildren() can be used as a List of CategoryTreeNode.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CategoryTreeNode extends DefaultTreeNode {

    public CategoryTreeNode(CategoryTreeDto c) {
        this(c, false);
    }

    /** A node attached to the parent. */
    public CategoryTreeNode(CategoryTreeDto c, TreeNode parent) {
        this(c, false);
        if (parent != null) parent.getChildren().add(this);
    }

    /** fremd: the categories come from another server and are marked so. */
    public CategoryTreeNode(CategoryTreeDto c, boolean fremd) {
        super(c);
        if (fremd) c.setFremdKategorie(true);
        if (c.getCategories() != null) for (CategoryTreeDto sub : c.getCategories()) {
            sub.setParent(c);
            getChildren().add(new CategoryTreeNode(sub, fremd));
        }
    }

    public CategoryTreeDto get() {
        return (CategoryTreeDto) getData();
    }

    /** Adds a node for the category at pos (-1 or beyond the end: at the end) and returns it;
     *  the category also goes into the subcategories of this node's DTO (counts, menus, moves use them). */
    public CategoryTreeNode addNode(CategoryTreeDto c, int pos) {
        CategoryTreeNode n = new CategoryTreeNode(c);
        List<CategoryTreeDto> cats = get().getCategories();
        cats.add(pos < 0 || pos > cats.size() ? cats.size() : pos, c);
        if (pos < 0 || pos > getChildCount()) pos = getChildCount();
        getChildren().add(pos, n);
        return n;
    }

    public void removeNode(CategoryTreeNode n) {
        getChildren().remove(n);
        get().getCategories().remove(n.get());
    }
}
