package at.letto.data.dto.enums;

/** Zeichensatz einer Importdatei */
public enum Encoding {
    ISO, UTF16, UTF8, nicht_gesetzt
}
