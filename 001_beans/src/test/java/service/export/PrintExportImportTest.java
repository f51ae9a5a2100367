/*
 * Tests printing, export and import through the beans in the order the dialogs call them, on a
 * store reset before and after each test so ids and counts start the same. Exports finish
 * asynchronously: document() polls ImportExportBean's export map until an entry for the wanted
 * name has a result under "/export/", then maps it to a file in the configured pathExport
 * directory. lehrer() logs in as teacher and builds the category tree, and names() reads a
 * category's question names straight from the edit service to compare categories.
 */
package service.export;

import at.letto.data.dto.question.list.QuestionListDTO;

import beans.BeanSession;
import beans.CategoryTreeNode;
import beans.PDFBean;
import beans.QuestionListBean;
import beans.TreeBean;

import conf.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.event.FileUploadEvent;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/** Print, export and import through the export stand-in, as the dialogs call the beans. */
class PrintExportImportTest {

    /**
     * Resetting on both sides keeps counts such as the 6 questions of category 4 and the children
     * of category 5 independent of other tests.
     */
    @BeforeEach
    @AfterEach
    void reset() throws Exception { BeanSession.resetStore(); }

    /** waits for the asynchronous export of this name and gives its document */
    static File document(BeanSession s, String name) throws Exception {
        ImportExportBean export = s.bean(ImportExportBean.class);
        // At most 100 passes with 50 ms sleep after each, so about 5 seconds before giving up.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (var e : export.getExports().entrySet())
                if (e.getKey().contains("-" + name + "-") && e.getValue().getResult().startsWith("/export/")) {
                    String path = s.bean(Config.class).getMicroServiceConfiguration().getLeTToProperties().propertyString("pathExport");
                    // The result minus its "/export/" prefix is the file's path relative to the
                    // export directory.
                    return new File(path, e.getValue().getResult().substring("/export/".length()));
                }
        throw new AssertionError("no document " + name);
    }

    static BeanSession lehrer() throws Exception {
        BeanSession s = BeanSession.login("lehrer", "lehrer");
        // The mocked context path would otherwise be Mockito's default null.
        when(s.ec.getApplicationContextPath()).thenReturn("");
        s.bean(TreeBean.class).getRoot();
        return s;
    }

    static List<String> names(TreeBean tree, int idCat) {
        // anz -1 asks for all questions of the category, in their stored order.
        return tree.getEditService().question.loadQuestionsInCategory(idCat, -1, tree.getLogin().getLoginToken()).getData()
                .stream().map(QuestionListDTO::getName).collect(Collectors.toList());
    }

    @Test
    void printsACategoryAndAQuestion() throws Exception {
        try (BeanSession s = lehrer()) {
            TreeBean tree = s.bean(TreeBean.class);
            PDFBean pdf = s.bean(PDFBean.class);
            tree.selectCategory(4);
            pdf.setPrintObject(tree.getSelNode().get());
            pdf.print();
            String cat = Files.readString(document(s, "Druck_Elektrotechnik").toPath());
            // In a fresh store category 4 holds 6 questions.
            assertTrue(cat.startsWith("Kategorie Elektrotechnik: 6 Fragen"), cat);
            QuestionListBean qList = s.bean(QuestionListBean.class);
            pdf.setPrintObject(qList.getQuestionsInCategory().get(0));
            pdf.setDatasets("5-");                                      // a range without its end: a message, the print goes on
            pdf.print();
            // The message is added with a null client id, that is, as a global message.
            verify(s.fc).addMessage(isNull(), argThat((FacesMessage m) -> m.getSummary().startsWith("Fehler bei der Eigabe der Seitenzahlen!")));
            String q = Files.readString(document(s, "Druck_Leistung_am_Widerstand").toPath());
            assertTrue(q.contains("An einem Widerstand R = 50 Ohm"), q);
            tree.setCategName("U<5V & I>2A");
            tree.insertCategory();
            pdf.setPrintObject(tree.getSelNode().get());
            // The name escapes HTML: "<" becomes "&lt;", "&" becomes "&amp;" and ">" becomes
            // "&gt;", placed after the closing italic tag.
            assertTrue(pdf.getName().endsWith("</i> U&lt;5V &amp; I&gt;2A"), pdf.getName());
        }
    }

    @Test
    void printWithNothingSelectedSaysSo() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            s.bean(PDFBean.class).print();
            verify(s.fc).addMessage(isNull(), argThat((FacesMessage m) -> m.getSummary().equals("Nichts ausgewählt!")));
            // With nothing selected no export is started.
            assertTrue(s.bean(ImportExportBean.class).getExports().isEmpty());
        }
    }

    @Test
    void exportedCategoryAndQuestionAreImportedUnderAnotherCategory() throws Exception {
        try (BeanSession s = lehrer()) {
            TreeBean tree = s.bean(TreeBean.class);
            ImportExportBean export = s.bean(ImportExportBean.class);
            tree.selectCategory(4);
            tree.exportCategoryJson();
            // The question at index 3 of category 4 is selected, whose export is named Halbleiter
            // below.
            s.bean(QuestionListBean.class).setSelectedQuestions(List.of(s.bean(QuestionListBean.class).getQuestionsInCategory().get(3)));
            tree.exportQuestion();
            for (String name : List.of("Kategorie_Elektrotechnik", "Frage_Halbleiter")) {
                File f = document(s, name);
                // Deep stubs let the chain upload.getFile().getInputStream() be stubbed in one
                // call.
                FileUploadEvent upload = mock(FileUploadEvent.class, RETURNS_DEEP_STUBS);
                when(upload.getFile().getInputStream()).thenReturn(new FileInputStream(f));
                export.setImportName(name);
                export.sendImportData(upload);
            }
            // Both uploads are only queued; nothing is imported until importData.
            assertEquals(2, export.getImports().size());
            // The selected category is the import target.
            tree.selectCategory(5);
            for (var imp : export.getImports().values()) export.importData(imp);
            assertEquals(5, tree.getSelNode().get().getId());
            // The imported category becomes the first child of category 5.
            CategoryTreeNode copy = (CategoryTreeNode) tree.getSelNode().getChildren().get(0);
            assertEquals("Elektrotechnik", copy.get().getName());
            // The copy holds questions with the same names, in the same order, as the exported
            // category.
            assertEquals(names(tree, 4), names(tree, copy.get().getId()));
            assertEquals(List.of("Halbleiter"), names(tree, 5));
            for (var imp : export.getImports().values()) export.importData(imp);   // the category is refused: Leer holds that name
            // The second round adds no second category under 5.
            assertEquals(1, tree.getSelNode().getChildCount());
        }
    }
}
