/*
 * Backs an editable table of dataset values for one question. set fetches every result from the
 * question service, builds one column per dataset name and a grid of 40 rows, and marks a column
 * editable only when the question defines a dataset of that name. onCellEdit sends the edited
 * value back to the service and copies the returned tex and wert into every cell of that row. It
 * also records which row cell to refresh, and updateSelectedRow later refreshes it. set must run
 * before any cell edit, because onCellEdit reads q, columns and data.
 */
package beans.dialoge;

import at.letto.data.dto.question.QuestionDTO;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.question.restclient.QuestionRestService;

import beans.DTO;
import beans.EditQuestionBean;
import beans.login.LoginEdit;

import conf.Config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.primefaces.PrimeFaces;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.SelectEvent;

@Data
@Named("datasets")
@ViewScoped
public class DatasetDialog implements Serializable {

    private static final long serialVersionUID = -1L;

    private QuestionDTO q;

    @Inject
    private LoginEdit login;

    @Inject
    private Config config;

    @Inject
    private EditQuestionBean edit;

    /**
     * Rows of the table: each inner list holds one item per column, in the order of the column
     * models, so the position in a row equals ColumnModel.index.
     */
    private List<List<DatasetItem>> data = new Vector<>();

    private List<String> header = new Vector<>();

    private List<ColumnModel> columns;

    private List<DatasetItem> selectedLine;

    private QuestionRestService questionService;

    /**
     * Client id of the cell to refresh after an edit; it stays empty until onCellEdit sets it and
     * is emptied again by updateSelectedRow.
     */
    private String upd = "";

    @PostConstruct
    public void init() {
        questionService = config.getMicroServiceConfiguration().getQuestionService();
    }

    public void set(QuestionDTO q) {
        // res maps each dataset name to a map from row index to the item in that row.
        Map<String, Map<Integer, DatasetItem>> res = DTO.get(questionService.loadAllResults(q.getId(), login.getLoginToken()));
        this.q = q;
        data = new Vector<>();
        header = new Vector<>();
        // All state is reset before the empty check, so an empty result leaves an empty table
        // instead of the previous question's data.
        columns = new Vector<>();

        int i = 0;
        if (res.size() == 0) return;
        // a column is editable only if it belongs to a dataset definition of the question
        for (String s: res.keySet()) {
            // The index given here matches the cell position in each row, because the row loop
            // below walks the same keySet of the same unchanged map in the same order.
            columns.add(new ColumnModel(s, i++, q.getDatasetDefinitions().stream().anyMatch(ds-> ds.getName().equals(s))));
        }
        // One row per dataset (40); a row index missing from a column's map leaves a null entry in that cell.
        for (i = 0; i < 40; i++) {
            List<DatasetItem> line = new Vector<>();
            for (String s: res.keySet()) {
                line.add(res.get(s).get(i));
            }
            data.add(line);
        }
    }

    public void onCellEdit(CellEditEvent event) {
        for (ColumnModel col : columns) {
            int i = event.getRowIndex();
            // a p:columns column knows its index; its header is evaluated here without the column var
            if (event.getColumn() instanceof DynamicColumn dc ? dc.getIndex() == col.index : col.header.equals(event.getColumn().getHeaderText())) {
                // The edited item is looked up by row index and the index of the edited column.
                DatasetItem editedItem = data.get(i).get(col.index);
                Map<String, DatasetItem> ret = DTO.get(questionService.changeOneValue(q.getId(), editedItem.getI(), editedItem.getName(), editedItem.getWert(), login.getLoginToken()));
                if (ret == null) { set(q); return; }   // DTO.get showed the error; the table shows the stored values again
                // When present, this entry's name carries the new items of the edited dataset
                // definition, and the reply holds one item per column header.
                DatasetItem itemsVal = ret.get("ds_item_values_changed");
                if (itemsVal != null) {
                    q.getDatasetDefinitions().stream().filter(ds -> ds.getName().equals(editedItem.getName())).findFirst().ifPresent(d -> d.setItems(itemsVal.getName()));
                    int j = 0;
                    // j follows the column order, so j is the cell position in row i; every cell
                    // of the edited row takes tex and wert from the reply entry named by its
                    // header.
                    for (ColumnModel c : columns) {
                        DatasetItem item = ret.get(c.getHeader());
                        DatasetItem dsTable = data.get(i).get(j);
                        dsTable.setTex(item.getTex());
                        dsTable.setWert(item.getWert());
                        j++;
                    }
                }
            }
        }
        DataTable s = (DataTable)event.getSource();
        // The id of the row's isAutomatic cell is built from the table id and the row index; for a
        // table id "f:t" and row 3 it becomes "f:t:3:isAutomatic".
        upd = s.getClientId(FacesContext.getCurrentInstance())+":"+event.getRowIndex()+":isAutomatic";
    }

    public void onRowSelect(SelectEvent event) {
        try {
            selectedLine.get(0).getI();
        } catch (Exception ignored) {}
    }

    public void updateSelectedRow() {
        PrimeFaces.current().ajax().update(upd);
        upd ="";
    }

    @Data
    public static class ColumnModel implements Serializable {
        private static final long serialVersionUID = 1L;

        private String header;
        private int index;
        private boolean editable;

        public ColumnModel(String header, int index, boolean editable) {
            this.header = header;
            this.index = index;
            // The editable flag goes through its setter, which Lombok's @Data generates.
            setEditable(editable);
        }
    }

}
