package at.letto.edit.restclient;

import at.letto.edit.restclient.EditStore.Activity;
import at.letto.edit.restclient.EditStore.Versuch;
import lombok.Data;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import java.util.List;

/**
 * STAND-IN for the results page of the LeTTo server (load.jsf?showResultsFor=activity id, the page
 * META-INF/resources/load.xhtml), which can't be had here: the test of the activity and its attempts
 * with their scores from the EditStore.
 */
@Data
@Named("ergebnisse")
@RequestScoped
public class Ergebnisse {

    private int showResultsFor;

    public Activity getTest() {
        return TestData.activity(EditStore.get(), showResultsFor);
    }

    public List<Versuch> getVersuche() {
        return TestData.versuche(EditStore.get(), getTest().getIdTest());
    }

    public String name(int idUser) {
        return EditStore.get().user(idUser).map(u -> u.getVorname() + " " + u.getNachname()).orElse("");
    }
}
