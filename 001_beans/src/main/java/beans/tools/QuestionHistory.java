/*
 * Pairs a question list with a category tree as one history entry. equals and hashCode are written
 * out over both fields, null-tolerant through Objects, and Lombok leaves them as they are.
 */
package beans.tools;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.list.QuestionListDTO;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Objects;

@Data
@AllArgsConstructor
public class QuestionHistory {
    private QuestionListDTO q;
    private CategoryTreeDto cat;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuestionHistory that = (QuestionHistory) o;
        return Objects.equals(q, that.q) && Objects.equals(cat, that.cat);
    }

    @Override
    public int hashCode() {
        return Objects.hash(q, cat);
    }
}
