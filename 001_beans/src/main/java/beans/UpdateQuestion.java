/*
 * Refreshes question-editing components on the current PrimeFaces page over ajax and then runs the
 * page's question-list and editor script hooks. The ids are built as a comma-separated list,
 * optionally extended by the caller, and split before updating.
 */
package beans;

import java.util.Arrays;

import org.primefaces.PrimeFaces;

public class UpdateQuestion {
    public static void updateQuestionFields() {
        updateQuestionFields("");
    }

    /**
     * Comma-separated component ids re-rendered in edit mode; entries containing a colon address a
     * component inside a form.
     */
    public static String questionIDs = "editHeader,dsFrame," +
            "titelDetails," +
            "pluginFormEdit:plugins,pluginFormEdit:pluginUpdate,pluginFormEdit:ttPluginButtonText," +
            "pluginFormEdit:qPunkte,pluginFormEdit:cbStreng,pluginFormEdit:qPenalty,pluginFormEdit:qEinheitenFehler,pluginFormEdit:cbAddDocs," +
            "questionFormEdit:qName,questionFormEdit:useConst,questionFormEdit:useSymbolicMode,questionFormEdit:sendToParser," +
            "preView," +
            "previewDetailsForm:previewDetail,msg,qDetail,maximaForm,toolbarForm,questionFormEdit";

    public static void updateQuestionFields(String ids) {
        updateQuestionFields( ids, true, true);
    }

    public static void updateQuestionFields(String ids, boolean edit, boolean enabled) {
        // Example: ids "a,b" with edit false gives the list questionForm, a, b; the enabled flag
        // is passed into the enableEditor script call.
        String id = edit ? questionIDs :  "questionForm";
        if ( ids != null && ids.length() > 0) id += "," + ids;

        String[] upd = id.split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("questListEventEnd();");
        PrimeFaces.current().executeScript("enableEditor(" + enabled + ");");
    }
}
