/* Page functions of the question editor (edit.jsf) that EditQuestionBean, FilesDialog, DatasetBean
   and PreviewBean call through PrimeFaces.current().executeScript(...). Plain text areas stand in
   for the rich editors: #ckEditForm_qText (question text, index 0), #ckEditFeedbackForm_qText
   (general feedback, index 1) and #editorMaxima. The remote commands (rcBlurEditor, rcLoadEditor,
   rcInsDataset, rcUploadClip, ...) are in editor.xhtml. Load before teacher.js. */

var copyPasteInWindow = false;   // EditQuestionBean.resetSelection
var fullPath = '';               // set together with locale by EditQuestionBean.showQuestion
var locale = 'de';

function editorIndex(id) {
    return id === 'ckEditFeedbackForm_qText' ? 1 : 0;
}

/* The text of an editor goes back to the bean (EditQuestionBean.blurCKEditor, params index and val);
   a cloze text becomes subquestions there, so the detail panel is re-rendered (rcBlurCloze). */
function sendEditorText(id) {
    var e = document.getElementById(id);
    var rc = window.editorCloze && editorIndex(id) === 0 ? window.rcBlurCloze : window.rcBlurEditor;
    if (e && typeof rc === 'function') rc([{name: 'index', value: editorIndex(id)}, {name: 'val', value: e.value}]);
}

/* The bean asks for the text of an editor again (EditQuestionBean.loadCKEditor, params id and index). */
function reloadEditorText(id) {
    if (document.getElementById(id) && typeof window.rcLoadEditor === 'function')
        rcLoadEditor([{name: 'id', value: id}, {name: 'index', value: editorIndex(id)}]);
}

function setEditorValue(id, txt) {
    var e = document.getElementById(id);
    if (e) e.value = txt;
}

function setAceEditorValue(id, txt) {
    setEditorValue(id, txt);
}

/* Inserts txt at the cursor of the editor id and sends the text to the bean; select marks it. */
function insertWord(id, txt, select) {
    var e = document.getElementById(id);
    if (!e) return;
    var s = e.selectionStart || 0, t = e.selectionEnd || s;
    e.value = e.value.substring(0, s) + txt + e.value.substring(t);
    e.selectionStart = select ? s : s + txt.length;
    e.selectionEnd = s + txt.length;
    if (e.tagName === 'TEXTAREA' && e.id !== 'editorMaxima') sendEditorText(id);
}

/* The word in front of the cursor (a dataset name typed with F2/F3) is replaced by txt. */
function replaceWord(id, txt, select) {
    var e = document.getElementById(id);
    if (!e) return;
    var s = e.selectionStart || 0, b = s;
    while (b > 0 && /[\w{}]/.test(e.value.charAt(b - 1))) b--;
    e.selectionStart = b;
    e.selectionEnd = s;
    insertWord(id, txt, select);
}

/* An image tag into an input field (answer of a multiple-choice quick input); the field posts it. */
function insIMG_Tag(tag, id) {
    var e = document.getElementById(id);
    if (!e) return;
    e.value = e.value + tag;
    e.dispatchEvent(new Event('change', {bubbles: true}));
}

/* FilesDialog.deleteFile removed [IMGn] in the question text and renumbered the others. */
function delImageTag() {
    reloadEditorText('ckEditForm_qText');
}

/* UpdateQuestion: a blocked question is shown read-only. */
function enableEditor(enabled) {
    ['ckEditForm_qText', 'ckEditFeedbackForm_qText', 'editorMaxima'].forEach(function (id) {
        var e = document.getElementById(id);
        if (e) e.readOnly = !enabled;
    });
}

/* PreviewBean: a double click on a preview image opens it. */
function openImg(url) {
    window.open(url, '_blank');
}

/* EditQuestionBean.loadPluginContext: "Plugin: k(typ)<=>label<->text<=>...<--->..." fills the
   plugin insert list (#pluginInsert) of the question text. */
function initPluginContextMenues(def) {
    var sel = document.getElementById('pluginInsert');
    if (!sel) return;
    sel.length = 1;
    (def || '').split('<--->').forEach(function (p) {
        var parts = p.split('<=>');
        for (var i = 1; i < parts.length; i++) {
            var x = parts[i].split('<->');
            if (x.length > 1) sel.add(new Option(parts[0].replace('Plugin: ', '') + ': ' + x[0], x[1]));
        }
    });
}

function insertPlugin(sel) {
    if (sel.value) insertWord('ckEditForm_qText', sel.value, false);
    sel.selectedIndex = 0;
}

/* The marked tag in the question text: [IMGn] and [PIG ...] go to the preview, [Qn] selects the subquestion. */
function showMarkedTag(del) {
    var e = document.getElementById('ckEditForm_qText');
    if (!e) return;
    var t = e.value.substring(e.selectionStart, e.selectionEnd).trim(), m;
    if ((m = /^\[IMG(\d+)\]$/.exec(t))) {
        var p = [{name: 'typ', value: 'img'}, {name: 'nr', value: m[1]}, {name: 'imgNr', value: m[1]}, {name: 'index', value: 0}];
        if (del) { insertWord('ckEditForm_qText', '', false); rcDelImg(p); } else rcReloadImg(p);
    } else if (/^\[Q\d+\]$/.test(t)) {
        if (del) { insertWord('ckEditForm_qText', '', false); rcDelSubQuestion([{name: 'qName', value: t}]); }
        else rcShowSubQuestion([{name: 'qName', value: t}]);
    } else if (/^\[PIG /.test(t) && !del) {
        rcShowPlugin([{name: 'pi', value: t}, {name: 'index', value: 0}]);
    } else {
        alert('Bitte ein [IMGn]-, [Qn]- oder [PIG ...]-Tag im Fragetext markieren.');
    }
}

/* Keys and paste in the text editors: F2 makes the word in front of the cursor a dataset {x},
   F3 a formula $X = {x}$ (DatasetBean.insDataset); a pasted image is uploaded (uploadClip). */
function bindEditor(id) {
    var e = document.getElementById(id);
    if (!e || e.dataset.bound) return;
    e.dataset.bound = '1';
    e.addEventListener('change', function () { sendEditorText(id); });
    e.addEventListener('keydown', function (ev) {
        if (ev.key !== 'F2' && ev.key !== 'F3') return;
        ev.preventDefault();
        var s = e.selectionStart, b = s;
        while (b > 0 && /[\w{}]/.test(e.value.charAt(b - 1))) b--;
        if (b < s) rcInsDataset([{name: 'ds', value: e.value.substring(b, s)}, {name: 'full', value: ev.key === 'F3'}, {name: 'id', value: id}]);
    });
    e.addEventListener('paste', function (ev) {
        var items = (ev.clipboardData && ev.clipboardData.items) || [];
        for (var i = 0; i < items.length; i++) {
            if (items[i].type.indexOf('image') !== 0) continue;
            ev.preventDefault();
            var r = new FileReader();
            r.onload = function () {
                rcUploadClip([{name: 'id', value: id}, {name: 'val', value: r.result}, {name: 'index', value: editorIndex(id)}, {name: 'mode', value: 'ckedit'}]);
            };
            r.readAsDataURL(items[i].getAsFile());
            return;
        }
    });
}

/* edit.jsf is opened: load the question the page shows, then fill the text editor. */
function editorInit() {
    bindEditor('ckEditForm_qText');
    if (typeof window.rcInitEditor === 'function') rcInitEditor();
}
