package at.letto.math.enums;

/** Syntax of a formula: the own syntax (i, j imaginary, units after numbers) or Maxima (%i, %pi, no units). */
public enum CALCMODE {
    STANDARD,
    MAXIMA
}
