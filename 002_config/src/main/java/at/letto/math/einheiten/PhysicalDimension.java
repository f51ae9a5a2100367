/*
 * Each constant pairs a physical quantity with three strings: its formula letter, a German name
 * and its SI unit written as text. Callers read the letter and the name as they are.
 * getGrundEinheit turns the unit text into an Einheit through EinheitenParser.parseSIEinheit.
 * Several constants share a unit, such as Ω for R, X and Z.
 */
package at.letto.math.einheiten;

/** Physical quantities with their usual formula letter and their SI unit. */
public enum PhysicalDimension {
    SPANNUNG("U", "Spannung", "V"),
    STROM("I", "Stromstärke", "A"),
    WIDERSTAND("R", "Widerstand", "Ω"),
    REAKTANZ("X", "Blindwiderstand", "Ω"),
    IMPEDANZ("Z", "Impedanz", "Ω"),
    LEITWERT("G", "Leitwert", "S"),
    ADMITTANZ("Y", "Admittanz", "S"),
    LEISTUNG("P", "Leistung", "W"),
    ENERGIE("W", "Energie", "J"),
    /**
     * ENERGIE_E differs from ENERGIE only in its letter, so both "W" and "E" map to the same name
     * and to J.
     */
    ENERGIE_E("E", "Energie", "J"),
    LADUNG("Q", "Ladung", "C"),
    KAPAZITAET("C", "Kapazität", "F"),
    INDUKTIVITAET("L", "Induktivität", "H"),
    FLUSSDICHTE("B", "magnetische Flussdichte", "T"),
    MAGNETFLUSS("Phi", "magnetischer Fluss", "Wb"),
    FREQUENZ("f", "Frequenz", "Hz"),
    KREISFREQUENZ("omega", "Kreisfrequenz", "1/s"),
    ZEIT("t", "Zeit", "s"),
    /**
     * "T" is the letter of the period here, while FLUSSDICHTE uses "T" as its unit text, so
     * letters and unit texts must not be mixed up.
     */
    PERIODENDAUER("T", "Periodendauer", "s"),
    ZEITKONSTANTE("tau", "Zeitkonstante", "s"),
    WEG("s", "Weg", "m"),
    LAENGE("l", "Länge", "m"),
    HOEHE("h", "Höhe", "m"),
    DURCHMESSER("d", "Durchmesser", "m"),
    RADIUS("r", "Radius", "m"),
    FLAECHE("A", "Fläche", "m^2"),
    VOLUMEN("V", "Volumen", "m^3"),
    GESCHWINDIGKEIT("v", "Geschwindigkeit", "m/s"),
    BESCHLEUNIGUNG("a", "Beschleunigung", "m/s^2"),
    KRAFT("F", "Kraft", "N"),
    MASSE("m", "Masse", "kg"),
    DRUCK("p", "Druck", "Pa"),
    DICHTE("rho", "Dichte", "kg/m^3"),
    WINKEL("phi", "Winkel", "°"),
    /**
     * WINKEL_ALPHA repeats WINKEL with the letter "alpha", and both give degrees as the unit.
     */
    WINKEL_ALPHA("alpha", "Winkel", "°");

    private final String formelZeichen;
    private final String bezeichnung;
    /**
     * The unit is kept as text and is handed to EinheitenParser.parseSIEinheit on each call of
     * getGrundEinheit instead of being stored as an Einheit.
     */
    private final String einheit;

    PhysicalDimension(String formelZeichen, String bezeichnung, String einheit) {
        this.formelZeichen = formelZeichen;
        this.bezeichnung = bezeichnung;
        this.einheit = einheit;
    }

    public String getFormelZeichen() { return formelZeichen; }
    public String getBezeichnung() { return bezeichnung; }
    /** The SI unit of the quantity. */
    public Einheit getGrundEinheit() { return EinheitenParser.parseSIEinheit(einheit); }
}
