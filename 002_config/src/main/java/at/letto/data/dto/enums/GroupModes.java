package at.letto.data.dto.enums;

/** Wie die Schüler eines Tests auf die Testgruppen aufgeteilt werden */
public enum GroupModes {
    Zufall, Auswahl, Zuteilung
}
