/*
 * Reduced Listable for category entries, bound to CategoryTreeNode instead of TestTreeNode.
 */
package beans.listable;

import beans.CategoryTreeNode;

public interface ListableCat {

    String getStyleClass();

    String getName();

    String getIcon();

    int getId();

    CategoryTreeNode getNode();
}
