package at.letto.edit;

import at.letto.data.dto.tests.testAnswer.TestAntwortDto;

/** Rückmeldung zu den Antworten eines Testversuchs */
public class FeedbackVersuch {

    /**
     * CSS-Klasse der Hintergrundfarbe einer Antwort: keine Farbe ohne Antwort, blau für eine noch
     * nicht bewertete, grün für eine richtige, gelb für eine teilweise richtige und rot für eine falsche Antwort.
     */
    public static String getFeedbackColor(TestAntwortDto a) {
        if (a == null || a.getBewertung() == null) return "";
        switch (a.getBewertung()) {
            case NotScored: return "blue";
            case OK:        return "green";
            case TeilweiseOK: return "yellow";
            default:        return "red";
        }
    }
}
