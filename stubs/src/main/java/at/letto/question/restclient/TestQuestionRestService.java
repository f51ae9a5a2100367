package at.letto.question.restclient;

/**
 * STAND-IN for the REST client of the LeTTo question server, which can't be had here. No call is needed yet.
 */
public class TestQuestionRestService {

    private final String uri, user, password;

    public TestQuestionRestService(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
    }
}
