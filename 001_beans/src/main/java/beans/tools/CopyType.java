/*
 * Kinds of objects a CopyObject can carry as its content.
 */
package beans.tools;

public enum CopyType {
    QuestionList, TestQuestionList, Test, Aktivitaet, Category
}
