/*
 * Wraps a CategoryTreeDto and its CategoryTreeNode for display through ListableCat, the category
 * counterpart of Listable, which has no type or flags. Name and id are read from the wrapped DTO
 * on each call, while icon and style class are plain mutable fields.
 */
package beans.listable;

import at.letto.data.dto.category.CategoryTreeDto;

import beans.CategoryTreeNode;

public class CategoryListable implements ListableCat {
    private CategoryTreeDto category;
    private String icon = "";
    private String styleClass = "";
    private CategoryTreeNode node;

    /**
     * Every category starts with the open-folder icon and the yellow style; only the setters
     * change them afterwards.
     */
    public CategoryListable(CategoryTreeDto category, CategoryTreeNode node) {
        this.category = category;
        this.node = node;
        icon = "pi pi-folder-open";
        styleClass="yellow";
    }

    public String getName() {
        return category.getName();
    }

    public int getId() {
        return category.getId();
    }

    public CategoryTreeDto getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public CategoryTreeNode getNode() {
        return node;
    }

    /**
     * Swapping the category leaves icon, style and node unchanged.
     */
    public void setCategory(CategoryTreeDto category) {
        this.category = category;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void setNode(CategoryTreeNode node) {
        this.node = node;
    }
}
