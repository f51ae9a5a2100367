package at.letto.edit.restclient;

import at.letto.edit.restclient.edit.category.RestEditLehrerKlasse;

/**
 * STAND-IN for the REST client of the LeTTo edit server, which can't be had here. The calls are
 * grouped in public sub-clients as the program uses them; all of them work on the shared
 * in-memory EditStore.
 */
public class EditService {

    /** address of the server this stands in for */
    private final String baseUri;

    public final RestEditLehrerKlasse lehrerKlasse = new RestEditLehrerKlasse();
    public final ConfClient         conf         = new ConfClient();
    public final CategoryClient     category     = new CategoryClient();
    public final QuestionClient     question     = new QuestionClient();
    public final TestsClient        tests        = new TestsClient();
    public final TestStudentClient  testStudent  = new TestStudentClient();
    public final BeurteilungClient  beurteilung  = new BeurteilungClient();

    public EditService(String baseUri) {
        this.baseUri = baseUri;
        for (EditClient c : new EditClient[]{lehrerKlasse, conf, category, question, tests, testStudent, beurteilung})
            c.address = baseUri;
    }
}
