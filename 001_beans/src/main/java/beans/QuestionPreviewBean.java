/*
 * Backs a view-scoped preview of one question. It loads the question through the edit service and
 * the results of one dataset through the question service, both with the login token. The dataset
 * index dsNr is shared by every load, so results follow whichever dataset was last chosen. init
 * must run first to obtain the question service, and a question must be loaded before
 * changeDataset, which reads its id.
 */
package beans;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.edit.restclient.FremdEditService;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;
import at.letto.tools.Cmd;

import conf.MicroServiceConfiguration;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import lombok.Data;

@Data
@Named("qprev")
@ViewScoped
public class QuestionPreviewBean extends EditBase implements Serializable {
    @Serial
    private static final long serialVersionUID = -1L;

    private QuestionRestService questionService;

    private QuestionDTO q;


    private int dsNr = 0;

    private Map<String, DatasetItem> previewResults;

    @Override
    @PostConstruct
    public void init() {
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        questionService = mc.getQuestionService();
    }

    /**
     * Steps the dataset index by d, then reloads results for the question already in q; e.g. dsNr
     * 38 with d = 5 gives 43, which is clamped to 39.
     */
    public void changeDataset(int d) {
        dsNr += d;
        // keep the dataset index within 0..39
        if (dsNr > 39) dsNr = 39;
        if (dsNr < 0) dsNr = 0;
        previewResults = DTO.get(questionService.loadResult(q.getId(), dsNr, login.getLoginToken()));
    }

    public void loadQuestion(int id) {
        q = DTO.get(getEditService().question.loadQuestion(id, login.getLoginToken()));
        previewResults = DTO.get(questionService.loadResult(q.getId(), dsNr, login.getLoginToken()));
    }

    /**
     * A question of another server (e.g. the exchange server) is loaded there with that server's
     * token; this server's question service does not know it, so it has no results here.
     */
    public void loadQuestion(int id, String fremdServer, String fremdSchule) {
        // An empty server name means a local question, handled by the one-argument overload.
        if (Cmd.isEmpty(fremdServer)) { loadQuestion(id); return; }
        FremdEditService fr = config.getMicroServiceConfiguration().getFremdEditService(fremdServer, fremdSchule, login.loadUserSession());
        q = DTO.get(fr.getEditService().question.loadQuestion(id, fr.getToken()));
        previewResults = null;
    }

    public void loadQuestion(QuestionDTO q) {
        this.q = q;
        previewResults = DTO.get(getQuestionService().loadResult(q.getId(), dsNr, login.getLoginToken()));
    }

}
