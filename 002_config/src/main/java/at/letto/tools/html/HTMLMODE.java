package at.letto.tools.html;

/** Form of a text: plain text or the HTML of the editor */
public enum HTMLMODE {
    TEXT, GUI
}
