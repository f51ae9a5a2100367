/*
 * Session-scoped JSF bean behind the teacher's test tree. It loads school years, classes,
 * teacher-class folders and activities from the edit service into a TestTreeNode tree and indexes
 * activity and teacher-class nodes by id. It reacts to selection, context-menu, reorder,
 * drag-and-drop and clipboard events. Selecting a node fills either the middle folder list or, for
 * tests, groups and sections, the right-hand test question list backed by selTest, selBereich,
 * testfragen, selectedFragen and sumPoints. Many edit actions first call saveQuestion and stop
 * when it returns false, then call the server with the login token and either patch the local tree
 * or reload the test content.
 */
package beans;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.activity.InsertHtmlActivities;
import at.letto.data.dto.fragengruppe.FragengruppeBaseDto;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.klasse.KlasseDto;
import at.letto.data.dto.lehrerKlasse.LehrerKlasseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.dto.schuljahr.SchuljahrBaseDto;
import at.letto.data.dto.schuljahr.SchuljahrDto;
import at.letto.data.dto.testFrage.InsertTestFrageDto;
import at.letto.data.dto.tests.FragenGruppierung;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.TestsBaseDto;
import at.letto.edit.dto.conf.AbosDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.restclient.ExportService;
import at.letto.frontend_client.rest.RestFrontendService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;

import beans.listable.ActivityListable;
import beans.listable.KlasseListable;
import beans.listable.LehrerKlasseListable;
import beans.listable.Listable;
import beans.login.SessionManagement;
import beans.tools.CopyObject;
import beans.tools.CopyType;
import beans.tools.dto.SelTree;
import beans.tree.TestTreeNode;
import beans.websocket.WebsocketBean;

import components.Msg;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.component.tree.TreeDragDropInfo;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.ReorderEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TreeDragDropEvent;
import org.primefaces.model.TreeNode;

import service.export.ExportMapService;

@Named("testtree")
@SessionScoped

@Data
@EqualsAndHashCode(callSuper = false)
public class TestTreeBean extends EditBase implements Serializable {

    /**
     * Shows a question in the main panel and supplies the questions selected in the question
     * collection when pasting or inserting.
     */
    @Inject
    private QuestionListBean questionList;

    /**
     * Toolbar bean holding the current selection kind, the selected node and the clipboard
     * CopyObject that copy and paste go through.
     */
    @Inject
    private ToolbarBean tb;

    /**
     * Category tree bean: setSelTree marks the test tree as active, isCat decides where
     * insHtmlQuestion takes its question ids from, and selectCategory jumps to a question's
     * category.
     */
    @Inject
    private TreeBean tree;

    /**
     * Receives the path of each selected test node so it is kept per session id.
     */
    @Inject
    SessionManagement sessionManagement;

    @Inject
    WebsocketBean websocketBean;

    /**
     * Root built by loadTestTree; selectLastSelectedNode walks down from it, and showBereich
     * expands ancestors up to it.
     */
    private TestTreeNode onlineTests; //Tree Node mit der Aufbereitung der Online-Tests (noch ohne den Einsendungen)

    private TestTreeNode selectedTestNode; // der aktuell selektierter Testnode (Testtab)

    /**
     * The is* predicates and deleteActivity read this node; setSelectedTestNode keeps it equal to
     * selectedTestNode, while onTestFolderSelect and defineSelNode set it from selFolder.
     */
    private TestTreeNode menuTestNode; // der Node über dem das Kontextmenu ausgeführt wird

    /**
     * Filled by workWithTest and reloaded by showBereich; workWithTest, workWithFolder and
     * stopTestbearbeitung clear it. showBereich and insTestQuestionFromToolbar need it to be
     * non-null.
     */
    private TestInhaltDto insertIntoTest;   // enthält das Testobjekt innerhalb eines Folders, welcher bearbeitet wird
    private TestTreeNode insertIntoFolder;  // enthält den Folder innerhalb, wo die HTML-Antworten eingefügt werden sollen

    /**
     * Questions of selBereich flattened and sorted by loadTestfragen; delete, grouping and points
     * edits change the same objects in place.
     */
    @Setter
    private List<TestFrageDto> testfragen;
    /**
     * Rows selected in the test question list, reset to an empty Vector on every node or section
     * selection; copy, delete, group, isolate and insert all work on it.
     */
    @Setter
    private List<TestFrageDto> selectedFragen;

    private List<Listable> folders; // aktuelle Liste an den zu sehenden Folder plus Activities
    private Listable selFolder; // selektierter Folder

    /**
     * After every reload of selTest, selBereich is looked up again by id so that both point into
     * the same freshly loaded object.
     */
    private TestInhaltDto selTest; // anzuzeigender Test bzw das darin enthaltene Testobjekt
    private TestBereichDto selBereich; // selektierte Testbereich

    /**
     * Total points of selBereich as computed by calcTestSum; recomputed after each delete, points
     * or grouping change.
     */
    private double sumPoints;

    private LettoConfigDto confQuestionLoad;
    private Date datum = new Date();

    /**
     * startChangeName stores the node's own DTO object here; changeName only sends the name when
     * the selected node still holds an activity with the same id.
     */
    private ActivityDto activity; // Letto Activity, deren Name geändert wird

    /**
     * Static, so every session's init writes this one field shared by all instances of the bean.
     */
    private static RestFrontendService restFrontendService;
    /**
     * Used by the background thread started in prepareTest to submit the export job.
     */
    private ExportService exportService;

    /**
     * Address of the last selected internet link, with a scheme prefixed when missing; the page
     * reads it after the redir:redirectButt update.
     */
    @Getter
    private String redirectToLink = "";
    /** set during onTestContextMenu: a link is selected, but not opened */
    private boolean rightClick = false;

    /**
     * Both maps are filled by iterateNode and used by addActivity to find a new activity's parent
     * node. reloadTree does not clear them; entries are overwritten by nodes with the same id.
     */
    private HashMap<Integer, TestTreeNode> lkMap = new HashMap<>();   // [IDLK, zugehöriger Node im Baum]
    private HashMap<Integer, TestTreeNode> actMap = new HashMap<>();  // [IDACT, zugehöriger Node im Baum]

    /**
     * Model of the grouping dialog: a positive id means changing the draw count of an existing
     * grouping, otherwise groupTestQuestion creates a new grouping; validation errors in
     * groupTestQuestion set it back to null.
     */
    private FragengruppeBaseDto fragenGruppe;


    /**
     * Written out instead of the Lombok setter so that the context-menu target follows the
     * selection and the is* predicates describe the selected node.
     */
    public void setSelectedTestNode(TestTreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
        // menuTestNode wird immer mit dem selektierten Node gleichgesetzt
        menuTestNode = selectedTestNode;
    }

    @Override
    @PostConstruct
    public void init() {
        // super.init runs first, then reloadTree loads the tree and reselects the last node; only
        // after that are the two service clients read from the configuration.
        super.init();
        reloadTree();
        restFrontendService = config.getMicroServiceConfiguration().getRestFrontendService();
        exportService = config.getMicroServiceConfiguration().getExportService();
    }

    /**
     * Den Test-Tree neu laden
     */

    public void reloadTree() {
        // A refused save leaves the old tree in place.
        if ( ! saveQuestion("reloadTree")) return;
        AbosDto abo = null;
        // The user's "abos" setting is read as JSON; any failure is swallowed and leaves abo null,
        // and then all school years are shown.
        try {
            String aboUser = DTO.get(getEditService().conf.loadConf("abos", String.class,login.getLoginToken()));
            abo = JSON.jsonToObj(aboUser, AbosDto.class);
        } catch (Exception e) {}
        // useCurrentYear true turns into showSchuljahre false, which restricts the tree to school
        // years that are still running.
        onlineTests = loadTestTree(abo != null ? !abo.isUseCurrentYear() : true);
        selectLastSelectedNode();
    }

    public TestTreeNode loadTestTree(boolean showSchuljahre) {
        List<SchuljahrDto> data = DTO.get(editService.lehrerKlasse.loadLehrerSchuljahre(login.getLoginToken()));
        // With the filter on, only years whose end date lies after now, or which are flagged
        // always valid, stay, sorted by name; a year that ended yesterday is dropped unless
        // immerGueltig is TRUE. Null entries are removed first.
        if (!showSchuljahre && data != null) {
            Date d = new Date();
            data = data.stream().filter(sj -> sj != null)
                    .filter(sj -> (sj.getBis() != null && sj.getBis().after(d)) || Boolean.TRUE.equals(sj.getImmerGueltig()))
                    .sorted(Comparator.comparing( SchuljahrBaseDto::getName))
                    .collect(Collectors.toList());
        }
        // A null server answer becomes an empty list so that a root node is still built and the
        // page has a tree to render.
        if(data==null) data=new Vector<>();
        TestTreeNode onlineTests = new TestTreeNode(data);
        iterateNode(onlineTests);
        return onlineTests;
    }

    /**
     * Depth-first walk over the whole subtree that puts every ActivityDto node into actMap and
     * every LehrerKlasseDto node into lkMap under its id; a later node with the same id replaces
     * the earlier entry.
     */
    private void iterateNode (TestTreeNode node) {
        if (node.get() instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) node.get();
            actMap.put(a.getId(), node);
        }
        if (node.get() instanceof LehrerKlasseDto) {
            LehrerKlasseDto lk = (LehrerKlasseDto) node.get();
            lkMap.put(lk.getId(), node);
        }
        node.getChildren().forEach(n -> iterateNode((TestTreeNode) n));
    }

    /**
     * Wraps the node in the Listable type that matches its data and appends it to folders; null
     * nodes and other data types are ignored.
     */
    private void addFolder(TestTreeNode node) {
        if (node == null) return;
        if (node.getData() instanceof ActivityDto)
            folders.add(new ActivityListable((ActivityDto) node.get(), node));
        else if (node.getData() instanceof LehrerKlasseDto)
            folders.add(new LehrerKlasseListable((LehrerKlasseDto) node.get(), node));
        else if (node.getData() instanceof KlasseDto)
            folders.add(new KlasseListable((KlasseDto) node.get(), node));
    }

    /**
     * Collapses the current node and selects its parent; onTestCategorySelect expands the parent
     * again. selectedTestNode must be set and must have a parent.
     */
    public void selectParentFolder() {
        selectedTestNode.setExpanded(false);
        selectedTestNode = (TestTreeNode) selectedTestNode.getParent();
        onTestCategorySelect();
    }

    /**
     * Expansion happens before saveQuestion, so a refused save still leaves the node expanded but
     * changes nothing else.
     */
    public void onTestCategorySelect() {
        selectedTestNode.setExpanded(true);
        if ( ! saveQuestion("onTestCategorySelect")) return;
        tb.setSelection(SelTree.Test, false);
        Object data = selectedTestNode.get();
        tree.setSelTree(SelTree.Test);
        // Liste der ausgewählten Fragen eines Tests löschen
        selectedFragen = new Vector<>();
        // Listen-Panel der Gegenstände löschen (wird in updateQuestion geladen)
        folders = new Vector<>();
        // An activity that has a test reloads it; a "Folder" activity lists its child activities;
        // any other activity is shown through showActivity.
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            if (a.getTest() != null) {
                reloadTest(a.getTest());
                // Returning here also skips storeTestPath, so selecting a test does not update the
                // stored path.
                return; // kein Question Update notwendig
            } else if (a.getTyp().equals("Folder")) {
                // A child whose data is not an ActivityDto fails the cast; the exception is
                // swallowed, so that child is simply missing from the list. The same holds for the
                // school-year, class and teacher-class branches below.
                selectedTestNode.getChildren().forEach(n -> {
                    TestTreeNode node = (TestTreeNode) n;
                    try {
                        folders.add(new ActivityListable((ActivityDto) node.get(), node));
                    } catch (Exception e) {
                    }
                });
                updateQuestion();
            } else {
                showActivity((ActivityDto) data); // führt ein update der Frage durch
                updateQuestion();
            }
        } else if (data instanceof SchuljahrDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new KlasseListable((KlasseDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof KlasseDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new LehrerKlasseListable((LehrerKlasseDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof LehrerKlasseDto) {
            selectedTestNode.getChildren().forEach(n -> {
                TestTreeNode node = (TestTreeNode) n;
                try {
                    folders.add(new ActivityListable((ActivityDto) node.get(), node));
                } catch (Exception e) {
                }
            });
            updateQuestion();
        } else if (data instanceof TestGruppeDto g) {
            // as for a section: the test is loaded again and the group found in it by id
            selTest = DTO.get(editService.tests.loadTestInhalt(findTestId(selectedTestNode), login.getLoginToken()));
            // The node's group object is replaced by the freshly loaded group with the same id;
            // get throws when the group no longer exists in the test.
            selectedTestNode.setData(selTest.getTestGruppen().stream().filter(x -> x.getId() == g.getId()).findFirst().get());
            showTestQuestions((TestGruppeDto) selectedTestNode.get());
        } else if (data instanceof TestBereichDto) {
            // the node keeps the section as it was loaded: its test is loaded again and the section found in it by id
            selTest = DTO.get(editService.tests.loadTestInhalt(findTestId(selectedTestNode), login.getLoginToken()));
            selBereich = (TestBereichDto) data;
            listBereichOfReloadedTest(0);
        }
        // Bewegung auf dem Poolbaum in der Session speichern
        storeTestPath(selectedTestNode);
    }

    /**
     * Hands the node to the session management together with the login session id.
     */
    private void storeTestPath(TestTreeNode node) {
        sessionManagement.storeTestPath(node,login.getSessionId());
    }




    /**
     * The "lastSelectedTest" setting is a slash-separated path of node ids below the root:
     * "3/17/42" descends to child 3, then its child 17, then its child 42. When any id is missing,
     * n ends up null and nothing is selected, not even a partial match. A missing setting or a
     * non-numeric part throws, and the exception is swallowed.
     */
    private void selectLastSelectedNode() {
        try {
            String last = confString("lastSelectedTest");
            TestTreeNode n = onlineTests;
            for (String s : last.split("/")) {
                int id = Integer.parseInt(s);
                // im Node n nach id suchen
                TestTreeNode found = null;
                for (Object child : n.getChildren()) {
                    TestTreeNode c = (TestTreeNode) child;
                    if (c.getId() == id) {
                        found = c;
                        break;
                    }
                }
                n = found;
                if (found == null) break;
            }
            if (n != null) {
                selectedTestNode = n;
                selectedTestNode.setSelected(true);
                // Ancestors with an id above 0 are expanded so the node is visible and deselected
                // so only it stays highlighted; the walk stops at the first node with id 0 or
                // less.
                TestTreeNode sel = (TestTreeNode) selectedTestNode.getParent();
                while (sel != null && sel.getId() > 0) {
                    sel.setExpanded(true);
                    sel.setSelected(false);
                    sel = (TestTreeNode) sel.getParent();
                }
                onTestCategorySelect();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Rechtsklick im Kursbaum: der Knoten wird wie bei einem Klick ausgewählt, bleibt aber auf- oder zugeklappt;
     * ein Link wird dabei nicht geöffnet.
     */
    public void onTestContextMenu() {
        // onTestCategorySelect always expands the node, so the state from before is saved and
        // restored; rightClick is true only during the call, so showActivity does not open a link.
        boolean expanded = selectedTestNode.isExpanded();
        rightClick = true;
        onTestCategorySelect();
        rightClick = false;
        selectedTestNode.setExpanded(expanded);
    }

    /**
     * Sends the inverted visible flag for the selected activity, then flips the local DTO so the
     * tree shows the new state without reloading.
     */
    public void changeVisibility() {
        if ( ! saveQuestion("changeVisibility")) return;
        Object data =  selectedTestNode.get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            DTO.check(editService.tests.changeActivityVisibility(a.getId(), !a.getVisible(), login.getLoginToken()));
            a.setVisible(!a.getVisible());
        }
    }


    /**
     * In edit mode nothing is refreshed; otherwise the main question panel is re-rendered and the
     * client script showQuestionToken(true) runs.
     */
    private void updateQuestion() {
        if ( ! tb.isEditMode() ) {
            PrimeFaces.current().ajax().update(new String[]{"mainQuestion"});
            PrimeFaces.current().executeScript("showQuestionToken(true);");
        }
    }


    /**
     * activity refers to the node's own DTO object, so the rename dialog edits it directly and
     * changeName then sends it.
     */
    public void startChangeName() {
        if ( ! saveQuestion("startChangeName")) return;
        Object data =  selectedTestNode.get();
        if (data instanceof ActivityDto) {
            activity = (ActivityDto)data;
        }
    }
    public void changeName() {
        if ( ! saveQuestion("changeName")) return;
        if (activity == null) return;
        Object data =  selectedTestNode.get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto)data;
            if (Objects.equals(a.getId(), activity.getId())) {
                // The server rename uses the name in activity, and it is copied back to the node's
                // DTO.
                DTO.check(editService.lehrerKlasse.changeName(activity.getId(), activity.getName(), login.getLoginToken()));
                a.setName(activity.getName());
            } else {
                Msg.err("Aktivität passt nicht","");
            }
        }
    }


    /**
     * Was wird im Hauptfenster angezeigt bei Auswahl einer bestimmten Aktivität (InHald oder Bild oder Link oder ...)
     *
     * @param a Aktivität (Inhalt, Bild, Link, Kurztest, Umfrage, ...)
     */
    @SuppressWarnings("Duplicates")
    private void showActivity(ActivityDto a) {
        // An activity with a question id above 0 shows that question. Otherwise the question list
        // is emptied by passing a null section, and documents only refresh the forms.
        if (a == null) return;
        if ( ! saveQuestion("showActivity", a)) return;
        tb.setSelection(SelTree.Test, selectedTestNode);
        if (a.getIdQuestion() != null && a.getIdQuestion() > 0) {
            // Den Inhalt laden (das ist bei InhaltEdit, KurztestFrage, ...)
            showQuestion(a.getIdQuestion(), false);
        } else {
            setTestQuestionInList(null, 0,true,true);
            if (a == null) {
                // jeweiligen Folder aufklappen, wo Inhalt neu angelegt wird
                selectedTestNode.setExpanded(true);
                editQuestion.updateQuestionFields("questionListForm,treeTests");
                return;
            }
            if (a.getDokument() != null) {
                // Kein Inhalt, kein Bild / Video, aber ein attached Document
                editQuestion.updateQuestionFields("questionListForm,treeTests");
                return;
            } else if (a.getIdLink() != null && a.getIdLink() > 0) {
                // InetLink
                InetlinksBaseDto l = DTO.get(editService.lehrerKlasse.loadInetLink(a.getIdLink(), login.getLoginToken()));
                redirectToLink = l.getLinkAdress();
                if (!redirectToLink.startsWith("http")) redirectToLink = "https://" + redirectToLink;
                PrimeFaces.current().ajax().update(new String[]{"redir:redirectButt"});
                if (!rightClick) PrimeFaces.current().executeScript("redirectExternalLink();");
                return;
            }
        }
    }

    /**
     * A grouping with a positive id draws anz questions that are each worth points, so it adds anz
     * * points; questions outside a grouping add their own points. Example: a grouping with anz 2
     * and 3 points plus loose questions worth 1 and 4 gives 2*3 + 1 + 4 = 11.
     */
    public static double calcTestSum(TestBereichDto b) {
        double sum = 0;
        for (FragenGruppierung gr : b.getGruppierungen()) {
            if ( gr.getIdGruppierung() > 0 ) {
                sum += gr.getAnz() * gr.getPoints();
            } else {
                double s1 = 0;
                for (TestFrageDto tf : gr.getTestFragen()) {
                    s1 += tf.getPoints();
                }
                sum += s1;
            }
        }
        return sum;
    }

    /**
     * die Liste tq mit der Testfragen Liste für einen bestimmten Test belegen
     * nur die Fragen für Berreich b werden in die Fragenliste auf die rechte Seite übertragen
     *
     * @param b testfragen Bereich für den die Testfragen geladen werden sollen
     */
    @SuppressWarnings("Duplicates")
    private void setTestQuestionInList(TestBereichDto b, int pos, boolean update, boolean loadQuestion) {
        // Section, toolbar selection and row selection are reset first, so a null section just
        // empties the list.
        selBereich = b;
        tb.setSelection(SelTree.Test, b);
        selectedFragen = new Vector<>();
        if (b == null) return;
        sumPoints = calcTestSum(b);
        testfragen = loadTestfragen(b);
        // die Gruppen für die Frage definieren
        int gr=0; int idGr=0;
        for (TestFrageDto tf : testfragen) {
            if (tf.getGruppierung() > 0) {
                if (tf.getGruppierung() != idGr) {
                    idGr = tf.getGruppierung();
                    gr++;
                }
                tf.setIconGruppe(gr%2 == 0 ? "nologin.jpg" : "notavailable.jpg");
            }
        }
        // pos is clamped to the last index: pos 5 with 3 questions selects index 2. An empty list
        // gives -1, and question 0 is shown instead.
        if (testfragen.size() <= pos) pos = testfragen.size() - 1;
        if (pos >= 0) {
            selectedFragen.add(testfragen.get(pos));
            showQuestion(selectedFragen.get(0), update);
        } else {
            showQuestion(0, update);
        }
    }

    /**
     * Flattens the questions of all groupings and sorts them by posInGruppe; the sort is stable,
     * so equal positions keep their grouping order.
     */
    public static List<TestFrageDto> loadTestfragen(TestBereichDto b) {
        return b.getGruppierungen().stream()
                .map(gr -> gr.getTestFragen())
                .flatMap(List::stream)
                .sorted(Comparator.comparing(TestFrageDto::getPosInGruppe))
                .collect(Collectors.toList());
    }

    /**
     * showQuestion - Testfrage (Bereich und Test wird nicht geändert)
     *
     * @param tf Testfrage, die ausgewählt ist
     */
    private void showQuestion(TestFrageDto tf, boolean refreshList) {
        // Setting the test question id ties later edits to this test question; clearing the
        // foreign server makes the question load from the local server.
        editQuestion.setIdTestquestion(tf.getId());
        questionList.setFremdServer("");
        questionList.showQuestion(tf.getIdQuestion(), refreshList, false);
        if(refreshList) PrimeFaces.current().ajax().update(new String[]{"questionListForm"});
    }

    /**
     * showQuestion - nur Frage - Testbereiche werden nicht geändert !
     *
     * @param idQuestion anzuzeigende Frage
     */
    private void showQuestion(int idQuestion, boolean refreshList) {
        // Id 0 marks a plain question with no test question behind it; the question list itself is
        // never refreshed here, only questionListForm when refreshList is set.
        editQuestion.setIdTestquestion(0);
        questionList.showQuestion(idQuestion, false, false);
        if(refreshList) PrimeFaces.current().ajax().update(new String[]{"questionListForm"});
    }

    /**
     * Laden des TestInhalts für einen bestimmten Test (es existiert schon ein Node dazu)
     *
     * @param test zum Laden
     */
    public void reloadTest(TestsBaseDto test) {
        if ( ! saveQuestion("reloadTest", test)) return;
        // The content always comes fresh from the server by the test's id and replaces selTest.
        selTest = DTO.get(editService.tests.loadTestInhalt(test.getId(), login.getLoginToken()));
        showTestQuestions(selTest);
    }


    /**
     * The toolbar selection is reset before saveQuestion, so it changes even when the save is
     * refused; only the first selected row is shown.
     */
    public void onTestQuestionSelect() {
        // wenn eine Testfrage der Liste ausgewählt wird
        // die Toolbar wieder löschen
        tb.setSelection(SelTree.TestQuestion, false);
        if ( ! saveQuestion("onTestQuestionSelect")) return;
        if (selectedFragen.size() > 0)
            showQuestion(selectedFragen.get(0), false);
    }

    /**
     * Wenn eine Testfrage innerhalb einer Liste der Testfragen eines bestimmten Bereich verschoben wird
     *
     * @param event ReorderEvent
     */
    public void onTestRowReorder(ReorderEvent event) {
        if ( ! saveQuestion("onTestRowReorder", event)) return;
        int to = event.getToIndex();
        int from = event.getFromIndex();
        // The server moves the row within the section, then the whole test is reloaded and the
        // moved row is selected at its new index. selBereich and selTest must be set.
        DTO.check(editService.tests.moveTestfrage(from, to, selBereich.getId(), selTest.getIdTest(), login.getLoginToken()));
        // neu laden der Testfragen
        selTest = DTO.get(editService.tests.loadTestInhalt(selTest.getId(), login.getLoginToken()));
        listBereichOfReloadedTest(to);
    }

    /**
     * Wenn ein Folder oder Test innerhalb der Test-Aktivitäten eines Tests verschoben wird
     *
     * @param event ReorderEvent
     */
    public void onActivityRowReorder(ReorderEvent event) {
        if ( ! saveQuestion("onTestRowReorder", event)) return;
        // The table has already reordered folders, so the entry at toIndex is the row that was
        // moved.
        Listable entry = folders.get(event.getToIndex());
        if (entry.isAct()) {
            TestTreeNode par = (TestTreeNode) entry.getNode().getParent();
            TestTreeNode move = entry.getNode();
            // changeTree is false, so only the server is told; the parent's children are then
            // reordered by hand. This assumes that the list index equals the child index under the
            // parent.
            copyMoveActivity(move, par, event.getToIndex(), false, false);
            par.getChildren().remove(event.getFromIndex());
            par.getChildren().add(event.getToIndex(), move);
        } else
            PrimeFaces.current().ajax().update(new String[]{"folders"});
    }


    /**
     * Die Frage für einen bestimmten Test (es werden mehrere TestGruppen angezeigt - oder für die niemand) bzw für Testfragen-Bereiche
     * Wird beim Selektieren eines Tests aus dem Test-Tree auf der linken Seite ausgeführt
     *
     * @param t aktueller Test, zu dem die Aktivität und Testobjekt des Tests gemeint ist
     */
    private void showTestQuestions(TestInhaltDto t) {
        showTestQuestions(t,0);
    }
    private void showTestQuestions(TestInhaltDto t, int pos) {
        // With more than one group, the groups become child nodes; a single group with a single
        // section lists its questions straight away, one with several sections shows them as child nodes.
        if (t.getTestGruppen().size() > 1) {
            // The new group nodes replace whatever children the test node had; a test with no
            // groups makes get(0) throw.
            selectedTestNode.setChildren(t.getTestGruppen().stream().map(gruppe -> new TestTreeNode(gruppe, selectedTestNode)).collect(Collectors.toList()));
        } else {
            TestGruppeDto g = t.getTestGruppen().get(0);
            if (g.getBereiche().size() == 1) {
                // Fragen des einzigen Bereichs anzeigen
                setTestQuestionInList(g.getBereiche().get(0), pos, false, true);
            } else showTestQuestions(g);
        }
    }

    /**
     * Es werden alle Testbereiche einer bestimmten Gruppe als TreeNode hinzugefügt
     *
     * @param g TestGruppe, die angezeigt werden soll
     */
    @SuppressWarnings("Duplicates")
    private void showTestQuestions(TestGruppeDto g) {
        // More than one section becomes section child nodes of the selected node; exactly one
        // section is listed directly.
        if (g.getBereiche().size() > 1) {
            selectedTestNode.setChildren(g.getBereiche().stream()
                    .map(bereich -> new TestTreeNode(bereich, selectedTestNode)).collect(Collectors.toList()));
        } else {
            TestBereichDto b = g.getBereiche().get(0);
            if (g.getBereiche().size() == 1) {
                // Fragen des einzigen Bereichs anzeigen
                setTestQuestionInList(g.getBereiche().get(0),0,false,true);
            }
        }
    }


    /**
     * löscht aktuelle Testfragen aus einem Test
     */
    public void delTestQuestion() {
        // pos is the index of the first selected row, taken before anything is removed.
        if ( ! saveQuestion("delTestQuestion")) return;
        if (selectedFragen == null || selectedFragen.size() == 0) return;

        int pos = testfragen.indexOf(selectedFragen.get(0));
        Iterator<TestFrageDto> iter = selectedFragen.iterator();
        while (iter.hasNext()) {
            TestFrageDto tf = iter.next();
            // Each question is deleted on the server on its own. Only confirmed deletions leave
            // selectedFragen, testfragen and the section's groupings, so failed rows stay
            // selected.
            if (DTO.check(editService.tests.delTestFrage(selTest.getIdTest(), tf.getId(), login.getLoginToken()))) {
                iter.remove();
                testfragen.remove(tf);
                selBereich.getGruppierungen().forEach(gr -> gr.getTestFragen().remove(tf));
            }
        }
        sumPoints = calcTestSum(selBereich);
        // The row now at the old index is selected: deleting index 3 of 5 rows selects the former
        // index 4. Deleting the last row moves to the new last row, and an empty list selects
        // nothing.
        if (pos >= testfragen.size()) pos = testfragen.size() - 1;
        if (pos < 0) return;
        selectedFragen.add(testfragen.get(pos));
        showQuestion(testfragen.get(pos), true);
    }

    /**
     * isolate the a testquestion ( + gruppierung )
     */
    public void isolateTestQuestions() {
        if ( ! saveQuestion("isolateTestQuestions")) return;
        if (selectedFragen == null || selectedFragen.size() == 0) return;
        // On success each selected question's category id becomes 0, which showInFragesammlung
        // treats as having no category.
        if (DTO.check(editService.tests.isolateTestFrage(selTest.getIdTest(), selectedFragen, login.getLoginToken()))) {
            selectedFragen.forEach(tf -> tf.setIdCategory(0));
        } else {
            Msg.err("tf.err.isoloate_question", "");
        }
    }


    /**
     * Wenn die Punkte einer Testfrage geändert werden,
     * dann muss die gesamt Punkteanzahl des Bereichs bzw einer ganzen Fragen-Gruppierung neu berechnet werden
     *
     * @param frage die Testfrage, für die die Punkte gemeint sind
     */
    public void onPointsTestfrage(TestFrageDto frage) {
        // frage already holds the new points from the table edit when this runs.
        if ( ! saveQuestion("onPointsTestfrage", frage)) return;
        // When the server rejects the change, the test is reloaded so the stored points come back;
        // the row index is taken from the old testfragen before the reload replaces it.
        if (!DTO.check(editService.tests.updateTestFragePoints(frage.getId(), selTest.getIdTest(), frage.getPoints(), login.getLoginToken()))) {
            // Test neu laden
            selTest = DTO.get(editService.tests.loadTestInhalt(selTest.getId(), login.getLoginToken()));
            listBereichOfReloadedTest(testfragen.indexOf(frage));
        } else {
            // die Punkte für alle Testfragen in der Gruppe neu setzen
            if (frage.getGruppierung() > 0) {
                testfragen.stream().filter(tf -> tf.getGruppierung() == frage.getGruppierung()).forEach(tf -> tf.setPoints(frage.getPoints()));
                selBereich.getGruppierungen().stream().filter(gr -> gr.getIdGruppierung() == frage.getGruppierung()).forEach(gr -> gr.setPoints(frage.getPoints()));
            }
        }
        sumPoints = calcTestSum(selBereich);
    }


    /**
     * Aufruf MenuFunction
     * Fragen gruppieren
     */
    public void groupTestQuestionStart() {
        // Questions that already belong to a grouping cannot be grouped again. Otherwise a dialog
        // model is prepared with count 1 and no id set.
        if (selectedFragen == null) return;
        if (selectedFragen.size() == 0) return;
        for (TestFrageDto tf : selectedFragen) {
            if (tf.getGruppierung() > 0) {
                Msg.err("Es darf keine Testfrage gruppiert sein!", "Bitte löschen zuerst alle Gruppierungen in den Testfragen!");
                return;
            }
        }
        fragenGruppe = new FragengruppeBaseDto();
        fragenGruppe.setAnzahl(1);
    }

    /**
     * Aufruf MenuFunction
     * Alle Fragen in TestQuestions anpassen
     */
    public void changeGroupTestQuestion() {
        if (selectedFragen == null) return;
        if (selectedFragen.size() == 0) return;
        // fg takes the grouping of the first selected question; any question with a different
        // grouping aborts.
        int fg = -1;
        for (TestFrageDto tf : selectedFragen) {
            if (fg == -1) fg = tf.getGruppierung();
            if (fg != tf.getGruppierung()) {
                Msg.err("Es müssen alle Fragen in der gleichen Fragengruppe sein, um die Anzahl an Fragen in dieser Gruppe ändern zu können", "");
                return;
            }
        }
        // Reached when the selected questions are in no grouping (id 0) or the id is -1.
        if (fg <= 0) {
            Msg.err("Es muss zumindest eine Frage aus der Fragengruppe markiert sein, um die Anzahl an Fragen in dieser Gruppe ändern zu können", "");
            return;
        }
        // The dialog starts with the grouping's current draw count, taken from the first selected
        // question, and the dialog is opened on the client.
        fragenGruppe = new FragengruppeBaseDto();
        fragenGruppe.setAnzahl(selectedFragen.get(0).getAnzahlInGruppe());
        fragenGruppe.setId(fg);
        PrimeFaces.current().executeScript("PF('gruppierungsDialog').show();");
    }


    /**
     * Fragengruppierung wird ausgeführt
     */
    public void groupTestQuestion() {
        if (selectedFragen == null || selectedFragen.size() == 0) return;
        if (fragenGruppe == null) return;
        // pos is the first selected row, so the same row is selected again after the reload.
        int pos = testfragen.indexOf(selectedFragen.get(0));
        if (fragenGruppe.getId() > 0) {
            // über id finde ich die Gruppe, welches Geändert wird
            if (selectedFragen.get(0).getGruppierung() == 0) {
                Msg.err("Die erste Frage muss Teil einer Fragen-Gruppierung sein!", "");
                fragenGruppe = null;
                return;
            }
            // Changing the count of an existing grouping is sent to the server, then mirrored on
            // every row of that grouping and on the grouping object of the section.
            DTO.check(editService.tests.changeGroupingAnzahl(selTest.getIdTest(), fragenGruppe.getId(), fragenGruppe.getAnzahl(), login.getLoginToken()));
            testfragen.forEach(tf -> {
                if (tf.getGruppierung() == fragenGruppe.getId()) tf.setAnzahlInGruppe(fragenGruppe.getAnzahl());
            });
            selBereich.getGruppierungen().stream().filter(gr -> gr.getIdGruppierung() == fragenGruppe.getId()).forEach(gr -> gr.setAnz(fragenGruppe.getAnzahl()));
        } else {
            // A new grouping must draw fewer questions than it contains: selecting 4 questions
            // allows a count of 1 to 3, and 4 or more is rejected.
            if (fragenGruppe != null && fragenGruppe.getAnzahl() >= selectedFragen.size()) {
                Msg.err("Die Anzahl an ausgewählten Fragen für ein Gruppe muss kleiner sein als die Anzahl an Testfragen, aus denen ausgewählt werden kann.", "");
                fragenGruppe = null;
                return;
            }
            List<Integer> ids = selectedFragen.stream().map(tf -> tf.getId()).collect(Collectors.toList());
            // The server answers with the updated test content, which replaces selTest before the
            // section is listed again.
            selTest = DTO.get(editService.tests.groupingTestFragen(selTest.getIdTest(), ids, fragenGruppe.getAnzahl(), login.getLoginToken()));
            listBereichOfReloadedTest(pos);
        }
        sumPoints = calcTestSum(selBereich);
    }

    /**
     * Gruppierung komplett löschen von der ersten Frage im Selektierten Bereich
     */
    public void removeGroupTestQuestion() {
        // Removes the whole grouping of the first selected question; a question outside any
        // grouping (id 0) does nothing. The server returns the reloaded test.
        if (selectedFragen == null || selectedFragen.size() == 0) return;
        TestFrageDto tf = selectedFragen.get(0);
        int pos = testfragen.indexOf(tf);
        if (tf.getGruppierung() == 0) return;
        selTest = DTO.get(editService.tests.removeGruppierung(selTest.getIdTest(), tf.getGruppierung(), login.getLoginToken()));
        listBereichOfReloadedTest(pos);
        calcTestSum(selBereich);
    }


    /** selTest was reloaded: selBereich is found again in it by id and listed with question pos selected */
    private void listBereichOfReloadedTest(int pos) {
        // findFirst().get() throws NoSuchElementException when the section id no longer exists in
        // the reloaded test; loadQuestion is passed as false.
        selBereich = selTest.getTestGruppen().stream().map(g -> g.getBereiche()).flatMap(List::stream).filter(b -> b.getId() == selBereich.getId()).findFirst().get();
        setTestQuestionInList(selBereich, pos,true,false);
    }

    public void showInFragesammlung() {
        // Jumps the category tree to the first selected question's category; category 0, as set by
        // isolateTestQuestions, does nothing.
        if (selectedFragen == null || selectedFragen.size() == 0) return;
        TestFrageDto tf = selectedFragen.get(0);
        if (tf.getIdCategory() == 0) return;
        tree.selectCategory(tf.getIdCategory());
    }

    public void stopTestbearbeitung() {
        insertIntoTest = null;
    }

    /**
     * Einen Folder-Gegenstand für das Ordnen von HTML-Antwort Fragen bearbeiten
     */
    public void workWithFolder() {
        // Clearing insertIntoTest keeps the test and folder targets apart; only a node of type
        // "folder" becomes insertIntoFolder.
        insertIntoTest = null;
        if (!isFolder()) return;
        ActivityDto a = (ActivityDto) selectedTestNode.get();
        insertIntoFolder = selectedTestNode;
    }


    /**
     * Den Bereich b im Test-Tree selektieren und die Testfrage tf in der Fragen-Liste auswählen
     */
    public void showBereich(TestBereichDto b, TestFrageDto tf) {
        if ( ! saveQuestion("")) return;
        // Zeile in der Frage-Liste auswählen
        int pos = tf!=null ? loadTestfragen(b).indexOf(tf) : 0;
        if (pos < 0) pos=0;
        // The tree node is looked up through actMap by the activity id of insertIntoTest, so that
        // test must have been picked with workWithTest.
        TestTreeNode node = findNodeBereich(b.getId(), insertIntoTest.getTestEigenschaften().getIdAcitiviy(), onlineTests.getChildren());
        if (node == null) {
            Msg.err("Test konnte nicht gefunden werden", "");
            return;
        }
        // gesamten Baum links ausklappen
        TestTreeNode n = node;
        while (n.getParent() != null) {
            n = (TestTreeNode) n.getParent();
            n.setExpanded(true);
        }
        node.setSelected(true);
        // dann wird der Test ganz ins Main Module geladen
        tb.setSelection(SelTree.Test, false);
        Object data = node.get();
        if (selectedTestNode != null) selectedTestNode.setSelected(false);
        setSelectedTestNode(node);
        folders = new Vector<>(); // wie beim Klick auf den Knoten: nur die Fragen des Bereichs
        // die Liste arbeitet auf dem Test, mit dem gearbeitet wird, wie ihn der Server jetzt hält
        selTest = insertIntoTest = DTO.get(editService.tests.loadTestInhalt(insertIntoTest.getIdTest(), login.getLoginToken()));
        selBereich = b;
        listBereichOfReloadedTest(pos);
        // A section node gets the fresh section object so the node and the list share the same
        // data.
        if (data instanceof TestBereichDto) node.setData(selBereich);
        tree.setSelection(SelTree.Test, null);
    }

    /**
     * The search starts at the test's activity node from actMap and checks each child: a section
     * with the id, a section further down via findNode, or a group that holds the section itself.
     * When nothing matches, the activity node is returned, as for a test whose single section has
     * no node. null comes only from an activity id missing in actMap.
     */
    private TestTreeNode findNodeBereich(int id, int idAct, List<TestTreeNode> children) {
        TestTreeNode node = actMap.get(idAct);
        if (node == null) return null;
        for (Object cx : node.getChildren()) {
            TestTreeNode c = (TestTreeNode) cx;
            if (c.get() instanceof TestBereichDto) {
                TestBereichDto b = (TestBereichDto) c.get();
                if (b.getId() == id) return c;
            }
            TestTreeNode ret = findNode(id, c.getChildren());
            if (ret != null) return ret;
            // a group with a single section holds it itself
            if (c.get() instanceof TestGruppeDto g && g.getBereiche().stream().anyMatch(x -> x.getId() == id)) return c;
        }
        return node;
    }

    /**
     * Depth-first search for a section node with the given id; null when there is none.
     */
    private TestTreeNode findNode(int id, List<TestTreeNode> children) {
        for (TestTreeNode c : children) {
            if (c.get() instanceof TestBereichDto) {
                TestBereichDto b = (TestBereichDto) c.get();
                if (b.getId() == id) return c;
            }
            TestTreeNode ret = findNode(id, c.getChildren());
            if (ret != null) return ret;
        }
        return null;
    }


    /**
     * Each predicate answers false when there is no context-menu target and otherwise compares the
     * type string of menuTestNode; isTestGroup and isTestGruppe test the same type.
     */
    public boolean isTest() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("test");
    }

    public boolean isDocument() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("document");
    }

    public boolean isTestGroup() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("testgruppe");
    }

    /**
     * Accepts both the teacher-class root folder "folderLK" and ordinary folders; isFolder accepts
     * only "folder".
     */
    public boolean isTestFolder() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("folderLK") || menuTestNode.getType().equals("folder");
    }

    public boolean isTestGruppe() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("testgruppe");
    }

    public boolean isTestBereich() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("testbereich");
    }

    public boolean isFolder() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("folder");
    }

    public boolean isLink() {
        if (menuTestNode == null) return false;
        return menuTestNode.getType().equals("link");
    }

    /**
     * Decided by the data's class instead of the type string.
     */
    public boolean isAct() {
        if (menuTestNode == null || menuTestNode.get() == null) return false;
        return menuTestNode.get() instanceof ActivityDto;
    }

    /**
     * Walks up from the menu node; the first school year found decides through its immerGueltig
     * flag, with null counting as false. The root itself is never checked, since the loop stops at
     * the node without a parent.
     */
    public boolean isBeispielsammlung() {
        if (menuTestNode == null) return false;
        TestTreeNode node = menuTestNode;
        while (node.getParent() != null) {
            if (node.get() instanceof SchuljahrDto) {
                SchuljahrDto sj = (SchuljahrDto) node.get();
                return sj.getImmerGueltig() != null ? sj.getImmerGueltig() : false;
            }
            node = (TestTreeNode) node.getParent();
        }
        return false;
    }

    public boolean isTestPrepared() {
        if (!isTest()) return false;
        Object data = menuTestNode.get();
        if (data == null) return false;
        if (!(data instanceof ActivityDto)) return false;
        return false;
    }

    /**
     * A folder without child nodes.
     */
    public boolean isEmptyFolder() {
        if (!isFolder()) return false;
        return menuTestNode.getChildren().size() == 0;
    }


    public void changeAllTestDatums() {
    }


    /**
     * Non-forced delete: on success the node leaves its parent, and a deleted selected node clears
     * the selection and, through setSelectedTestNode, the menu target.
     */
    public void deleteActivity() {
        if ( ! isAct()) return;
        ActivityDto a = (ActivityDto) menuTestNode.get();
        if (DTO.check(editService.lehrerKlasse.deleteActivity(a.getId(), false, login.getLoginToken()))) {
            menuTestNode.getParent().getChildren().remove(menuTestNode);
            setSelectedTestNode(selectedTestNode == menuTestNode ? null : selectedTestNode);
        }
    }

    /**
     * Unlike the overload above, this one also drops the node from actMap and from the middle
     * folder list.
     */
    public void deleteActivity(boolean force) {
        if ( ! isAct()) return;
        ActivityDto a = (ActivityDto) menuTestNode.get();
        if (DTO.check(editService.lehrerKlasse.deleteActivity(a.getId(), force, login.getLoginToken()))) {
            menuTestNode.getParent().getChildren().remove(menuTestNode);
            if (a.getId() != null && actMap.containsKey(a.getId())) actMap.remove(a.getId());
            if (folders != null) folders.removeIf(f -> f.getNode() == menuTestNode); // auch aus der Liste in der Mitte
            setSelectedTestNode(selectedTestNode == menuTestNode ? null : selectedTestNode);
        }
    }

    public void addActivity(ActivityDto a, int pos) {
        // The parent is the folder's node when idParentFolder is above 0, otherwise the
        // teacher-class node from lkMap.
        TestTreeNode parentNode = (a.getIdParentFolder() != null && a.getIdParentFolder() > 0) ? actMap.get(a.getIdParentFolder()) : lkMap.get(a.getIDLK());
        int id = a.getId() != null ? a.getId() : 0;
        // A known id reuses its node and only swaps the data; a new id gets a node created at pos
        // under the parent. A null id is keyed as 0.
        TestTreeNode actNode = actMap.containsKey(id) ? actMap.get(a.getId()) : new TestTreeNode(a, parentNode, pos);
        if (!actMap.containsKey(id)) actMap.put(id, actNode);
        else actNode.setData(a);
        // The previous selection is expanded before the new node takes its place; selectedTestNode
        // must not be null here.
        selectedTestNode.setExpanded(true);
        actNode.setSelected(true);
        selectedTestNode = actNode;
        // Internet links are not selected through onTestCategorySelect, because showActivity would
        // open the link.
        if (!a.getTyp().equals("InetLink"))
            onTestCategorySelect();
        // Ancestors are deselected so that only the new node stays highlighted.
        TestTreeNode n = selectedTestNode;
        while (n.getParent() != null) {
            n = (TestTreeNode) n.getParent();
            n.setSelected(false);
        }
    }


    /**
     * Auswahl eines Tests wird fixiert und habe ich auch die Liste der Test-Objekte innerhalb so lade ich diese
     */
    public void workWithTest() {
        // Both paste targets are cleared first. A test activity then loads its content into
        // insertIntoTest, and a test with more than one group gets group child nodes under its
        // tree node.
        tb.setSelection(SelTree.Test, selectedTestNode);
        insertIntoTest = null;
        insertIntoFolder = null;
        if (selectedTestNode != null && selectedTestNode.get() instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) selectedTestNode.get();
            if (a.getIdTest() != null && a.getIdTest() > 0) {
                insertIntoTest = DTO.get(editService.tests.loadTestInhalt(a.getIdTest(), login.getLoginToken()));
                TestTreeNode node = actMap.get(a.getId());
                if (node != null) {
                    TestInhaltDto t = insertIntoTest;
                    // Nodes für mehrere Pflicht-Testgruppen einfügen
                    if (t.getTestGruppen().size() > 1)
                        node.setChildren(t.getTestGruppen().stream().map(g -> new TestTreeNode(g, selectedTestNode)).collect(Collectors.toList()));
                }
            }
        }
    }


    public void stopFolderbearbeitung() {
        setInsertIntoFolder( null );
    }


    /**
     * Fügt die ausgewählten Fragen als HTML-Aktivitäten in den Ordner insertIntoFolder ein
     * isCat ist vom TestTree oder von der Frage-Liste kommend
     */
    public void insHtmlQuestion() {
        // insertIntoFolder must have been set by workWithFolder.
        ActivityDto ins = (ActivityDto) insertIntoFolder.get();
        // wenn in einem Kategoriefolder aufgerufen
        List<Integer> ids = tree.isCat()
                ? questionList.getSelectedQuestions().stream().map(q -> q.getId()).collect(Collectors.toList())
                : testfragen.stream().map(tf -> tf.getIdQuestion()).collect(Collectors.toList());
        // A folder activity without an id is sent as folder id 0. Each returned activity is
        // appended as a node at the end of the folder (position -1).
        InsertHtmlActivities dto = new InsertHtmlActivities(ids, ins.getIDLK(), ins.getId() != null ? ins.getId() : 0, login.getToken().getIdUser());
        List<ActivityDto> ret = DTO.get(editService.lehrerKlasse.insHtmlQuestion(dto, login.getLoginToken()));
        if (ret == null) return;
        // neue Aktivitäten einfügen
        for (ActivityDto activityDto : ret) {
            new TestTreeNode(activityDto, insertIntoFolder, -1);
        }
        PrimeFaces.current().ajax().update(new String[]{"treeTests"});
    }


    /**
     * Fügt die aktuell gewählten Fragen als Testfragen in den Test ein
     *
     * @param idTest       Test, in den eingefügt werden soll
     * @param b            welcher Fragenbereich (wenn mehrere möglich sind)
     * @return der neu geladene Testinhalt oder null, wenn ein Fehler aufgetreten ist
     */
    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b) {
        // A null id list makes the three-argument version collect the current selection.
        return insTestQuestion(idTest,b,null);
    }
    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b, int idQuestion) {
        List<Integer> idQuestions = new Vector<>();
        idQuestions.add(idQuestion);
        return insTestQuestion(idTest,b,idQuestions);
    }
    public void insTestQuestionFromToolbar(TestBereichDto b) {
        // Inserts the selection into the picked test; the reloaded content replaces insertIntoTest
        // only when the insert succeeded.
        TestInhaltDto t = insTestQuestion(insertIntoTest.getIdTest(), b,null); if (t != null) insertIntoTest = t;
    }

    public TestInhaltDto insTestQuestion(int idTest, TestBereichDto b, List<Integer> idQuestions) {
        if (idQuestions == null) {
            idQuestions = new Vector<>();
            // When the toolbar's selected node is a test tree node, the selected test question
            // rows are the source; otherwise the question list selection is.
            TreeNode selNode = tb.getSelNode();
            // selNode ist ein TestTreeNode
            if (selNode instanceof TestTreeNode) {
                if (selectedFragen == null || selectedFragen.size() == 0) {
                    Msg.err("Zum Einfügen von Fragen in den Test wählen Sie bitte Fragen aus der Fragesammlung aus.", "Die selektierten Fragen können dann über den Gruppen-Button zum Test hinzugefügt werden.");
                    return null;
                }
                for (TestFrageDto tq : selectedFragen) {
                    idQuestions.add(tq.getIdQuestion());
                }
            } else {
                List<QuestionListDTO> ql = questionList.getSelectedQuestions();
                if (ql == null || ql.size() == 0) {
                    Msg.err("Zum Einfügen von Fragen in den Test wählen Sie bitte Fragen aus der Fragesammlung aus.", "Die selektierten Fragen können dann über den Gruppen-Button zum Test hinzugefügt werden.");
                    return null;
                }
                String fremd = questionList.loadFremdServerShort();
                for (QuestionListDTO q : ql) {
                    // Questions shown from a foreign server are first imported, and the new local
                    // id is inserted instead.
                    if (!Cmd.isEmpty(fremd)) {
                        QuestionDTO ret = questionList.insFromFremdServer(fremd, q.getId(), 0,1);
                        idQuestions.add(ret.getId());
                    } else {
                        idQuestions.add(q.getId());
                    }
                }
            }
        }
        // The server answers with a message that is shown as info; null means failure and makes
        // the method return null. On success the whole test content is loaded again.
        String ret = DTO.get(editService.tests.insertTestQuestion(new InsertTestFrageDto(b.getId(), idTest, idQuestions), login.getLoginToken()));
        if (ret == null) return null;
        Msg.info(ret,"");
        return DTO.get(editService.tests.loadTestInhalt(idTest, login.getLoginToken()));
    }


    /**
     * True only for values that are not null and above zero: null, 0 and -3 all give false.
     */
    private boolean is(Integer val) {
        return val != null && val > 0;
    }


    public void copyTestQuestion(boolean cut) {
        if ( ! saveQuestion("copyTestQuestion")) return;
        if (selectedFragen == null) return;
        if (selectedFragen.size() == 0) return;
        StringBuilder sb = new StringBuilder();
        // The rows are copied into an array, so later changes to selectedFragen leave the
        // clipboard unchanged; the names, joined with ", ", are shown as info.
        TestFrageDto[] cp = new TestFrageDto[selectedFragen.size()];
        selectedFragen.toArray( cp );
        for (TestFrageDto tf : selectedFragen) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(tf.getName());
        }
        Msg.info("Kopieren von Test-Fragen in die Zwischenablage",sb.toString());
        tb.setCopyObject(new CopyObject(tb.getSelNode(), cp, CopyType.TestQuestionList, cut));
    }

    public void copyActivity(boolean cut) {
        if ( ! saveQuestion("copyTestQuestion")) return;
        tb.setSelection(SelTree.Test, selectedTestNode);
        if (selectedTestNode == null) return;
        // Folders and teacher-class root folders are not copied; for group and section nodes an
        // error is shown, and only nodes holding an ActivityDto go on.
        if (selectedTestNode.getType().equals("folder")) return;
        if (selectedTestNode.getType().equals("folderLK")) return;
        if (selectedTestNode.getType().equals("testgruppe") || selectedTestNode.getType().equals("testbereich")) {
            Msg.err("copy.testGroup.notAllowed");
        }
        Object data = selectedTestNode.get();
        if (!(data instanceof ActivityDto)) return;
        ActivityDto cp = (ActivityDto) data;
        StringBuilder sb = new StringBuilder();
        if (cp == null) return;
        sb.append(cp.getName());
        Msg.info("Kopieren einer Aktivität (Test, Link, ...) in die Zwischenablage",sb.toString());
        CopyType typ = CopyType.Aktivitaet;
        // Test nodes are marked as Test and all other activities as Aktivitaet; the node itself
        // goes on the clipboard so that a paste can copy or move it.
        if (selectedTestNode.getType().equals("test")) typ = CopyType.Test;
        tb.setCopyObject(new CopyObject(tb.getSelNode(), selectedTestNode, typ, cut));
    }



    /**
     * Inhalt aus der Zwischenablage in den selektierten Test einfügen
     * Bedingung: es ist ein Test oder mehrere Testfragen markiert
     */
    public void insertClipToTest() {
        if ( ! saveQuestion("moveClipToCategory")) return;
        if ( selectedTestNode == null ) return;
        CopyObject copyObject = tb.getCopyObject();
        if (copyObject == null) return;
        Object obj = copyObject.getCopyObject();
        Object node = selectedTestNode.get();
        // in einen Folder wird immer ein Link oder ein Test eingefügt
        TestBereichDto testBereich; // Testbereich in dem die Frage eingefügt wird
        Integer idTest; // Test in den eingefügt werden soll
        TestInhaltDto test;
        // The branch follows the type of the target node. A paste copies unless the clipboard
        // entry was cut.
        switch (selectedTestNode.getType()) {
            // The teacher-class root folder only takes activities, never questions.
            case "folderLK" :
                if (!(obj instanceof TestTreeNode)) {
                    Msg.err("Im Hauptordner des Gegenstandes können keine Fragen zur Strukturierung eingefügt werden.", "");
                    return;
                }
                TestTreeNode fromNode = (TestTreeNode) obj;
                copyMoveActivity(fromNode, selectedTestNode, -1, !copyObject.isCut(),true );
                break;
            case "folder" :
                if (!(node instanceof ActivityDto)) {
                    Msg.err("paste.err.notpossible","");
                    return;
                }
                // Questions pasted into a folder become HTML activities in it, exactly as in
                // insHtmlQuestion.
                if (obj instanceof QuestionListDTO[]) {
                    ActivityDto ins = (ActivityDto) node;
                    // the questions of the clipboard go into the selected folder
                    List<Integer> ids = Arrays.stream((QuestionListDTO[]) obj).map(q -> q.getId()).collect(Collectors.toList());
                    InsertHtmlActivities dto = new InsertHtmlActivities(ids, ins.getIDLK(), ins.getId() != null ? ins.getId() : 0, login.getToken().getIdUser());
                    List<ActivityDto> ret = DTO.get(editService.lehrerKlasse.insHtmlQuestion(dto, login.getLoginToken()));
                    if (ret == null) return;
                    // neue Aktivitäten einfügen
                    for (ActivityDto activityDto : ret) {
                        new TestTreeNode(activityDto, selectedTestNode, -1);
                    }
                    PrimeFaces.current().ajax().update(new String[]{"treeTests"});
                }
                else if (obj instanceof TestTreeNode) {
                    fromNode = (TestTreeNode) obj;
                    copyMoveActivity(fromNode, selectedTestNode, -1, !copyObject.isCut(),true );
                } else {
                    Msg.err("paste.err.notpossible","");
                    return;
                }
                break;
            case "testgruppe" :
            case "testbereich" :
            case "test" :
                // in einen Test werden Testfragen eingefügt
                if (obj instanceof QuestionListDTO[]) {
                    // Questions only go into a leaf: a test or group that still shows child nodes
                    // must be pasted into one of them.
                    if (selectedTestNode.getChildren().size() > 0) {
                        Msg.err("paste.err.notInFinalGroup");
                        return;
                    }
                    testBereich = findTestBereich(selectedTestNode);
                    if (testBereich == null) return;
                    // Test finden
                    idTest = findTestId(selectedTestNode);
                    if (idTest == null) return;
                    test = null;
                } else if (obj instanceof TestFrageDto[]) {
                    if (selectedTestNode.getChildren().size() > 0) {
                        Msg.err("paste.err.notInFinalGroup");
                        return;
                    }
                    testBereich = findTestBereich(selectedTestNode);
                    if (testBereich == null) return;
                    // Test finden
                    idTest = findTestId(selectedTestNode);
                    if (idTest == null) return;
                    test = null;
                } else if (obj instanceof TestTreeNode) {
                    fromNode = (TestTreeNode) obj;
                    copyMoveActivity(fromNode, selectedTestNode, -1, !copyObject.isCut(),true );
                    break;
                } else {
                    break;
                }
                // Each question is inserted with its own server call, and each call returns the
                // reloaded test, so only the last answer remains in test.
                if (obj instanceof QuestionListDTO[]) {
                    QuestionListDTO[] questions = (QuestionListDTO[]) obj;
                    // Fragen von einem Fremdserver werden zuerst importiert
                    for (QuestionListDTO q : questions) {
                        if (!Cmd.isEmpty(copyObject.getFremdserver())) {
                            QuestionDTO ret = questionList.insFromFremdServer(copyObject.getFremdserver(), q.getId(), 0, 1);
                            test = insTestQuestion(idTest, testBereich, ret.getId());
                        } else {
                            test = insTestQuestion(idTest, testBereich, q.getId());
                        }
                    }
                }
                if (obj instanceof TestFrageDto[]) {
                    TestFrageDto[] fragen = (TestFrageDto[]) obj;
                    for (TestFrageDto tf : fragen) {
                        test = insTestQuestion(idTest, testBereich, tf.getIdQuestion());
                    }
                }
                // test is null when the last insert failed; then neither the list nor the node is
                // refreshed.
                if (test != null) {
                    // das selektierte Testbereich laden und in die Fragen-Liste laden
                    TestBereichDto ber = test.getTestGruppen().stream().map(group -> group.getBereiche()).flatMap(List::stream)
                            .filter(b -> b.getId() == testBereich.getId()).findFirst().get();
                    if (ber != null) {
                        setTestQuestionInList(ber, 0, true, false);
                        // entweder muss der Bereich im Test-Objekt oder im Node gesetzt werden
                        Object data = selectedTestNode.get();
                        // A group node keeps its single section in slot 0, and a section node
                        // holds the section itself; either way the fresh object replaces it.
                        if (data instanceof TestGruppeDto) {
                            TestGruppeDto g = (TestGruppeDto) data;
                            g.getBereiche().set(0, ber);
                        } else if (data instanceof TestBereichDto) {
                            selectedTestNode.setData( ber );
                        }
                    }
                }
                break;
            default:
                Msg.err("paste.err.notpossible","");
                break;
        }
    }

    /**
     * Only a group with exactly one section can take pasted questions; otherwise an error is shown
     * and null returned.
     */
    private TestBereichDto findTestBereich(TestGruppeDto g) {
        if (g.getBereiche().size() != 1) {
            Msg.err("paste.err.testMitVielenBereichen");
            return null;
        }
        return g.getBereiche().get(0);
    }

    /**
     * An activity must carry a test, and that test, loaded fresh, must have exactly one group with
     * one section. A group delegates to the check above, a section is its own target, and any
     * other node gives null.
     */
    private TestBereichDto findTestBereich(TestTreeNode selectedTestNode) {
        if (selectedTestNode.get() instanceof ActivityDto) {
            ActivityDto act = (ActivityDto) selectedTestNode.get();
            if (act.getTest() == null) {
                Msg.err("paste.err.actWithNoTest");
                return null;
            }
            TestInhaltDto t = DTO.get(editService.tests.loadTestInhalt(act.getIdTest(), login.getLoginToken()));
            if (t == null) return null;
            if (t.getTestGruppen().size() != 1) {
                Msg.err("paste.err.testMitVielenGruppen");
                return null;
            }
            return findTestBereich(t.getTestGruppen().get(0));
        } else if (selectedTestNode.get() instanceof TestGruppeDto) {
            return findTestBereich((TestGruppeDto) selectedTestNode.get());
        } else if (selectedTestNode.get() instanceof TestBereichDto) {
            return (TestBereichDto) selectedTestNode.get();
        }
        return null;
    }


    /**
     * Activity and group nodes carry the test id themselves.
     */
    private Integer findTestId(TestTreeNode selectedTestNode) {
        if (selectedTestNode.get() instanceof ActivityDto) {
            return ((ActivityDto) selectedTestNode.get()).getIdTest();
        } else if (selectedTestNode.get() instanceof TestGruppeDto) {
            return ((TestGruppeDto) selectedTestNode.get()).getIdTest();
        } else if (selectedTestNode.get() instanceof TestBereichDto) {
            // A section's test id comes from its parent group node, or from the test node when the test has
            // a single group; any other parent, or a missing one, gives null.
            try {
                TestTreeNode par = (TestTreeNode) selectedTestNode.getParent();
                if (par.get() instanceof ActivityDto a) return a.getIdTest();
                if (!(par.get() instanceof TestGruppeDto)) return null;
                return ((TestGruppeDto) par.get()).getIdTest();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void importDocument( FileUploadEvent event) throws Exception {
        // TODO importDocument
        Msg.warn("Noch nicht realisiert!","");
    }

    /**
     * Only activity sources are handled. A target that is an activity and not a folder redirects
     * the paste to its parent, at the index of selectedTestNode among the parent's children; that
     * index is kept unchanged if the lookup throws.
     */
    private boolean copyMoveActivity(TestTreeNode from, TestTreeNode to, int pos,boolean copy, boolean changeTree) {
        if (!from.isActivity()) return false;
        if (to.isActivity() || to.getType().startsWith("folder")) {
            if (!to.getType().startsWith("folder")) {
                try {
                    pos = to.getParent().getChildren().indexOf(selectedTestNode);
                } catch (Exception e) {}
                to = (TestTreeNode) to.getParent();
            }
            ActivityDto a = (ActivityDto) from.get();
            // The server receives the target's teacher-class id, its folder id, the position and
            // the copy flag, and answers with the resulting activity.
            ActivityDto clone = DTO.get(editService.lehrerKlasse.cutCopyActivity(a.getId(), to.getIdLk(), to.getIdFolder(), pos, copy, login.getLoginToken()));
            if (clone == null) return false;
            if (changeTree) {
                // A move removes the source node and its actMap entry, so addActivity then creates
                // a fresh node at pos; a copy leaves the source in place.
                if (!copy) {
                    from.getParent().getChildren().remove(from);
                    if (actMap.containsKey(clone.getId())) actMap.remove(clone.getId());
                }
                addActivity(clone, pos);
                PrimeFaces.current().ajax().update(new String[]{"treeTests"});
            }
        }
        // Returns false for a non-activity source or a null server answer, true otherwise.
        return true;
    }

    public boolean onDragDrop(TreeDragDropEvent event) {
        return false;
    }

    /**
     * Only activities dropped onto folder-type nodes are sent to the server; changeTree is false,
     * so the local tree is not rebuilt here, and the boolean goes back to the tree's drop
     * callback.
     */
    public boolean onDrop(TreeDragDropInfo info) {
        TestTreeNode dragNode = (TestTreeNode) info.getDragNode();
        TestTreeNode dropNode = (TestTreeNode) info.getDropNode();
        Object drag = dragNode.get();
        if (! (drag instanceof ActivityDto) ) return false;
        if (!dropNode.getType().startsWith("folder")) return false;
        // Quelle: eine Activity (inet link, Mediafile, Test, ...)
        // Ziel: ein Folder
        return copyMoveActivity(dragNode, dropNode, info.getDropIndex(), false, false);
    }

    /**
     * A row click in the middle list: the previous node is deselected but stays expanded, and the
     * row's node then goes through the normal selection.
     */
    public void onTestFolderSelect(SelectEvent<Listable> event) {
        if(selectedTestNode!=null){
            selectedTestNode.setSelected(false);
            selectedTestNode.setExpanded(true);
        }
        selectedTestNode = selFolder.getNode();
        selectedTestNode.setExpanded(true);
        menuTestNode = selectedTestNode;
        onTestCategorySelect();
    }

    /**
     * Points the context menu at a middle-list row without selecting it.
     */
    public void defineSelNode() {
        menuTestNode = selFolder.getNode();
    }


    public String prepareTest(String sessionId) {
        // In einem Thread wird das Laden der Daten ausgeführt
        CategoryTreeNode node = tree.getSelNode();
        LettoToken token = login.getToken();
        final String sessId = login.getSessionId();
        new Thread(() -> {
            try {
                ExportMapService exportMapService = new ExportMapService(config.getMicroServiceConfiguration());
                ImportExportDto exportDto = exportMapService.map_v1(node, token);
                // The client id is the session id, a dash and the current time in milliseconds, so
                // repeated exports from one session get different ids.
                String clientID = sessId + "-" + System.currentTimeMillis();
                HashMap<String, String> params = Stream.of(new String[][]{
                        {"cmd", "new"},
                        {"target", "testdelay"}, {"result", "fileurl"}, {"valid", "1h"}, {"files", "url"},
                        {"delaytime", "2"}, {"server", config.getMicroServiceConfiguration().getLeTToProperties().propertyString("servername")},
                        {"backlink", "http://localhost/main/info.jsf"}
                })
                        .collect(Collectors.toMap(data -> data[0], data -> data[1], (v1, v2) -> v1, HashMap::new));
                exportService.exportData(exportDto, clientID, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        Msg.info("Ein länger dauernder Prozess wurde am Server gestartet", "Die Ergebnisse können später heruntergeladen werden.");
        return "";
    }

    /**
     * Redirects to load.jsf with the selected activity's id as showResultsFor; nodes holding
     * anything other than an activity do nothing.
     */
    public void showTestResults() {
        if (selectedTestNode==null) return;
        Object data =  selectedTestNode.get();
        if (data instanceof ActivityDto) {
            ActivityDto a = (ActivityDto) data;
            login.redirectLettoServer("load.jsf?showResultsFor=" + a.getId());
        }
    }




    /**
     * Label and link pair; Lombok generates the accessors and both constructors.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    class AfterLongRunning {
        private String bezeichnung;
        private String link;
    }

    @Getter List<String> longRunning = new Vector<>();
}
