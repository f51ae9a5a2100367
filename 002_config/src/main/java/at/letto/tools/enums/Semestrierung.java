package at.letto.tools.enums;

/** Part of a school year a class or grade covers */
public enum Semestrierung {
    GanzesJahr, Wintersemester, Sommersemester
}
