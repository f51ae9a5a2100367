/*
 * Common view of list entries: type, name, id, icon, style class, tree node and three kind flags.
 */
package beans.listable;

import beans.tree.TestTreeNode;

public interface Listable {
    String getTyp();

    String getStyleClass();

    String getName();

    String getIcon();

    int getId();

    TestTreeNode getNode();

    boolean isAct();

    boolean isFolder();

    boolean isTest();
}
