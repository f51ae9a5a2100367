package at.letto.tools.dto;

/**
 * An entry of a selection list: id and displayed text.
 */
public interface Selectable {
    int getId();
    String getText();
}
