package at.letto.tools.enums;

/** Mark of a question comment; BLOCKED questions cannot be edited */
public enum IconType {
    INFO, WARNING, ERROR, BLOCKED
}
