/*
 * Request-scoped bean that, once built, fetches the dashboard of the logged-in user for the school
 * year held in the session's main bean and exposes its open and not-started entries to the page.
 * It also renders a percentage as HTML bar markup.
 */
package beans.letto;

import at.letto.data.dto.dashboard.DashboardAllDto;
import at.letto.data.dto.dashboard.DashboardDto;
import at.letto.tools.rest.DtoAndMsg;

import beans.DTO;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;
import beans.tools.Balken;

import conf.Config;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

@Named("dashboard")
@RequestScoped
public class DashboardBean implements Serializable {

    @Getter
    @Setter
    @Inject
    private LoginEdit l;

    @Getter
    @Setter
    @Inject
    Config config;

    @Getter
    @Setter
    @Inject
    ViewMangement viewMangement;

    @Getter
    @Setter
    @Inject
    LettoMainBean main;

    @Getter
    @Setter
    private List<DashboardDto> open;

    @Getter
    @Setter
    private List<DashboardDto> notStarted;

    @PostConstruct
    public void init() {
        // idSj starts at 0 in the main bean and is only set when loadTree finds a school year
        // ending after now, so without such a year the request is sent with 0.
        int idSchuljahr = main.getIdSj();
        DtoAndMsg<DashboardAllDto> ret = config.getMicroServiceConfiguration().getEditService().testStudent.dashBoard(l.getToken().getIdUser(),idSchuljahr,l.getLoginToken());
        DashboardAllDto dashboard = DTO.get(ret);
        // If DTO.get yields null, both lists stay null and the page must cope with that.
        if (dashboard != null) {
            this.open = dashboard.getOpen();
            this.notStarted = dashboard.getNotStarted();
        }
    }

    /**
     * Passes the percentage with the fixed arguments 60 and 80 to Balken.htmlBalken and returns
     * its markup unchanged.
     */
    public String balken(double proz) {
        return Balken.htmlBalken(proz,60,80);
    }
}
