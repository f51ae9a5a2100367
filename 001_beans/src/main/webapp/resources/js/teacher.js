/* Page functions of the teacher pages (main.jsf, edit.jsf) that the teacher beans call
   through PrimeFaces.current().executeScript(...). Load after editor.js. */

var iconmode = 'pi';          // set again by LoginEdit.setLanguage
var questionLang = 'de';      // language and foreign server of the shown question (initQuestion)
var questionServer = '';
var copyPasteKeys = false;    // Ctrl+C/X/V go to the toolbar (bindCopyPasteKeys)

/* A widget by its widgetVar, or null when this page has none (PF() would only warn). */
function teacherWidget(name) {
    return (window.PrimeFaces && PrimeFaces.widgets[name]) || null;
}

/* Opens the dialog with this widgetVar (TreeBean: delCategory, beans: confSaveTestQuestion, ...). */
function openDialog(name) {
    var w = teacherWidget(name);
    if (w) w.show();
}

/* Hides the wait dialog after a long list action (TreeBean.symbolicQuestion). */
function unblock_screen() {
    var w = teacherWidget('statusDialog');
    if (w) w.hide();
}

/* End of an action started from the question list or the tree: release the screen. */
function questListEventEnd() {
    unblock_screen();
}

/* The editor panels switch themselves on and off; pages without editor need a no-op. */
window.enableEditor = window.enableEditor || function () {};

/* scrollTo('tree') brings the selected node of that container into view;
   every other call goes to the browser's own window.scrollTo. */
var browserScrollTo = window.scrollTo.bind(window);
window.scrollTo = function (a) {
    if (typeof a !== 'string') return browserScrollTo.apply(window, arguments);
    var box = document.getElementById(a);
    var sel = box && box.querySelector('.ui-treenode-content.ui-state-highlight, .ui-state-highlight');
    if (sel) sel.scrollIntoView({block: 'nearest'});
};

/* 1: the toolbar takes Ctrl+C / Ctrl+X / Ctrl+V, 0: the keys stay with the browser. */
function bindCopyPasteKeys(n) {
    copyPasteKeys = (n == 1);
}

document.addEventListener('keydown', function (e) {
    if (!copyPasteKeys || !(e.ctrlKey || e.metaKey) || e.altKey || window.copyPasteInWindow) return;
    var t = e.target;
    if (t && (t.isContentEditable || /^(INPUT|TEXTAREA|SELECT)$/.test(t.tagName))) return;
    if (window.getSelection && String(window.getSelection()).length > 0) return; // text is being copied
    var k = (e.key || '').toLowerCase();
    var f = k === 'c' ? window.tbCopy : k === 'x' ? window.tbCut : k === 'v' ? window.tbPaste : null;
    if (typeof f === 'function') {
        e.preventDefault();
        f();
    }
});

/* QuestionListBean (main view): language and foreign server of the question to show. */
function initQuestion(lang, server) {
    questionLang = lang || 'de';
    questionServer = server || '';
}

/* Shows the current question in the preview of main.jsf (#mainQuestion): the element
   #mainQuestionId carries qList.idQuestion, the remote command loadPreview loads it. */
function showQuestionToken(show) {
    var el = document.getElementById('mainQuestionId');
    if (!el || !show) return;
    if (parseInt(el.getAttribute('data-id'), 10) > 0 && typeof window.loadPreview === 'function') window.loadPreview();
}

/* TestTreeBean: an internet link activity was selected; redir:redirectButt holds its address. */
function redirectExternalLink() {
    var a = document.getElementById('redir:redirectButt');
    var href = a && a.getAttribute('href');
    if (href && href !== '#') window.open(href, '_blank');
}

/* HelpBean: opens the help page with this title in the wiki. */
function openHelpInBrowser(title) {
    window.open('https://wiki.example/mediawiki/index.php?title=' + encodeURIComponent(title), '_blank');
}

/* LoginEdit.setLanguage: language of the PrimeFaces widgets. */
function setLocale(lang) {
    questionLang = lang;
    if (window.PrimeFaces) PrimeFaces.settings.locale = lang;
}

/* <f:websocket channel="asyncMessages">: messages of other sessions are ignored.
   "<session>-refresh": an export is ready; "<session>-<name>-<time>": the data service reports a transfer. */
function onAsyncMessage(message) {
    var sid = window.lettoSessionId;
    if (typeof message !== 'string' || !sid || message.indexOf(sid + '-') !== 0) return;
    if (message === sid + '-refresh') {
        if (typeof window.exportRefresh === 'function') window.exportRefresh();
    } else if (typeof window.exportInfo === 'function') {
        window.exportInfo([{name: 'transferId', value: message}]);
    }
}
