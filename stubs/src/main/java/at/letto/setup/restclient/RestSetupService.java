package at.letto.setup.restclient;

/**
 * STAND-IN for the REST client of the LeTTo setup server, which can't be had here. No call is needed yet.
 */
public class RestSetupService implements SetupService {

    private final String uri, user, password;

    public RestSetupService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }
}
