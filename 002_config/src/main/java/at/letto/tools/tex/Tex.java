package at.letto.tools.tex;

/**
 * LaTeX output of questions.
 */
public class Tex {

    /** What is printed of a question */
    public enum PRINTMODE {
        /** the question */
        PRINTFRAGE,
        /** the question with its results */
        PRINTERGEBNIS,
        /** the question with its formulas */
        PRINTFORMEL,
        /** the question with all information */
        PRINTINFO
    }
}
