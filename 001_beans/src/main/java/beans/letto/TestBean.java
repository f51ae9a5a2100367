/*
 * Session-scoped JSF bean that runs one student's test attempt: it loads a test with the user's
 * attempts, creates or reopens an attempt, picks the question to show, and saves or scores answers
 * through the edit service's student endpoints. The fields test, testVersuch and idDetail are
 * shared state. Most actions need loadTest or startTestByGroupID to have set test and testVersuch
 * first. Page switches go through ViewMangement, and questions are loaded in the browser by
 * PrimeFaces scripts that call loadTestDetail with a detail id and the login token. Leaving the
 * window can end the attempt through windowChange and focusLost.
 */
package beans.letto;

import at.letto.data.dto.beuteilungsschema.BeurteilungsconfigDTO;
import at.letto.data.dto.enums.ShowTestResults;
import at.letto.data.dto.tests.TestBereichDetailsDto;
import at.letto.data.dto.tests.TestDetailDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.FeedbackVersuch;
import at.letto.edit.dto.test.TestVersucheAndTest;
import at.letto.edit.restclient.EditService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.enums.Score;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import beans.DTO;
import beans.letto.testBeanComponents.AnswerCheckMethods;
import beans.letto.testBeanComponents.Polling;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;

import com.google.common.util.concurrent.AtomicDouble;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

import org.primefaces.PrimeFaces;

@SessionScoped
@Named("tests")
public class TestBean implements Serializable {

    @Inject
    private LoginEdit          login;
    @Inject
    private ViewMangement      viewMangement;
    @Inject
    protected Config config;
    /**
     * Not injected; init takes it from the microservice configuration.
     */
    protected EditService editService;

    // Listen-Auflistung der Testversuche
    private List<TestVersuchDto>        testVersuche;
    // gerade ausgewählter Test
    private TestVersuchDto              testVersuch;
    // Testeigenschaften mit denen der Test gestartet wird
    private TestEigenschaftsDto         test;
    // Beurteilungsschema
    private BeurteilungsconfigDTO          schema;

    /**
     * Sent with each createTestVersuch call; it stays an empty string unless the page sets it.
     */
    private String testPassword  = "";
    /**
     * Id of the test detail (question) currently shown; 0 means none has been picked. continueTest
     * and scoreAndNextQuestionJsf reload the page from this value.
     */
    private int    idDetail           = 0;

    // Poll um den Focus zu überprüfen
    private Polling polling;

    /**
     * Total number of questions across all sections; only openTestVersuchByID sets it, and only
     * when the test has a fixed order.
     */
    private int anzahlFragen;

    /**
     * Starts true; while it stays true, selQuestionBereich allows switching questions in an
     * unfinished attempt.
     */
    private boolean validation = true;


    @PostConstruct
    public void init() {
        // The edit service must be set here, before any action method runs, because every server
        // call goes through it.
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        this.editService     = mc.getLettoEditService();
        polling = new Polling(this);
        polling.setViewMangement(viewMangement); // made with new, so its @Inject is not filled
    }

    public boolean loadTest(int idTest) {
        // Clears first, so a failed load leaves test and testVersuch null rather than stale data
        // from an earlier test.
        clearTest();
        // One call returns both the user's attempts for this test and the test properties.
        TestVersucheAndTest ret = DTO.get(editService.testStudent.loadTestVersucheByTestAndUser(idTest, login.getToken().getIdUser(), login.getLoginToken()));
        if (ret==null) return false;
        testVersuche = ret.getTestVersuche();
        test = ret.getTestEigenschaften();
        return true;
    }


    public void startTest() {
        // -1 is passed as the group id when no group is chosen.
        startTestByGroupID(-1);
    }

    public String startTestByGroupID(int idGruppe) {
        // Needs test from an earlier loadTest; without it the method does nothing.
        if (test==null) return "";
        // The argument test.getId() is evaluated before loadTest clears the field, so the reload
        // gets the right id and replaces test with fresh data.
        boolean loadTestOk = loadTest(test.getId());
        if (!loadTestOk) return "Test konnte nicht geladen werden";
        int idUser = login.getToken().getIdUser();

        // The server creates a new attempt for this user and group, using the password entered on
        // the page.
        DtoAndMsg<TestVersuchDto> res = editService.testStudent.createTestVersuch(test.getId(),idUser,idGruppe, testPassword, login.getLoginToken());
        if (!res.checkOk()) {
            String msg = res.getMsg().getMeldung();
            // A missing message becomes an empty error text, so Msg.err is never given null.
            msg = msg==null ? "" : msg;
            Msg.err(msg);
            return "";
        }
        // Errors are shown with Msg and an empty string is returned; only a failed load returns a
        // message text.
        testVersuch = res.getData();


        // zum Testfragen Fenster wechseln
        viewMangement.setViewName("tests/testfrage","form_questList","tests", "openTestVersuchByID", testVersuch.getId());

        // If the attempt has no section or no question, the exception is swallowed: idDetail stays
        // as it was and no question script runs.
        int idTd = 0;
        try {
            idTd = testVersuch.getBereiche().get(0).getTestDetails().get(0).getId();
            idDetail = idTd;
            PrimeFaces.current().executeScript("loadTestDetail(" +  idTd + ",'" + login.getLoginToken() + "');");
        } catch (Exception ex) {

        }

        // Falls gefordert: Testvollbild
        if (test.isFocuslostOnSizeChange() && !testVersuch.isFinished()) {
            // damit er reagiert wenn er das Vollbild verlässt
            PrimeFaces.current().executeScript("fullscreen();");
        }

        // The fullscreen script runs only when the test asks for it and the attempt is still open.
        return "";
    }

    public void openTestVersuchByID(int idVersuch) {
        int idUser = login.getToken().getIdUser();

        // Reads test.getId(), so test must already be loaded.
        DtoAndMsg<TestVersuchDto> res = editService.testStudent.openTestVersuchByID(idVersuch, test.getId(), login.getLoginToken());
        // Mögliche Fehler: err_test_versuch_not_existing   Fehler: Testversuch mit der ID nicht gefunden
        if (!res.checkOk()) {
            String msg = res.getMsg().getMeldung();
            List<String> details = res.getMsg().getDetails();
            msg = msg==null ? "" : msg;
            // A time error sends the user to its own view and shows no message.
            if (msg.equals("err_test_time_error")) {
                viewMangement.setViewName("tests/testTimeErr","tests","openTestVersuchByID",idVersuch);
                return;
            }
            if (msg.equals("err_test_versuch_not_existing")) {
                // The first detail, if any, holds the id that was not found; with no details an
                // empty string stands in its place.
                Msg.err("Testversuch mit der id = " + (details.size()>0 ? details.get(0) : "") + " konnte nicht geladen werden.",
                        "Dieser Testversuch wurde nicht in der DB gefunden!");
            } else if (msg.equals("err_test_versuch_no_results")) {
                Msg.err(msg);
            } else {
                Msg.err(msg);
            }
            return;
        }

        TestVersuchDto v = res.getData();
        testVersuch = v;
        // A finished attempt with no sections gets KEINE_ERGEBNISSE on the shared test object
        // before the result view opens.
        if (v.getBereiche().size()==0 && v.isFinished()) {
            test.setTestResults(ShowTestResults.KEINE_ERGEBNISSE);
            viewMangement.setViewName("tests/testresult","tests","openTestVersuchByID",idVersuch);
        } else if (v.isFocusLost()) {                      // Ist das Fenster verlassen worden
            viewMangement.setViewName("tests/testStart","tests","openTestVersuchByID",idVersuch);
        } else {
            // Each open adds a line: "E:" with the date format when finished, "F:" with the time
            // format otherwise. The attempt is then saved with the extended log.
            String protokoll = v.getFocusLostProtokoll();
            protokoll = protokoll==null ? "" : protokoll;
            // Starten oder Beenden wird protokolliert
            if (v.isFinished())
                protokoll += "E:" + Datum.simpleDateFormat.format(new java.util.Date()) + "\n";
            else
                protokoll += "F:" + Datum.simpleTimeFormat.format(new java.util.Date()) + "\n";
            v.setFocusLostProtokoll(protokoll);
            editService.testStudent.saveTestVersuch(v, login.getLoginToken());

            int idTd = 0;
            // In fixed order the question to open comes from indexStartQuestion if it parses to 0
            // or more; otherwise it is the first detail with no stored answer JSON.
            if (test.isFixReihenfolge()) { // sprich erste Frage ohne Antwort
                int first = -1;
                try {
                    first = Integer.parseInt(testVersuch.getIndexStartQuestion());
                } catch (Exception ex) {
                     first = -1;
                }
                if (first>=0) {
                    // k counts sections, because the inner loop breaks after each section's first
                    // detail. For example, indexStartQuestion "2" selects the first detail of the
                    // third section.
                    int k=0;
                    // je Bereich wird nur die erste Frage betrachtet
                    for (TestBereichDetailsDto b : testVersuch.getBereiche()) {
                        for (TestDetailDto td : b.getTestDetails()) {
                            if (k++==first) {
                                idTd = td.getId();
                            }
                            break;
                        }
                        // Stops at the first match; a detail id of 0 would not stop the search.
                        if (idTd>0) break;
                    }
                } else {
                    Optional<Integer> firstTdId = testVersuch.getBereiche().stream().map(b -> b.getTestDetails())
                            .flatMap(Collection::stream)
                            .filter(td -> Cmd.isEmpty(td.getTestAntwortJson()))
                            .map(td -> td.getId())
                            .findFirst();
                    // When every detail already has an answer, idTd stays 0 and the finish view is
                    // shown below.
                    if (firstTdId.isPresent()) idTd=firstTdId.get();
                }
                // Counts every detail in every section, for example 2 sections of 3 and 4
                // questions give 7.
                anzahlFragen = (int)testVersuch.getBereiche().stream().map(b -> b.getTestDetails())
                        .flatMap(Collection::stream)
                        .count();
            } else { // --- Alle Test Details des Test Versuchs ---
                // wird die erste Question geladen
                try {
                    // Without a fixed order, the first question of the first section is opened; an
                    // empty attempt leaves idTd at 0.
                    idTd = testVersuch.getBereiche().get(0).getTestDetails().get(0).getId();
                } catch (Exception ex) {

                }
            }
            idDetail = idTd;

            // A positive idTd opens the question view and loads that detail in the browser; 0
            // means nothing is left to answer, so the finish view follows.
            if (idTd>0) {
                viewMangement.setViewName("tests/testfrage","form_questList","tests", "openTestVersuchByID", idVersuch);
                PrimeFaces.current().executeScript("loadTestDetail(" +  idTd + ",'" + login.getLoginToken() + "');");
                if (test.isFocuslostOnSizeChange() && !testVersuch.isFinished())
                    // damit er reagiert wenn er das Vollbild verlässt
                    PrimeFaces.current().executeScript("fullscreen();");
            } else
                viewMangement.setViewName("tests/testFinish","tests","closeTestMsg",(Object[])null);
        }

    }


    // Aktuelle Objekte werden gelöscht
    public void clearTest() {
        // schema is only ever cleared here; nothing in this class sets it to a value.
        test = null;
        schema = null;
        clearTestVersuch();

    }
    // aktuelle TestVersuch wird gelöscht
    public void clearTestVersuch() {
        testVersuch = null;
    }


    //===============================================================================================
    // TEST DURCHFÜHREN
    //===============================================================================================
    // Weiter zur Testfrage
    public void continueTest() {
        // Unlike openTestVersuchByID, this reuses the last idDetail and takes the token from the
        // page's own getToken() script.
        viewMangement.setViewNameNoStackBack("tests/testfrage");
        // Load Javascript Test Details
        PrimeFaces.current().executeScript("loadTestDetail(" + idDetail + ", getToken());");
    }



    /**
     * Called from the page with request parameters nr (question index) and berNr (section index).
     * Missing or non-numeric values end in a printed stack trace and no switch.
     */
    public void selQuestionBereichRemote() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String nrTxt = params.get("nr");
            String berTxt = params.get("berNr");
            int nr = Integer.parseInt(nrTxt);
            int berNr = Integer.parseInt(berTxt);
            selQuestionBereich(nr, berNr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the page script after it stores an answer. The request carries idTd and the answer
     * JSON.
     */
    public void informQuestionList() {
        // Antwort durch Script Speichern (eine schon gespeicherte Antwort behält die Bewertung des Servers)
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String idTd = params.get("idTd");
            String answer = params.get("answer");
            int id = Integer.parseInt(idTd);
            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);
            // Only a detail whose stored JSON differs from the new text is updated, so an
            // unchanged answer keeps its server-scored points.
            testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).filter(td -> td.getId()==id && !answer.equals(td.getTestAntwortJson())).forEach(td -> {
                td.setTestAntwortJson(answer);
                td.setTestAntwort(a);
            });
            // AtomicDouble serves as a mutable running sum that the forEach lambdas can add to.
            final AtomicDouble soll = new AtomicDouble(0);
            final AtomicDouble ist = new AtomicDouble(0);
            // Anzahl Punkte Ist / Soll berechnen
            testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(Collection::stream).forEach(td -> {
                // A detail with no answer counts 0 achieved points but still adds its full points
                // to the total.
                ist.addAndGet(td.getTestAntwort()!=null ? td.getTestAntwort().getPoints() : 0);
                soll.addAndGet(td.getPoints());
            });
            double proz = 0;
            try {
                // Stored as a fraction, not a percentage: 3 of 4 points give 0.75. A total of 0
                // leaves it at 0 and avoids dividing by zero.
                if (soll.get()!=0) proz = ist.get() / soll.get();
            } catch (Exception ex) {

            }

            // Sends the ratio together with the raw achieved and possible points.
            editService.testStudent.storeProzentTestVersuch(testVersuch.getId(), proz, ist.get(),soll.get(), login.getLoginToken());

            PrimeFaces.current().ajax().update("form_questListDto");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void selQuestionBereich(Integer nr, Integer berNr) {
        // Ignored when no attempt is open.
        if (testVersuch==null) return;
        // Switching is allowed in a finished attempt, or in an open one while validation is true.
        if (testVersuch.isFinished() || validation) {
            // In on-ramp mode an open attempt may only jump to index 0; the status dialog is
            // hidden so the page does not stay blocked.
            if (nr!=0 && test.isOnRamp() && !testVersuch.isFinished()) {
                Msg.warn("Die Fragen müssen in der korrekten Reihenfolge und RICHTIG beantwort sein, bevor sie zur nächsten Frage weiterschalten können", "Wählen Sie bitten den Button 'Prüfen und zur nächsten Frage'");
                PrimeFaces.current().executeScript("PF('statusDialog').hide();");
                return;
            }
            TestVersuchDto v = testVersuch;
            // A negative section index is clamped to the first section.
            if (berNr<0) berNr=0;
            TestDetailDto td = null;
            try {
                // An index outside the list ends in an error message and leaves idDetail
                // unchanged.
                td = v.getBereiche().get(berNr).getTestDetails().get(nr);
            } catch (Exception ex) {
                Msg.err("Frage konnte nicht geladen werden!", "");
                return;
            }
            idDetail = td.getId();
            viewMangement.setViewName("tests/testfrage","tests","selQuestionBereich", ViewMangement.param(nr,berNr));
            PrimeFaces.current().ajax().update("main");
        }
    }





    // ---------------------------------------------------------------------------------------------------------------
    // Bewertungstext anzeigen
    // ---------------------------------------------------------------------------------------------------------------
    public void closeTestMsg() {
        // Adds main and form_questList to the components re-rendered by the current partial
        // request, so both areas show the new view.
        Collection<String> renderIds = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
        renderIds.add("main");
        renderIds.add("form_questList");
        // A finished attempt shows the closed view; an open one shows the finish view, from which
        // it can still be closed.
        if (testVersuch.isFinished()) {
            viewMangement.setViewName("tests/testClosed","tests","closeTestMsg",(Object[])null);
            return;
        }
        viewMangement.setViewName("tests/testFinish","tests","closeTestMsg",(Object[])null);
    }





    public void closeTestVersuch() {
        // Asks the server to rescore the whole attempt and return it; the boolean flags are passed
        // as they stand.
        TestVersuchDto v = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.rescoreTestVersuch(testVersuch.getId(),testVersuch.getIdTest(), true, false, true, false, login.getLoginToken()));
        // On a null result the old attempt and the current view stay.
        if (v!=null) {
            testVersuch = v;
            viewMangement.setViewName("tests/testresult","tests","showTestResult",(Object[])null);
            PrimeFaces.current().ajax().update("form_questListDto main");
        }
    }

    // ------------------------------------------------------------------------------
    // Hintergrund Farbe der Antwort liefern
    // ------------------------------------------------------------------------------
    public String getFeedbackColor(TestDetailDto detail, boolean show) {
        // A finished attempt shows no color unless show is true.
        if (testVersuch.isFinished() && !show) return "";
        TestAntwortDto a = detail.getTestAntwort();
        // An unscored, empty answer gets no color, so untouched questions stay neutral.
        if (a!=null && a.getBewertung().equals(Score.NotScored) && AnswerCheckMethods.isEmpty(detail.getTestAntwort()))
            return "";
        return FeedbackVersuch.getFeedbackColor(a);
    }

    // Liefere Testdetail der Frage
    private TestDetailDto findTestDetail(int idTd) {
        // Linear search over all sections; returns null when no attempt is open or the id is
        // unknown.
        if (testVersuch==null) return null;
        for (TestBereichDetailsDto b : testVersuch.getBereiche()) {
            for (TestDetailDto td : b.getTestDetails()) {
                if (td.getId()==idTd)
                    return td;
            }
        }
        return null;
    }

    public void saveQuestionJsf() {
        // The saved detail is dropped here; only the save matters.
        saveAnswer();
    }

    public void nextQuestionJsf() {
        // Im onRamp Modus ist das freie Weiterschalten nicht erlaubt
        if (test!=null && test.isOnRamp()) {
            Msg.warn("Im On-Ramp-Modus muss die korrekte Fragenreihenfolge eingehalten werden!", "");
            return;
        }
        // saveAnswer returns null on a missing parameter or an error, and then the else branch
        // closes the test, just as for the last question.
        TestDetailDto td = saveAnswer();
        // nextDetailId above 0 names the following question; 0 or less marks the end of the
        // attempt.
        if (td!=null && td.getNextDetailId()>0) {
            try {
                idDetail = td.getNextDetailId();
                PrimeFaces.current().ajax().update("form_questListDto");
                PrimeFaces.current().executeScript("loadTestDetail(" +  td.getNextDetailId() + ",'" + login.getLoginToken() + "');");
            } catch (Exception ex) {

            }
        } else
            closeTestMsg();
    }

    public void scoreAndNextQuestionJsf() {
        // Die nächste Frage wird erst nach korrekter Beantwortung geladen
        TestDetailDto td = scoreAnswer();
        // Only Score.OK moves on. Otherwise the same question (idDetail) is reloaded and a warning
        // is shown.
        if (td==null || td.getTestAntwort()==null || td.getTestAntwort().getBewertung()!=Score.OK) {
            PrimeFaces.current().executeScript("loadTestDetail(" +  idDetail + ",'" + login.getLoginToken() + "');");
            Msg.warn("Die Frage muss zuerst korrekt beantwortet werden, bevor Sie zu nächsten Frage weiterschalten können.", "");
            return;
        }
        if (td!=null && td.getNextDetailId()>0) {
            try {
                idDetail = td.getNextDetailId();
                PrimeFaces.current().executeScript("loadTestDetail(" +  td.getNextDetailId() + ",'" + login.getLoginToken() + "');");
            } catch (Exception ex) {

            }
        } else
            closeTestMsg();
    }


    /**
     * Reads the answer JSON from the request parameter answer and finds its detail by the id
     * inside it. It returns that detail even when nothing is saved, and returns null on a missing
     * parameter or any failure.
     */
    private TestDetailDto saveAnswer() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String answer = params.get("answer");      // get JSON String
            if (answer==null) return null;
            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);
            TestDetailDto td = findTestDetail(a.getIdDetail());
            if (td==null)
                throw new MsgException("err_test_detail_not_found");
            // Wenn keine Antwort und auch nicht schon vorher eine gespeichert, dann wird nur bei fixer Reihenfolge gespeichert
            if (AnswerCheckMethods.isEmpty(a) && Cmd.isEmpty(td.getTestAntwortJson())) {
                if (test.isFixReihenfolge()) { // sprich erste Frage ohne Antwort
                    a  = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.saveAnswer(a,login.getLoginToken()));
                    td.setTestAntwort(a);
                    td.setTestAntwortJson(answer);
                }
                return td;
            }
            // Die Antwort wird nur noch gespeichert, wenn sie sich geändert hat
            if (!answer.equals(td.getTestAntwortJson())) {
                a = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.saveAnswer(a, login.getLoginToken()));
                td.setTestAntwort(a);
                td.setTestAntwortJson(answer);
            }
            return td;
        } catch (Exception ex) {
            ex.printStackTrace();
            Msg.err("Die Antwort konnte nicht gespeichert werden!", "");
        }
        return null;
    }

    /**
     * Works like saveAnswer but asks the server to score the answer, and shows no message on
     * failure.
     */
    private TestDetailDto scoreAnswer() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String answer = params.get("answer");      // get JSON String
            if (answer==null) return null;
            TestAntwortDto a = JSON.jsonToObj(answer, TestAntwortDto.class);
            TestDetailDto td = findTestDetail(a.getIdDetail());
            if (td==null)
                throw new MsgException("err_test_detail_not_found");
            // Wenn keine Antwort und auch nicht schon vorher eine gespeichert, dann wird nicht gespeichert
            if (AnswerCheckMethods.isEmpty(a) && Cmd.isEmpty(td.getTestAntwortJson()))
                return td;
            // Die Antwort wird nur noch gespeichert, wenn sie sich geändert hat
            if (!answer.equals(td.getTestAntwortJson())) {
                a = DTO.get(config.getMicroServiceConfiguration().getEditService().testStudent.scoreAnswer(a, login.getLoginToken()));
                td.setTestAntwort(a);
                td.setTestAntwortJson(answer);
            }
            return td;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void showTestResult() {
        viewMangement.setViewName("tests/testresult","tests","showTestResult",(Object[])null);
    }


    //===============================================================================================
    // FOCUS VERLIEREN
    //===============================================================================================
    public void windowChange() {
        // Called when the browser window loses focus; only an open attempt of a test with
        // isDontLeave is ended.
        if (testVersuch==null) return;
        if (testVersuch!=null && test.isDontLeave() && !testVersuch.isFinished()) {
            focusLost(testVersuch);
            // The field is cleared only after focusLost returns, because saveAnswer inside it
            // looks up details through this field.
            testVersuch = null;
        }
    }

    // Testversuch wird wegen verlassen beendet
    public void focusLost(TestVersuchDto testVersuch) {
        // The pending answer from the current request is saved before the attempt is marked
        // finished.
        saveAnswer();
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);
        String protokoll = testVersuch.getFocusLostProtokoll();
        protokoll = protokoll==null ? "" : protokoll;
        // Focus loss is logged as "X:" plus the time, ending with a semicolon, unlike the E: and
        // F: entries.
        protokoll += "X:" + Datum.simpleTimeFormat.format(new java.util.Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        // DTO.check is applied to the save result before the reload.
        DTO.check(getEditService().testStudent.saveTestVersuch(testVersuch, login.getLoginToken()));
        // reload
        loadTest(test.getId());
        viewMangement.setViewName("tests/testStart","tests","openTestVersuchByID",testVersuch.getId());
        PrimeFaces.current().ajax().update("main","questList");
        // The page is re-rendered, so MathJax is asked to typeset formulas again.
        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    public boolean isFocusLost() {
        // True if any of the loaded attempts lost focus; false when none are loaded.
        if (testVersuche==null) return false;
        return testVersuche.stream().anyMatch(v -> v.isFocusLost());
    }

    //===============================================================
    // Getter
    //===============================================================

    public LoginEdit getLogin() {
        return login;
    }

    public ViewMangement getViewMangement() {
        return viewMangement;
    }

    public Config getConfig() {
        return config;
    }

    public EditService getEditService() {
        return editService;
    }

    public List<TestVersuchDto> getTestVersuche() {
        return testVersuche;
    }

    public TestVersuchDto getTestVersuch() {
        return testVersuch;
    }

    public TestEigenschaftsDto getTest() {
        return test;
    }

    public BeurteilungsconfigDTO getSchema() {
        return schema;
    }

    public String getTestPassword() {
        return testPassword;
    }

    public int getIdDetail() {
        // Read by the page to know which detail to show.
        return idDetail;
    }

    public Polling getPolling() {
        return polling;
    }

    public int getAnzahlFragen() {
        // Stays 0, or keeps an older value, unless an attempt was opened with a fixed question
        // order.
        return anzahlFragen;
    }

    public boolean isValidation() {
        // Gates question switching in selQuestionBereich.
        return validation;
    }

    //===============================================================
    // Setter
    //===============================================================

    public void setLogin(LoginEdit login) {
        this.login = login;
    }

    public void setViewMangement(ViewMangement viewMangement) {
        this.viewMangement = viewMangement;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setEditService(EditService editService) {
        this.editService = editService;
    }

    public void setTestVersuche(List<TestVersuchDto> testVersuche) {
        this.testVersuche = testVersuche;
    }

    public void setTestVersuch(TestVersuchDto testVersuch) {
        this.testVersuch = testVersuch;
    }

    public void setTest(TestEigenschaftsDto test) {
        this.test = test;
    }

    public void setSchema(BeurteilungsconfigDTO schema) {
        this.schema = schema;
    }

    public void setTestPassword(String testPassword) {
        // Set from the start form before startTestByGroupID sends it.
        this.testPassword = testPassword;
    }

    public void setIdDetail(int idDetail) {
        this.idDetail = idDetail;
    }

    public void setPolling(Polling polling) {
        this.polling = polling;
    }

    public void setAnzahlFragen(int anzahlFragen) {
        this.anzahlFragen = anzahlFragen;
    }

    public void setValidation(boolean validation) {
        // Setting false blocks selQuestionBereich for unfinished attempts.
        this.validation = validation;
    }
}
