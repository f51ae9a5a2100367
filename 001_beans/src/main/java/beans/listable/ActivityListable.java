/*
 * Wraps an ActivityDto and its TestTreeNode so an activity can appear in lists through the
 * Listable interface, next to the class and teacher-class wrappers. The constructor picks a
 * PrimeFaces icon class and a style class once, from the activity type. Name, id and type are read
 * from the wrapped DTO on every call, and isAct always reports true.
 */
package beans.listable;

import at.letto.data.dto.activity.ActivityDto;

import beans.tree.TestTreeNode;

public class ActivityListable implements Listable {
    private ActivityDto activity;
    private String icon = "";
    private String styleClass = "";
    private TestTreeNode node;

    public ActivityListable(ActivityDto activity, TestTreeNode node) {
        this.activity = activity;
        this.node = node;
        // Only the five listed type strings set an icon. Any other type keeps the empty icon and
        // style class from the field initializers, and a null type makes the String switch throw.
        switch (activity.getTyp()) {
            case "Folder":
            case "FolderLK":
                icon = "pi pi-folder-open";
                styleClass="yellow";
                break;
            case "Test":
                icon = "pi pi-book";
                styleClass="";
                break;
            case "HtmlQuestion":
                icon = "pi pi-image";
                styleClass="";
                break;
            case "Dokument":
                icon = "pi pi-pdf";
                styleClass="red";
                break;
            case "InetLink":
                icon = "pi pi-link";
                styleClass="blue";
                break;
        }
    }

    @Override
    public String getTyp() {
        return activity.getTyp();
    }

    @Override
    public String getName() {
        return activity.getName();
    }

    @Override
    public int getId() {
        return activity.getId();
    }

    @Override
    public boolean isAct() {
        return true;
    }

    @Override
    public boolean isFolder() {
        // True for both "Folder" and "FolderLK", since both start with "Folder". The type is read
        // from the DTO at call time.
        return getTyp().startsWith("Folder");
    }

    @Override
    public boolean isTest() {
        // Decided by whether the DTO carries a test object, independent of the type string.
        return activity.getTest()!=null;
    }

    public ActivityDto getActivity() {
        return activity;
    }

    public String getIcon() {
        return icon;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public TestTreeNode getNode() {
        return node;
    }

    /**
     * Replacing the activity does not recompute icon or styleClass; they keep the values chosen
     * for the constructor's activity.
     */
    public void setActivity(ActivityDto activity) {
        this.activity = activity;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public void setNode(TestTreeNode node) {
        this.node = node;
    }
}
