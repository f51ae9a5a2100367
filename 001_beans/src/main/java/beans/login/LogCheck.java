/*
 * Runs after JSF restores each view and redirects requests that may not go on. A session carrying
 * a doubleLogin attribute is sent to the doubleLogin outcome from every other view. Views whose id
 * contains none of the listed keywords, and not "config", need a logged-in LoginEdit. Without one,
 * the requested URI plus query string is saved in LoginEdit, and navigation goes to the logout
 * outcome.
 */
package beans.login;

import javax.enterprise.inject.spi.CDI;
import javax.faces.application.NavigationHandler;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogCheck implements PhaseListener {
    private static final long serialVersionUID = 1L;

    @Inject
    private LoginEdit l;

    /**
     * Hooking RESTORE_VIEW means the view id is known when afterPhase runs, before the later
     * request phases process the view.
     */
    public PhaseId getPhaseId() {
        return PhaseId.RESTORE_VIEW;
    }

    public void beforePhase(PhaseEvent event) {
    }

    public void afterPhase(PhaseEvent event) {
        if (l == null) l = CDI.current().select(LoginEdit.class).get(); // JSF does not inject phase listeners here

        FacesContext fc = event.getFacesContext();
        ExternalContext context = fc.getExternalContext();
        NavigationHandler nh = fc.getApplication().getNavigationHandler();
        // getSession(false) returns null instead of creating a session, so merely checking a
        // request does not start a session.
        HttpSession session = (HttpSession) context.getSession(false);


        String viewName = fc.getViewRoot().getViewId();

        if (session != null && session.getAttribute("doubleLogin") != null) {
            // The doubleLogin view itself is excluded; otherwise it would navigate to itself again
            // on every request.
            if (viewName.lastIndexOf("doubleLogin") <= -1) {
                nh.handleNavigation(fc, null, "doubleLogin");
                return;
            }
        }


        // Matching is by substring anywhere in the view id; for example "/loginTempToken.xhtml" is
        // exempt through "login".
        boolean loginPage = viewName.lastIndexOf("login") > -1;

        if (!loginPage && viewName.lastIndexOf("letto") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("test") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("ping") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("info") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("push") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("pushform") > -1) loginPage = true;
        if (!loginPage && viewName.lastIndexOf("error") > -1) loginPage = true;

        boolean configPage = viewName.lastIndexOf("config") > -1;


        // isLoggedIn is true only when a token is stored for the bean's session. A bean that is
        // still null after the CDI lookup counts as logged out.
        if (!loginPage && !configPage && (l == null || !l.isLoggedIn())) {
            HttpServletRequest origRequest =
                    (HttpServletRequest) fc.getExternalContext().getRequest();
            // The original URI and query string become LoginEdit's url, the page that was
            // requested before login.
            String reqString = origRequest.getRequestURI();
            String queryString = origRequest.getQueryString();

            if (queryString != null) {
                reqString += "?" + queryString;
            }

            if (l != null) {
                l.setUrl(reqString);
            }
            nh.handleNavigation(fc, null, "logout");
        }
    }
}
