/*
 * Exercises the dataset features of question 101 in Elektrotechnik: adding datasets with ranges
 * and units, editing generated values in the dataset table, importing and cloning, category
 * defaults and target units. open() logs in, selects category 4 and shows question 101, so
 * DatasetBean, DatasetDialog and EinheitBean all work on that question. The add helper follows the
 * dialog order: the name first, so the category defaults are filled in, then the optional range
 * and unit, then the insert. rangeForms runs DatasetService alone, with no session, on every range
 * notation it reads. The store is reset after each test.
 */
package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.edit.restclient.EditStore;
import at.letto.question.dto.datasetResults.DatasetItem;
import at.letto.tools.EH_Erg;

import beans.dialoge.DatasetDialog;
import beans.tools.DatasetService;
import beans.tools.validierer.DatasetValidierer;
import beans.tools.validierer.EinheitValidierer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.faces.validator.ValidatorException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** Datasets, generated values, category defaults and target units of question 101 (Elektrotechnik). */
class DatasetTest {

    /**
     * Resets the store singleton so datasets added or imported here don't carry into the next
     * test.
     */
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    /**
     * Selecting category 4 before showing question 101 gives the beans the category whose defaults
     * and units the tests rely on.
     */
    static BeanSession open() throws Exception {
        BeanSession s = BeanSession.login("lehrer", "lehrer");
        s.bean(TreeBean.class).getRoot();
        s.bean(TreeBean.class).selectCategory(4);
        s.bean(EditQuestionBean.class).showQuestion(101);
        return s;
    }

    /**
     * Returns null when the insert was refused, since no definition with that name is then found.
     */
    static DatasetDefinitionDTO add(BeanSession s, String name, String range, String unit) throws Exception {
        DatasetBean d = s.bean(DatasetBean.class);
        d.setInsNewDS(name);
        d.insertDatasetChangeName();                                    // the category defaults
        if (range != null) d.setInsNewDsWert(range);
        if (unit != null) d.setInsNewDsEH(unit);
        d.insertDataset();
        return d.getQ().getDatasetDefinitions().stream().filter(x -> x.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Items are kept as one ';'-joined string; splitting gives one entry per generated value.
     */
    static List<String> items(DatasetDefinitionDTO ds) { return Arrays.asList(ds.getItems().split(";")); }

    @Test
    void datasetsWithRangesUnitsAndCategoryDefaults() throws Exception {
        try (BeanSession s = open()) {
            // The count stays 1, so the existing U was not added a second time.
            add(s, "U", "1-5", "V");                                    // U exists: refused, also with no dataset selected yet
            assertEquals(1, s.bean(DatasetBean.class).getQ().getDatasetDefinitions().stream().filter(x -> x.getName().equals("U")).count());
            // With no range or unit given, the category defaults for R are used.
            DatasetDefinitionDTO r3 = add(s, "R3", null, null);         // Elektrotechnik: R -> kOhm, 1-100
            assertEquals("1-100 kOhm", r3.getZahlenbereich() + " " + r3.getEinheit());
            // 1:0.5:10 kHz gives values stored in Hz, so each of the 40 values is a multiple of
            // 500 and at least 1000.
            DatasetDefinitionDTO f = add(s, "f", "1:0.5:10", "kHz");                // values stored in SI: 1000 ... 10000 Hz
            assertTrue(items(f).size() == 40 && items(f).stream().allMatch(v -> Double.parseDouble(v) % 500 == 0 && Double.parseDouble(v) >= 1000), f.getItems());
            assertNull(add(s, "1x", "1-10", ""));                       // a name with a leading digit is refused
            // The stored name is "v1", which is why the lookup below uses it.
            add(s, "v_{1}", "1-10", "");                                // stored without braces and underscores
            assertNotNull(new DatasetService().getDataset(s.bean(DatasetBean.class).getQ(), "v1"));
            assertThrows(ValidatorException.class, () -> new DatasetValidierer().validate(s.fc, null, "abc"));
            assertThrows(ValidatorException.class, () -> new EinheitValidierer().validate(s.fc, null, "Blub"));
            assertTrue(s.bean(EditQuestionBean.class).saveQuestion());
            // Three of the adds succeed (R3, f, v1) and U and 1x are refused; the saved question
            // holds 5 definitions in total.
            assertEquals(5, EditStore.get().question(101).orElseThrow().getDatasetDefinitions().size());
        }
    }

    @Test
    void fortyValuesAndOneEdited() throws Exception {
        try (BeanSession s = open()) {
            EditQuestionBean e = s.bean(EditQuestionBean.class);
            DatasetDialog d = s.bean(DatasetDialog.class);
            // Building the table from the question gives one row for each of the 40 generated
            // values.
            d.set(e.getQ());
            assertEquals(40, d.getData().size());
            List<String> cols = d.getColumns().stream().map(DatasetDialog.ColumnModel::getHeader).toList();
            // Columns are found by header so the test doesn't depend on the column order.
            int u = cols.indexOf("U"), p = cols.indexOf("P");
            DynamicColumn col = mock(DynamicColumn.class);
            when(col.getIndex()).thenReturn(u);
            CellEditEvent<?> ev = mock(CellEditEvent.class);
            when(ev.getColumn()).thenReturn(col);
            when(ev.getRowIndex()).thenReturn(0);
            when(ev.getSource()).thenReturn(mock(DataTable.class));
            d.getData().get(0).get(u).setWert("20");                     // the cell editor sets the value
            d.onCellEdit(ev);
            // P is computed from the new U: 20 V squared over 50 Ohm gives 8 W.
            assertEquals("8 W", d.getData().get(0).get(p).getWert());    // 20 V at 50 Ohm
            // The edit is written back to the first definition, so U's first stored item becomes
            // "20".
            assertEquals("20", e.getQ().getDatasetDefinitions().get(0).getItems().split(";")[0]);
            d.getData().get(0).get(u).setWert("abc");
            d.onCellEdit(ev);                                            // refused with a message, the stored value stays
            assertEquals("20 V", d.getData().get(0).get(u).getWert());
        }
    }

    @Test
    void importTwoAndCloneOne() throws Exception {
        try (BeanSession s = open()) {
            DatasetBean d = s.bean(DatasetBean.class);
            FileUploadEvent ev = mock(FileUploadEvent.class, RETURNS_DEEP_STUBS);
            // Each line has the form name:values:unit; the U line replaces U's values with 2 of
            // them.
            when(ev.getFile().getInputStream()).thenReturn(new ByteArrayInputStream("L:1,2.2,4.7:mH\nC1:10,22,47:uF\nU:1,2:V\n".getBytes(StandardCharsets.UTF_8)));
            DatasetService ds = new DatasetService();
            DatasetDefinitionDTO u = ds.getDataset(d.getQ(), "U");
            ds.getWert(u, 0);                                           // U's values read once before
            d.importDatasets(ev);
            // U's count comes from its imported values, not from the values read before the
            // import.
            assertEquals(2, ds.getNumber_of_items(u));                  // then its imported values count
            QuestionDTO q = d.getQ();
            // L follows the question's two definitions at index 2, with mH stored in H: 1, 2.2 and
            // 4.7 mH become 0.001, 0.0022 and 0.0047.
            assertEquals("0.001;0.0022;0.0047", q.getDatasetDefinitions().get(2).getItems());
            assertEquals("C1", q.getDatasetDefinitions().get(3).getName());
            d.setSelectedDataset(q.getDatasetDefinitions().get(2));
            s.bean(DatasetImport.class).setDsName("L2");
            // Cloning the selected L as L2 appends it at index 4 with the same items.
            s.bean(DatasetImport.class).cloneDataset();
            assertEquals(q.getDatasetDefinitions().get(2).getItems(), q.getDatasetDefinitions().get(4).getItems());
        }
    }

    @Test
    void categoryDefaultAndTargetUnit() throws Exception {
        try (BeanSession s = open()) {
            DatasetEinheitBean def = s.bean(DatasetEinheitBean.class);
            // The new entry starts with the name "Formelzeichen", which is how it is found below.
            def.add();
            EH_Erg neu = def.getVariable().getEhErgaenzung().values().stream().filter(x -> x.getBez().equals("Formelzeichen")).findFirst().orElseThrow();
            neu.setBez("P"); neu.setEinheit("mW"); neu.setDatasetInit("10-500"); neu.setReplace(true);
            def.save();
            // The category stores the entry as "P;mW;true;10-500": name, unit, flag and range.
            assertTrue(EditStore.get().kategorie(4).orElseThrow().getEinheitenKorrText().contains("P;mW;true;10-500"));
            DatasetBean d = s.bean(DatasetBean.class);
            d.setInsNewDS("P1");
            d.insertDatasetChangeName();
            // A new dataset name starting with P takes the stored default range and unit.
            assertEquals("10-500 mW", d.getInsNewDsWert() + " " + d.getInsNewDsEH());
            EinheitBean eh = s.bean(EinheitBean.class);
            AnswerDTO a = s.bean(EditQuestionBean.class).getQ().getSubQuestions().get(0).getAnswers().get(0);
            eh.setZielEinheitFromString(a);
            eh.getZielEinheit().setEinheitString("mW");
            eh.setPrecisionStellen(3);
            // With mW as the target unit, the answer's unit string starts with "mW".
            eh.onOK();
            assertTrue(a.getEinheit().startsWith("mW"), a.getEinheit());
            a.setEinheit("Blub");                                       // a unit that can't be read is cleared
            eh.setZielEinheitFromString(a);
            eh.onOK();
            assertEquals("", a.getEinheit());
            // The cleared flag is saved to the category, and the second session shows it again.
            def.setEh(false);
            def.save();
        }
        try (BeanSession s = open()) {                                  // the category's flag is shown again
            assertFalse(s.bean(DatasetEinheitBean.class).isEh());
        }
    }

    /** every range form DatasetService reads gives 40 values of its kind; sorted forms keep their order */
    @Test
    void rangeForms() {
        // Matches an unsigned decimal number, for the forms whose values are not listed exactly.
        String n = "[\\d.]+";
        // Entries come in pairs: a range notation followed by a regex that every generated item
        // must match.
        String[] f = {"2,5,7", "[257]", "1:0.5:3", "(1|1\\.5|2|2\\.5|3)", "1*2:64", "(1|2|4|8|16|32|64)", "E6:1-10", "(1|1\\.5|2\\.2|3\\.3|4\\.7|6\\.8|10)",
                "D10:1-10", n, "I:1-10", "([1-9]|10)", "F3:1-2", "[12](\\.\\d{1,3})?", "C:1-5j1-5", n + "\\+" + n + "j",
                "V2:1-10", "\\[" + n + "," + n + "\\]", "M1x2:1-5", "matrix\\(\\[" + n + "," + n + "\\]\\)", "S:rot,grün", "(rot|grün)",
                "R:[A-Z]{2}[0-9]", "[A-Z]{2}[0-9]"};
        for (int i = 0; i < f.length; i += 2) {
            List<String> v = items(new DatasetService().newDatasetDefinitionDTO(null, "x", f[i], ""));
            String item = f[i + 1];
            assertTrue(v.size() == 40 && v.stream().allMatch(x -> x.matches(item)), f[i] + ": " + v);
        }
        DatasetService ds = new DatasetService();
        // The sI form keeps the given order 3;1;2 instead of drawing values.
        assertEquals("3;1;2", ds.newDatasetDefinitionDTO(null, "x", "sI:3,1,2", "").getItems());
        DatasetDefinitionDTO x = ds.newDatasetDefinitionDTO(null, "x", "I:1-10", "V");
        ds.getWert(x, 0);                                               // the values read once, then generated anew
        // After the values were read once, generating again must still give 40 values in the
        // range.
        ds.generateDataset(x, 40);
        assertTrue(items(x).size() == 40 && items(x).stream().allMatch(v -> v.matches("([1-9]|10)")), x.getItems());
        // changeDataset returns false for a range that can't be generated, and the old range and
        // unit stay.
        assertFalse(ds.changeDataset(x, "I:1-", "mA", true));          // a range that can't be generated: range and unit stay
        assertEquals("I:1-10 V", x.getZahlenbereich() + " " + x.getEinheit());
    }
}
