package beans.letto.testBeanComponents;

import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.tools.Datum;

import beans.DTO;
import beans.letto.TestBean;
import beans.letto.viewManagement.ViewMangement;
import beans.login.LoginEdit;

import java.util.Date;

import javax.inject.Inject;

import lombok.Data;

import org.primefaces.PrimeFaces;

/**
 * @FWJD Behandlungsroutinen für Polling im Test
 */
@Data
public class Polling {
    private TestBean testBean;
    @Inject private ViewMangement viewMangement;
    private String remainingTimeSec = "";
    private ConnectionTimer connectionTimer;

    public Polling(TestBean testBean) {
        this.testBean = testBean;
    }

    /**
     * @FWB Prüft die verbleibende Zeit für den Test, wenn der Test Begrenzung hat
     */
    public void onPollRemainingTime() {
        // remainingTimeSec
        TestVersuchDto testVersuch = testBean.getTestVersuch();
        TestEigenschaftsDto test = testBean.getTest();

        if (testVersuch==null) return;
        // The test is read only after the attempt check and is assumed non-null here.
        if (!test.isBegrenzung()) return;

        Date d = new Date();
        // Seconds since the attempt started; the limit getDauer is in minutes, so 30 min with 1750
        // s elapsed leaves 50 s, shown as "0:50".
        int duration = (int) ((d.getTime() - testVersuch.getStartDatum().getTime())/1000);
        int rest = test.getDauer() * 60 - duration;

        remainingTimeSec = (rest/60)+":"+String.format("%02d", rest%60);
        // Once time is up the attempt is closed and the browser sent to letto.jsf; a negative rest
        // may already be shown in the string.
        if (rest<=0) {
            testBean.closeTestVersuch();
            LoginEdit.redirect("letto.jsf");
            return;
        }
    }

    /**
     * Polling zum aufrechterhalten der Verbindung
     * -- Wenn nach 20 Sekunden keine Reaktion vom Browser kommt, wird der Test geschlossen und ein protokoll gespeichert
     */
    public void pollConnectionTimer() {
        if (connectionTimer!=null) connectionTimer.update();
    }

    /**
     * @FWB Das Ereignis, dass das Fenster verlassen wird wird vom Browser übertragen.
     * -- FocusLost wird nur ausgeführt, wenn der Test verlangt dass das Fenster nicht verlassen wird
     */
    public void windowChange() {
        // Wenn ein Fenster ausserhalb des Tests aktiv wird, wird der Test sofort beendet
        TestVersuchDto testVersuch = testBean.getTestVersuch();

        if (testVersuch==null) return;

        // Only tests that forbid leaving the window end the attempt, and an already finished one
        // is not ended twice.
        if (testVersuch!=null && testBean.getTest().isDontLeave() && !testVersuch.isFinished()) {
            // Wenn das Fenster verlassen wird, sofort beenden
            focusLost(testVersuch);
            testVersuch=null;
        }

    }

    /**
     * @FWB Router für Javascript Window
     */
    public boolean isFocusLostOnSizeChange() {
        TestEigenschaftsDto t = testBean.getTest();
        if (t==null) return false;
        // Size changes only count as leaving when leaving is forbidden at all.
        if (!t.isDontLeave()) return false;
        return t.isFocuslostOnSizeChange();
    }


    /**
     * Test beenen, wenn das Fenster verlassen wird.
     */
    public void focusLost(TestVersuchDto testVersuch) {
        // Test beenden
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);
        // Focuslost Protokoll erstellen
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll==null) protokoll = "";
        // Each event appends one "X:" line with the time, so repeated losses keep a history.
        protokoll += "X:"+Datum.simpleTimeFormat.format(new Date())+";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        // Test neu laden und Startseite anzeigen
        testBean.loadTest(testBean.getTest().getId());
        viewMangement.setViewName("testsDto/testStart","moodle","windowChange");
        PrimeFaces.current().ajax().update("main","questList");
        PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /**
     * Called from the timer thread as well, so it touches no view and only saves the attempt.
     */
    public void focusLostNoResponse() {
        TestVersuchDto testVersuch = testBean.getTestVersuch();
        if (testVersuch==null) return;
        // Test beenen, wenn das Fenster nicht mehr reagiert
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);
        // Focuslost Protokoll erstellen
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll==null) protokoll = "";
        // "NoConn:" entries tell a missing connection apart from a window change ("X:").
        protokoll += "NoConn:"+Datum.simpleTimeFormat.format(new Date())+";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        // Test speichern
        DTO.check(testBean.getEditService().testStudent.saveTestVersuch(testVersuch, testBean.getLogin().getLoginToken()));
    }

}
