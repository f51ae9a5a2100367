package at.letto.globalinterfaces;

import at.letto.math.VarHash;

/**
 * Holder of the variables of a question.
 */
public interface LettoVarHash {
    VarHash getVars();
}
