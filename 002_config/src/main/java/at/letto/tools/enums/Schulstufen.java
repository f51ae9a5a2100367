package at.letto.tools.enums;

/** Year within a curriculum: the ordinal is added to the first year of the curriculum */
public enum Schulstufen {
    Jahrgang1, Jahrgang2, Jahrgang3, Jahrgang4, Jahrgang5, Jahrgang6, Jahrgang7, Jahrgang8
}
