/*
 * A JSF phase listener that runs after the restore-view phase of every request and guards the
 * pages. If the HTTP session carries a "doubleLogin" attribute, it sends every view to the
 * "doubleLogin" outcome. Otherwise it sends a request without a login token to the "logout"
 * outcome, unless the view is an open page or the config page. Before that navigation it stores
 * the requested URI and query in the session-scoped LoginEdit bean through setUrl.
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
    private LoginEdit login;

    /**
     * Listening only to RESTORE_VIEW lets afterPhase read the view id as soon as it is known,
     * before any later phase runs for the request.
     */
    public PhaseId getPhaseId() {
        return PhaseId.RESTORE_VIEW;
    }

    public void beforePhase(PhaseEvent event) {
    }

    public void afterPhase(PhaseEvent event) {
        if (login == null) login = CDI.current().select(LoginEdit.class).get(); // JSF does not inject phase listeners here

        FacesContext fc = event.getFacesContext();
        ExternalContext context = fc.getExternalContext();
        NavigationHandler nh = fc.getApplication().getNavigationHandler();
        // getSession(false) gives null instead of creating a session, so a first visit without a
        // session skips the doubleLogin test.
        HttpSession session = (HttpSession) context.getSession(false);


        String viewName = fc.getViewRoot().getViewId();

        if (session != null && session.getAttribute("doubleLogin") != null) {
            // A view id that contains "doubleLogin" anywhere is left alone, so the navigation does
            // not repeat on its own target page. The return also skips the login check below.
            if (viewName.lastIndexOf("doubleLogin") <= -1) {
                nh.handleNavigation(fc, null, "doubleLogin");
                return;
            }
        }


        // the open pages are matched by their whole name, e.g. "/login.xhtml" gives "login"
        String page = viewName.substring(viewName.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
        // Example: "/sub/pushform.xhtml" gives "pushform", which is open; "/pushforms.xhtml" gives
        // "pushforms", which is not.
        boolean loginPage = page.equals("login") || page.equals("loginTempToken");

        if (!loginPage && page.equals("letto")) loginPage = true;
        if (!loginPage && page.equals("test")) loginPage = true;
        if (!loginPage && page.equals("ping")) loginPage = true;
        if (!loginPage && page.equals("info")) loginPage = true;
        if (!loginPage && page.equals("push")) loginPage = true;
        if (!loginPage && page.equals("pushform")) loginPage = true;
        if (!loginPage && page.equals("error")) loginPage = true;

        // The config page is kept apart from the open pages but is exempt from the login check in
        // the same way.
        boolean configPage = page.equals("config");


        if (!loginPage && !configPage && (login == null || !login.isLoggedIn())) {
            HttpServletRequest origRequest =
                    (HttpServletRequest) fc.getExternalContext().getRequest();
            String reqString = origRequest.getRequestURI();
            String queryString = origRequest.getQueryString();

            // Example: URI "/app/main.jsf" with query "a=1" stores "/app/main.jsf?a=1".
            if (queryString != null) {
                reqString += "?" + queryString;
            }

            if (login != null) {
                login.setUrl(reqString);
            }
            nh.handleNavigation(fc, null, "logout");
        }
    }
}
