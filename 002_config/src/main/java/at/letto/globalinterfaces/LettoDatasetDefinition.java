package at.letto.globalinterfaces;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

/**
 * A dataset of a question as the unit and formula code sees it.
 */
public interface LettoDatasetDefinition {

    String getName();

    /** number of generated values */
    int getNumber_of_items();

    /** value number nr with its unit */
    CalcErgebnis getWert(int nr);

    /** sets range and unit and generates the values again; false if that fails */
    boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH);

    ZielEinheit.COMPLEXMODE getComplexMode();
}
