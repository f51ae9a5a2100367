package at.letto.tools;

import at.letto.data.dto.question.list.QuestionListDTO;

import java.util.List;

/**
 * Helpers for lists.
 */
public class Listen {

    /** Position of the first question with that id, -1 if there is none */
    public static int indexOf(List<? extends QuestionListDTO> list, int id) {
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && list.get(i).getId() == id) return i;
        }
        return -1;
    }
}
