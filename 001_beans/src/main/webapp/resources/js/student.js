/*
 * Page script of the student side (letto.jsf).
 * The test question page (WEB-INF/student/tests/testfrage.xhtml) renders every question of the attempt as a hidden
 * block #td_<idDetail>; loadTestDetail shows one of them, turns the input markers of its text ([Q], [Q1], <Q2> …,
 * as AnswerCheckMethods.qPattern) into inputs and the answer is posted as TestAntwortDto JSON (param "answer")
 * through the p:remoteCommands of letto.xhtml (rc…).
 */
var iconmode = 'pi';
var lettoToken = '';
var lettoIdDetail = 0;

/* pages without MathJax: the beans still queue typesetting */
if (typeof MathJax === 'undefined') {
    window.MathJax = {Hub: {Queue: function () {}}};
}

function setLocale(lang) {
    document.documentElement.lang = lang;
    if (window.PrimeFaces && PrimeFaces.settings) PrimeFaces.settings.locale = lang;
}

/* scrollTo('id') scrolls to an element; the window's own scrollTo(x, y) keeps working */
function scrollTo(a, b) {
    if (typeof a === 'string') {
        var el = document.getElementById(a);
        if (el) el.scrollIntoView();
    } else {
        window.scroll(a, b);
    }
}

function unblock_screen() {
    var w = window.PrimeFaces ? PrimeFaces.widgets['statusDialog'] : null;
    if (w) w.hide();
}

function getToken() {
    return lettoToken;
}

function fullscreen() {
    try {
        var p = document.documentElement.requestFullscreen();
        if (p && p.catch) p.catch(function () {});
    } catch (e) {
    }
}

/* ---------------- test question page ---------------- */

var LETTO_Q = /[<\[]\s*(Q[0-9]*)\s*[>\]]/g;

function lettoTest() {
    return document.getElementById('lettoTest');
}

function lettoBlock(id) {
    return document.getElementById('td_' + id);
}

function lettoParse(json) {
    try {
        return json ? JSON.parse(json) : null;
    } catch (e) {
        return null;
    }
}

/* builds the inputs of a question block once and fills in the saved answer */
function lettoBuildInputs(block) {
    if (block.getAttribute('data-built')) return;
    block.setAttribute('data-built', '1');
    var found = false;
    var html = block.querySelector('.frageSrc').textContent.replace(LETTO_Q, function (m, name) {
        found = true;
        return '<input type="text" class="sqInput" data-sq="' + name + '"/>';
    });
    if (!found) html += '<p><input type="text" class="sqInput" data-sq="Q"/></p>';
    var view = block.querySelector('.frageView');
    view.innerHTML = html;
    var saved = lettoParse(block.getAttribute('data-answer'));
    var finished = lettoTest().getAttribute('data-finished') === 'true';
    var pos = {};
    view.querySelectorAll('.sqInput').forEach(function (inp) {
        var sq = inp.getAttribute('data-sq');
        var k = pos[sq] = (pos[sq] === undefined ? 0 : pos[sq] + 1);
        var sa = saved && saved.sqAntworten ? saved.sqAntworten.filter(function (s) { return s.sq === sq; })[0] : null;
        if (sa && sa.antworten && sa.antworten[k]) inp.value = sa.antworten[k].input || '';
        inp.disabled = finished;
    });
}

/* shows the question of the given test detail (called by TestBean and by the page itself) */
function loadTestDetail(idDetail, token) {
    if (token) lettoToken = token;
    var block = lettoBlock(idDetail);
    if (!block) return;
    lettoIdDetail = idDetail;
    document.querySelectorAll('.testDetail').forEach(function (b) {
        b.style.display = (b === block) ? '' : 'none';
    });
    document.querySelectorAll('.qbtn').forEach(function (b) {
        b.classList.toggle('aktiv', b.getAttribute('data-id') === String(idDetail));
    });
    lettoBuildInputs(block);
    MathJax.Hub.Queue(['Typeset', MathJax.Hub, block]);
}

/* the TestAntwortDto JSON of the shown question; a changed answer is no longer scored */
function lettoAnswer(id) {
    var block = lettoBlock(id);
    if (!block) return null;
    lettoBuildInputs(block);
    var sqs = [], bySq = {};
    block.querySelectorAll('.sqInput').forEach(function (inp) {
        var sq = inp.getAttribute('data-sq');
        if (!bySq[sq]) {
            bySq[sq] = {sq: sq, antworten: []};
            sqs.push(bySq[sq]);
        }
        bySq[sq].antworten.push({input: inp.value});
    });
    var saved = lettoParse(block.getAttribute('data-answer'));
    if (!saved || JSON.stringify(saved.sqAntworten) !== JSON.stringify(sqs)) {
        block.setAttribute('data-points', '0');
        block.setAttribute('data-bewertung', 'NotScored');
    }
    var points = parseFloat(block.getAttribute('data-points'));
    var json = JSON.stringify({
        idDetail: id,
        points: isNaN(points) ? 0 : points,
        bewertung: block.getAttribute('data-bewertung') || 'NotScored',
        sqAntworten: sqs
    });
    block.setAttribute('data-answer', json);
    return json;
}

function lettoParams(id, json) {
    return [{name: 'idTd', value: id}, {name: 'answer', value: json}];
}

function lettoRunning() {
    var t = lettoTest();
    return t && t.getAttribute('data-finished') !== 'true';
}

/* saves the shown answer; the remote calls run one after the other (PrimeFaces ajax queue) */
function lettoSave() {
    var id = lettoIdDetail, json = lettoAnswer(id);
    if (!json || !lettoRunning()) return;
    rcSaveQuestion(lettoParams(id, json));
    rcInformQuestionList(lettoParams(id, json));
}

function lettoNext() {
    var id = lettoIdDetail, json = lettoAnswer(id);
    if (!json) return;
    rcNextQuestion(lettoParams(id, json));
    rcInformQuestionList(lettoParams(id, json));
}

function lettoScoreAndNext() {
    var id = lettoIdDetail, json = lettoAnswer(id);
    if (!json) return;
    rcScoreAndNext(lettoParams(id, json));
    rcInformQuestionList(lettoParams(id, json));
}

function lettoJump(nr, berNr) {
    lettoSave();
    rcSelQuestion([{name: 'nr', value: nr}, {name: 'berNr', value: berNr}]);
}

function lettoFinish() {
    lettoSave();
    rcCloseTestMsg();
}

/* leaving the window ends a dontLeave attempt (TestBean.windowChange) */
function lettoLeft() {
    var t = lettoTest();
    if (!t || !lettoRunning() || t.getAttribute('data-dontleave') !== 'true' || t.getAttribute('data-left')) return;
    t.setAttribute('data-left', '1');
    var json = lettoAnswer(lettoIdDetail);
    rcWindowChange(json ? lettoParams(lettoIdDetail, json) : []);
}

function lettoSizeCounts() {
    var t = lettoTest();
    return t && t.getAttribute('data-sizechange') === 'true';
}

window.addEventListener('blur', lettoLeft);
document.addEventListener('visibilitychange', function () {
    if (document.hidden) lettoLeft();
});
window.addEventListener('resize', function () {
    if (lettoSizeCounts() && !document.fullscreenElement) lettoLeft();
});
document.addEventListener('fullscreenchange', function () {
    if (lettoSizeCounts() && !document.fullscreenElement) lettoLeft();
});
