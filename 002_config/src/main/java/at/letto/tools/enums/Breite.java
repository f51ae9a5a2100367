package at.letto.tools.enums;

/** Unit of the width of an image in a question text */
public enum Breite {
    Prozent, Pixel
}
