package at.letto.data.dto.enums;

/** Was nach dem Speichern einer Frage passiert, die in einem schon bearbeiteten Test verwendet wird */
public enum SAVEMODE {
    ASK, OVERWRITE, SPLIT
}
