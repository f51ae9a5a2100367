package at.letto.data.dto.enums;

/** Welche Ergebnisse ein Schüler nach einem Testversuch sieht */
public enum ShowTestResults {
    KEINE_ERGEBNISSE, PUNKTE, ALLE_ERGEBNISSE
}
