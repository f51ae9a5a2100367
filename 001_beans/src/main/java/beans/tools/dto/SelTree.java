package beans.tools.dto;

/** Enum zur Unterscheidung der TreeSelections. Wird benötigt, damit der String-Wert
 * der Selection in der Folge per ENUM ausgewertet werden kann. */
public enum SelTree {Kategorie, Test, Question, SubQuestion, TestQuestion};
