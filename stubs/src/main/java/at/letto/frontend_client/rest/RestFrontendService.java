package at.letto.frontend_client.rest;

/**
 * STAND-IN for the REST client of the LeTTo frontend (edit) server, which can't be had here. No call is needed yet.
 */
public class RestFrontendService {

    private final String uri, user, password, school;
    private final int idSchule;

    public RestFrontendService(String uri, String user, String password, int idSchule, String school) {
        this.uri = uri;
        this.user = user;
        this.password = password;
        this.idSchule = idSchule;
        this.school = school;
    }
}
