package at.letto.data.dto.enums;

/** Anzeigemodus des Frageneditors */
public enum SHOWMODE {
    EDIT, KOMPETENZEN, RESULT, BEISPIELSAMMLUNG
}
