package at.letto.data.dto.question.search;

/** Verknüpfung der Suchbegriffe */
public enum Logik {
    UND, ODER
}
