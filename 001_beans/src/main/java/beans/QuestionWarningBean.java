/*
 * Edits the warning comment, a message plus an icon, attached to a question row of the question
 * list. loadMsg copies the row's comment into the bean, and it must run before saveMsg or delMsg
 * because both read the stored row. Those two methods reload the full question through the edit
 * service, change or clear its comment, save it, update the row in place and ask PrimeFaces to
 * re-render the list table.
 */
package beans;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.tools.enums.IconType;

import java.io.Serial;
import java.io.Serializable;

import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;

@Data
@Named("warning")
@ViewScoped
public class QuestionWarningBean extends EditBase implements Serializable {
    @Serial
    private static final long serialVersionUID = -1L;

    @Inject
    private QuestionListBean questionListBean;
    private String message = "";
    private QuestionListDTO qu;
    private IconType icon;

    /**
     * The fields are reset first, so a row without a comment opens an empty form instead of the
     * previous row's text and icon.
     */
    public void loadMsg(QuestionListDTO qu) {
        message="";
        icon = null;
        this.qu = qu;
        if (qu != null && qu.getQuestionComment()!=null) {
            message = qu.getQuestionComment().getMessage();
            icon = qu.getQuestionComment().getIcon();
        }
    }

    /**
     * The icon argument, not the icon field, is written to the comment; the message comes from the
     * field. If the question cannot be loaded, nothing is saved and the table is not refreshed.
     */
    public void saveMsg(IconType icon) {
        QuestionCommentDTO c = null;
        QuestionDTO q = DTO.get(editService.question.loadQuestion(qu.getId(),login.getLoginToken()));
        if (q!=null) {
            if (q.getQuestionComment()!=null) {
                c = q.getQuestionComment();
            } else {
                c = new QuestionCommentDTO();
                c.setIdQuestion(q.getId());
                q.setQuestionComment(c);
            }
            c.setMessage(message);
            c.setIcon(icon);
        } else return;
        SaveQuestionDto save = new SaveQuestionDto(q,0,0);
        q = DTO.get(editService.question.saveQuestion(save, login.getLoginToken()));
        // After a successful save the list row is updated locally so the table shows the comment
        // without reloading the list.
        if (q!=null) qu.setQuestionComment(c);
        PrimeFaces.current().ajax().update("questionListForm:questionList");
    }

    public void delMsg() {
        QuestionDTO q = DTO.get(editService.question.loadQuestion(qu.getId(),login.getLoginToken()));
        if (q==null) return;
        q.setQuestionComment(null);
        SaveQuestionDto save = new SaveQuestionDto(q,0,0);
        q = DTO.get(editService.question.saveQuestion(save, login.getLoginToken()));
        if (q!=null) {
            // The saved question is also passed to editQuestion, which saveMsg does not do.
            editQuestion.setQ(q);
            qu.setQuestionComment(null);
        }
        PrimeFaces.current().ajax().update("questionListForm:questionList");

    }

    /**
     * The chosen icon's button is shown filled and every other button outlined; with no icon
     * chosen, all buttons are outlined.
     */
    public String buttonClass(IconType type) {
        if (icon == null || !icon.equals(type)) {
            return "ui-button-outlined";
        } else {
            return "";
        }
    }

}
