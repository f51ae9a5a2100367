/*
 * Adapts a KlasseDto and its TestTreeNode to Listable so a class entry can sit in the same lists
 * as activities. Only name and id come from the DTO. Type, icon and the empty style are fixed
 * strings, and all three flags return false.
 */
package beans.listable;

import at.letto.data.dto.klasse.KlasseDto;

import beans.tree.TestTreeNode;

public class KlasseListable implements Listable {
    private KlasseDto klasse;
    private TestTreeNode node;

    public KlasseListable(KlasseDto klasse, TestTreeNode node) {
        this.node = node;
        this.klasse = klasse;
    }

    @Override
    public String getTyp() {
        // Lower-case "klasse", unlike the capitalised type strings of the other wrappers, so any
        // type comparison must use this exact spelling.
        return "klasse";
    }

    @Override
    public String getStyleClass() {
        return "";
    }

    @Override
    public String getName() {
        return klasse.getName();
    }

    @Override
    public String getIcon() {
        return "pi pi-folder-open";
    }

    @Override
    public boolean isAct() {
        return false;
    }

    /**
     * Reports false even though getIcon returns the open-folder icon.
     */
    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public boolean isTest() {
        return false;
    }

    @Override
    public int getId() {
        return klasse.getId();
    }

    public KlasseDto getKlasse() {
        return klasse;
    }

    @Override
    public TestTreeNode getNode() {
        return node;
    }

    public void setKlasse(KlasseDto klasse) {
        this.klasse = klasse;
    }

    public void setNode(TestTreeNode node) {
        this.node = node;
    }
}
