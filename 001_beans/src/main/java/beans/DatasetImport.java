/*
 * Clones the definition selected in the session's `DatasetBean` under the name entered in
 * `dsName`, in a request-scoped bean. The copy is appended to the same question the original
 * belongs to.
 */
package beans;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;

import beans.tools.DatasetService;

import components.Msg;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

/**
 * Klasse zum Klonen von Datensätzen
 */
@Named("dsImport")
@RequestScoped
public class DatasetImport {

    @Inject
    private DatasetBean datasetBean;

    @Getter @Setter
    String dsName;

    private static DatasetService dsService = new DatasetService();

    public void cloneDataset() {
        // An empty name is rejected before any copy is made.
        if (dsName == null || dsName.isEmpty()) {
            Msg.err("Datensatz-Name darf nicht leer sein!", "");
            return;
        }
        DatasetDefinitionDTO ds = datasetBean.getSelectedDataset();
        QuestionDTO q = ds.getParent();
        DatasetDefinitionDTO newDs = dsService.clone(ds, q, false);
        // The new name is not run through the character or duplicate checks that `DatasetBean`
        // applies.
        newDs.setName(dsName);
        q.getDatasetDefinitions().add(newDs);
    }
}
