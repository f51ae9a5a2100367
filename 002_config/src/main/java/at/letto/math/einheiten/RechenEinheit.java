package at.letto.math.einheiten;

/** A unit as an operand of a unit calculation (e.g. the units a plugin combines). */
public abstract class RechenEinheit {
    /** the unit this operand stands for */
    public abstract Einheit getEinheit();

    @Override
    public String toString() { return getEinheit().toString(); }
}
