package at.letto.plugins.enums;

/** Input element in which the student answers a plugin subquestion */
public enum InputElement {
    /** one-line text field */
    TextField,
    /** multi-line text area, e.g. for source code */
    TextArea,
    /** the plugin's own JavaScript input */
    JavaScript,
    /** no input */
    None
}
