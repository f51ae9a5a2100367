package at.letto.tools.enums;

/**
 * Level at which a question asks for a competence.
 */
public enum Level {
    Grundlagen,
    Erweitert,
    Vertieft;

    /** Level of that name, null if there is none */
    public static Level getVal(String name) {
        if (name == null) return null;
        for (Level l : values()) if (l.name().equalsIgnoreCase(name.trim())) return l;
        return null;
    }
}
