package at.letto.math.einheiten;

/** A unit operand given directly by an Einheit. */
public class RechenEinheitNumeric extends RechenEinheit {
    private final Einheit einheit;

    public RechenEinheitNumeric(Einheit einheit) { this.einheit = einheit == null ? Einheit.EINS : einheit; }

    @Override
    public Einheit getEinheit() { return einheit; }
}
