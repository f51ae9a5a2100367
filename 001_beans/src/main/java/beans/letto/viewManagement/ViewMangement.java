package beans.letto.viewManagement;

import at.letto.tools.Cmd;

import beans.login.LoginEdit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Stack;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.primefaces.PrimeFaces;

@Named("viewMangement")
@SessionScoped
@Data
public class ViewMangement implements Serializable {
    private String viewName="start";
    private ViewHistory currentView=null;
    private Stack<ViewHistory> viewStack = new Stack<>();

    public static Object[] param(Object...par) {
        return par;
    }

    public String getViewName() {
        return Cmd.isEmpty(viewName)?"main":viewName;
    }

    /**
     * viewname mit ohne update
     */
    public ViewHistory setViewName(String viewName, String beanName, String methodName, Object... params) {
        return setViewName(viewName,"",beanName,methodName,params);
    }

    /**
     * viewname ändern und im viewStack speichern für Rückrollung der Seiten history
     * -- viewName: jsp Seite die neu angezeigt werden soll
     * -- beanName: Methode eines Beans die ausgeführt werden soll
     * -- update: Liste von UI-Elemente die aktualisiert werden sollen wenn sich die View ändert
     * -- params: Parameter für die Methode
     */
    public ViewHistory setViewName(String viewName, String update, String beanName, String methodName, Object... params) {
        if (viewName==null) viewName="";
        if (!viewName.isEmpty() && viewName.startsWith("/")) viewName=viewName.substring(1);
        // History is pushed only when a bean is given and a current view exists; otherwise just
        // the view name changes.
        if (beanName!=null && !beanName.isEmpty() && currentView!=null) {
            if (currentView != null) viewStack.push(currentView);
            currentView = new ViewHistory(viewName, beanName, methodName, params);
            currentView.setUpdate(update);
        }
        // wird currentview noch nicht definiert dann wird sie jetzt angelegt
        if (currentView==null) {
            currentView = new ViewHistory(viewName, beanName, methodName, params);
            currentView.setUpdate(update);
        }
        this.viewName = viewName;
        return currentView;
    }

    /**
     * @FWB Ändert die view ohne neue View in den back stack aufzunehmen
     * Setzt beanName und methodName auf leere Strings
     */
    public void setViewNameNoStack(String viewName) {
        setViewName(viewName,"","",(Object[])null);
    }

    /* Wie setViewNameNoStack, holt aber vorher die oberste View vom Stack als currentView */
    public void setViewNameNoStackBack(String viewName) {
        // Drops the top history entry so the next back step skips it.
        if (!viewStack.isEmpty()) {
            currentView = viewStack.pop();
        }
        setViewName(viewName,"","",(Object[])null);
    }

    public void changeCurrentView(String viewName, String update, String beanName, String methodName, Object... params) {
        currentView = new ViewHistory(viewName, beanName, methodName, params);
        currentView.setUpdate(update);
    }

    /**
     * Hyperlink funktion
     */
    public void setViewName1(String viewName) {
        // Unlike setViewName, a null viewName throws here and no history is recorded.
        if (viewName.startsWith("/")) viewName=viewName.substring(1);
        this.viewName=viewName;
    }

    /**
     * View des vorigen viewHistory Objektes wiederholen
     */
    public void backToOldView() {
        backToOldView(true);
    }

    public void backToOldView(boolean update) {
        if (!viewStack.isEmpty()) {
            ViewHistory viewHistory = viewStack.pop();
            currentView = viewHistory;
            // Stack size before replaying, so entries pushed by callMethod can be removed
            // afterwards.
            int anz = viewStack.size();

            // These views need another JSF page, so a redirect is issued before the replay.
            if (viewHistory.getView().equals("makelettoShow")) LoginEdit.redirect("makeLetto/letto.jsf");
            if (viewHistory.getView().equals("makelettoEdit")) LoginEdit.redirect("makeLetto/edit.jsf");

            // falls makeletto geladen wird, umkopieren auf letto.jsf
            try {
                ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
                if ( ((HttpServletRequest) ec.getRequest()).getRequestURI().contains("makeLetto")) LoginEdit.redirect("letto.jsf");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Methode mit Parametern aufrufen
            try {
                viewHistory.callMethod();
            } catch (Exception e) {
                // If replaying fails the user is sent back to the main page instead.
                LoginEdit.redirect("letto.jsf");
            }
            // ui-Element aktualisieren
            if (!viewHistory.getUpdate().isEmpty() && update) {
                String[] upd = viewHistory.getUpdate().split(",");
                PrimeFaces.current().ajax().update(Arrays.asList(upd));
            }
            // wenn methode im viewElement history weitere Stack-Elemente erzeugt hat, dann diese vom stack löschen
            while (viewStack.size()>anz) viewStack.pop();
            if (viewName==null || viewName.isEmpty()) viewName = "main";
            PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
        }
    }

    /**
     * lädt Daten für View
     */
    public void reloadView() {
        if (currentView==null) return;
        try {
            currentView.callMethod();
        } catch (Exception e) {
            return;
        }
        // Update ids are comma separated, e.g. "main,questList".
        String[] upd = currentView.getUpdate().split(",");
        PrimeFaces.current().ajax().update(Arrays.asList(upd));
        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /**
     * @FWB Ruft den View nochmal auf
     * Ruft die für den View definierte Methode nocheinmal auf
     * Setzt den View und führt ein Ajax Update aus nur wenn kein Fehler auftritt.
     */
    public void loadCurrentView() {
        // Throws when no current view exists yet, unlike reloadView.
        try {
            currentView.callMethod();
        } catch (Exception e) {
            return;
        }
        String[] upd = currentView.getUpdate().split(",");
        if (PrimeFaces.current().isAjaxRequest()) PrimeFaces.current().ajax().update(Arrays.asList(upd));
        // The view name changes only after the method succeeded.
        viewName = currentView.getView();

    }

    /**
     * aktuelle view (currentView) in den Stack stellen und dann daraus neu laden
     */
    public void reloadFromStack() {
        // Pushing and then popping straight away replays the current view through backToOldView.
        viewStack.push(currentView);
        backToOldView();
    }

}
