/*
 * Adapts a LehrerKlasseDto and its TestTreeNode to Listable as a yellow open folder with the fixed
 * type "LehrerKlasse". isFolder is true and the other flags are false. There are no setters, so
 * the DTO and node stay as the constructor received them.
 */
package beans.listable;

import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;

import beans.tree.TestTreeNode;

public class LehrerKlasseListable implements Listable {
    private LehrerKlasseDto lk;
    private TestTreeNode node;

    public LehrerKlasseListable(LehrerKlasseDto lk, TestTreeNode node) {
        this.node = node;
        this.lk = lk;
    }

    @Override
    public String getTyp() {
        return "LehrerKlasse";
    }

    @Override
    public String getStyleClass() {
        return "yellow";
    }

    /**
     * The display name comes from getGegenstand rather than from a name getter.
     */
    @Override
    public String getName() {
        return lk.getGegenstand();
    }

    @Override
    public String getIcon() {
        return "pi pi-folder-open";
    }

    @Override
    public boolean isAct() {
        return false;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public boolean isTest() {
        return false;
    }

    @Override
    public int getId() {
        return lk.getId();
    }

    public LehrerKlasseDto getLk() {
        return lk;
    }

    public TestTreeNode getNode() {
        return node;
    }
}
