/*
 * Loads the intermediate results of one question and data set from the question service with the
 * login token and keeps them in zwischenErgebnisse for the view. init resolves both service
 * clients from the configuration before any load.
 */
package beans.dialoge;

import at.letto.edit.restclient.EditService;
import at.letto.question.dto.ZwischenErgebnisDto;
import at.letto.question.restclient.QuestionRestService;

import beans.DTO;
import beans.login.LoginEdit;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

@Data
@Named("varhash")
@ViewScoped
public class VarHashDialog implements Serializable {
    @Inject
    protected Config config;

    @Inject
    LoginEdit login;

    private int idQuestion;
    private int dsNr;
    private List<ZwischenErgebnisDto> zwischenErgebnisse;

    protected EditService editService;
    protected QuestionRestService questionService;

    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        editService = mc.getLettoEditService();
        questionService = mc.getQuestionService();
    }

    /**
     * Stores the question and data-set number so that loadVarhash can later repeat the same
     * request.
     */
    public void loadVarhashForQuestion(int idQuestion,int dsNr) {
        this.idQuestion=idQuestion;
        this.dsNr=dsNr;
        zwischenErgebnisse=DTO.get(questionService.loadVarhash(idQuestion,dsNr,login.getLoginToken()));
    }

    /**
     * Reloads with the stored ids, so it assumes loadVarhashForQuestion set them; otherwise both
     * are still 0.
     */
    public void loadVarhash() {
        zwischenErgebnisse=DTO.get(questionService.loadVarhash(idQuestion,dsNr,login.getLoginToken()));
    }

}
