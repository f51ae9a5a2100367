package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.html.HTMLtool;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diese Klasse enthält nur statische Funktionen zum Konvertieren von Lückentext-String
 * - String mit vorcodierte Antworten: "Text mit [Antwortstring] Lücke" -> Question mit SubQuestoins und Answers
 * - Question mit SubQuestoins und Answers -> String mit vorcodierte Antworten: "Text mit [Antwortstring] Lücke"
 *
 *             "[M|Antwort1, 30:Antwort2, x:Antwort 4]"
 *             Typen: MULTICHOICE -> M, SINGLECHOICE -> S, ohne Kennzeichnung => Text
 * Diese Klasse ist ohne SPRING- Komponenten, dh: kann unbegrenzt überall verwendet werden
 */
public class Lueckentext {

    /**
     * Diese Funktion analysiert den Text sqString und trägt alle Lücken als Subquestions in die Question ein.
     * Der Text wird zerlegt und es wird der Text mit den Lücken [Q] zurückgegeben. Die Variable q wird mit den Lücken gefüllt!
     * (Mit "\[" wird ein Zeichen in die Lücke eingefügt, ohne dass es eine Markierung der Lücke ist z.B.: "[mit \[ und \] in einem Text]"
     *
     * @param q      Die wird mit den Subquestions gefüllt, die vorcodiert im Text nach sqString stehen
     * @param sqString Fragetext possible multichoiche "Text mit [M30.0|Lücke 1, x:Lücke 2, 10:Lücke 3] und [S|Lücke 4, x:Lücke 5, Lücke6]"
     * @return Die Funktion liefert den neuen Frage-Text mit [Q0],[Q1],[Q2]...etc
     */
    public static String setSubQuestionsFromText(QuestionDTO q, String sqString) {
        q.getSubQuestions().clear();
        
        // zuerst einmal ins ASCII-Format kodieren, damit String ganz normal bearbeitet werden kann
        sqString = HTMLtool.XMLToString(sqString);
        
        Pattern p;
        Matcher m;
        String pre;
        String sq;
        String suf;  // suffix der nächsten Subquestion
        
        // Die Subtexte und Subquestions müssen von Hinten her rekonstruiert werden, da Pattern und Matcher Vorwärts-Regex sind.
        // Wenn wir von vorne her reconstruieren, müssten wir den vor-Text löschen und neu suchen !!!
        p = Pattern.compile("^(|.*[^\\\\])\\[(.*[^\\\\])\\](.*)$",Pattern.DOTALL | Pattern.MULTILINE);
        Vector<String> subText=new Vector<String>();
        Vector<String> subQuestions=new Vector<String>();
        String suftext="";
        // Each match splits at the last unescaped closing bracket and the last unescaped opening
        // bracket before it, so every pass takes off the rightmost gap and the loop runs until the
        // text has no unescaped bracket pair left.
        while ((m=p.matcher(sqString)).find()) {
            pre=m.group(1);
            sq=m.group(2);
            suf=m.group(3);
            // Bracketed IMG, listing, LINK and PI markers are not gaps; they are collected in
            // suftext and put back in front of the trailing text of the next real gap to their
            // left.
            if (sq.matches("^IMG\\d+$")||sq.matches("^\\/?listing.*")||sq.matches("^\\/?LINK.*")||sq.matches("^\\/?PI.*")
                    ) {
                // simulierte Subquestion -> verarbeite sie als Text-Subfield
                sqString=pre;
                suftext="["+sq+"]"+suf+suftext;
            } else {
                sqString=pre;
                subQuestions.insertElementAt(sq, 0);
                // Index i of subText holds the text after gap i, and index 0 is filled at the end
                // with the text before the first gap, so subText always has one more entry than
                // subQuestions.
                subText.insertElementAt(suf+suftext, 0);
                suftext="";
            }
        }
        // Markers left of the first gap stay in suftext and are attached to the leading text here,
        // so none are lost.
        subText.insertElementAt(sqString+suftext, 0);
        
        
        // Jetzt ins [Qi]-Format umformatieren
        sqString="";
        ArrayList<SubQuestionDTO> sqList = new ArrayList<SubQuestionDTO>();
        int i;
        for (i=0;i<subQuestions.size();i++) {
            // Escaped brackets are unescaped only in the text around the gaps; inside a gap the
            // answer parser handles them.
            sqString=sqString+ subText.get(i).replaceAll("\\\\\\[","[").replaceAll("\\\\\\]","]");
            SubQuestionDTO sq2=clozeStringToSubQuestion(q, subQuestions.get(i)); // Subquestion erzeugen
            // Id 0 and the names Q0, Q1 and so on follow the order of the gaps in the text;
            // getTextWithAnswers looks subquestions up by these names.
            sq2.setId(0L);
            sq2.setName("Q"+i);
            sqList.add(sq2);
            sqString=sqString+"[Q"+i+"]";
        }
        q.setSubQuestions(sqList);
        // Ende des Textes, mit den Klammern wie oben
        return sqString+subText.get(i).replaceAll("\\\\\\[","[").replaceAll("\\\\\\]","]");
    }

    /**
     * Diese Funktion konvertiert einen String mit Cloze-Format in eine Subquestion.
     */
    public static SubQuestionDTO clozeStringToSubQuestion(QuestionDTO q, String s) {
        SubQuestionDTO ret = new SubQuestionDTO(q);
        Matcher m;
        String as="";       // Antworten bei Multichoice oder Singlechoice
        ret.setGrade(1.0);
        // Nach Multichoice-Startformat suchen
        if ((m=Pattern.compile("^M([\\d\\.]*)\\|(.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            // M im Beginn gefunden -> Multichoice -> Bewertungseinheiten normieren
            ret.setMode(SQMODE.MULTICHOICE);
            // A prefix such as "M2.5|" sets the grade to 2.5. An empty number keeps 1.0, and an
            // input like "1.2.3" makes parseDouble throw NumberFormatException.
            if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
            as=m.group(2);
        } else if ((m=Pattern.compile("^S([\\d\\.]*)\\|(.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            // S im Beginn gefunden -> Singlechoice
            ret.setMode(SQMODE.SINGLECHOICE);
            if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
            as=m.group(2);
        } else if ((m=Pattern.compile("^([\\d\\.]*)\\|(.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(s)).find()) {
            // nur Gewichtung im Beginn gefunden -> Text
            ret.setMode(SQMODE.TEXT);
            if (m.group(1)!=null && m.group(1).length()>0) ret.setGrade(Double.parseDouble(m.group(1)));
            as=m.group(2);
        } else {
            // Text-Format
            ret.setMode(SQMODE.TEXT);
            as=s;
        }
        // Spezialsymbole abändern: "\," und ",," werden nicht als Trennzeichen gewertet, sondern als Komma in der Antwort
        as=as.replaceAll("\\\\,","&komma;");
        as=as.replaceAll(",,","&komma;");
        // A comma together with any whitespace after it separates answers, so the spaces after a
        // separator never become part of the next answer.
        String answers[]=as.split(",\\s*");
        
        // jetzt aus den Answers die Answers filtern und zuweisen
        for (String a:answers) {
            // Kommas und eckige Klammern wiederherstellen
            a=a.replaceAll("&komma;",",");
            a=a.replaceAll("\\\\\\[","\\[").replaceAll("\\\\\\]","\\]");
            AnswerDTO answer = new AnswerDTO(ret);   // SubQuestion als Parent eintragen !!!!!!!!!!!
            double f;
            // "x:" sets the fraction to 100 whatever the mode is.
            if (a.startsWith("x:")) {   // Chance auf 100% bei x-Prefix
                f=100;
                answer.setFraction(f);
                a=a.substring(2);
            } else if ((m=Pattern.compile("^([\\d\\.]+)\\:(.*)$",Pattern.DOTALL | Pattern.MULTILINE).matcher(a)).find()) {   // Zahl-Prefix als Bewertung
                // A leading "0" keeps a prefix such as ".5" parseable. Values from -1 to 1 are
                // read as shares, so "0.3:" gives 30 and "30:" stays 30; the pattern has no minus
                // sign, so only 0 to 1 is scaled.
                f=Double.parseDouble("0"+m.group(1));    // 0 wegen Problem bei Textdoubles
                if (f<=1.0 && f>=-1.0) f=100*f;
                answer.setFraction(f);
                a=m.group(2);
            } else {
                // wenn Text -> default=100
                // sonst default -100
                if (ret.getMode()==SQMODE.TEXT)
                    answer.setFraction(100);
                else
                    answer.setFraction(-100);
            }
            // "\=" keeps a literal "=" in the answer text. A plain leading "=" is dropped from the
            // text and marks the answer's unit as "=".
            if (a.startsWith("\\=")) {   // escape bei = Prefix
                a=a.substring(1);
            } else if (a.startsWith("=")) {   //  = Prefix für Einheiten
                a=a.substring(1);
                answer.setEinheit("=");
            }
            answer.setText(a);
            ret.getAnswers().add(answer);
        }
        return ret;
    }
    /**
     * Diese Funktion fügt den subQuestoinsText (Text mit Lücken) mit den Antworten in der Question nach dem Content-Format
     * zusammen und liefert einen String für die Lückentext zurück.
     *
     * @param q Frage, aus der die Ausgabe generiert werden soll
     * @return Die Funktion liefert einen String in Moodle-Antwortformat zurück, der angezeigt u. editiert werden kann
     */
    /** ein Klammerpaar im Text, das keine IMG-, listing-, LINK- oder PI-Marke ist */
    private static final String TEXTKLAMMER = "\\[(?!IMG\\d+\\]|/?listing|/?LINK|/?PI)([^\\[\\]]*)\\]";

    public static String getTextWithAnswers(QuestionDTO q) {
        String textQ = q.getMoodleTexte().get(0).getText();
        // The greedy first group makes every match take the last [Qn] in the text, so the loop
        // rebuilds the text from right to left.
        Pattern p = Pattern.compile("^(.*)\\[(Q\\d+)\\](.*)$", Pattern.DOTALL | Pattern.MULTILINE);
        Vector<String> subText = new Vector<>();
        Vector<SubQuestionDTO> subQuestions = new Vector<>();
        
        // Von Hinten her rekonstruieren  -> von hinten her parsen, da die Pattern und Matcher Vorwärts-Regex sind
        Matcher m;
        while ((m=p.matcher(textQ)).find())  {
            textQ = m.group(1);
            subText.insertElementAt(m.group(3), 0);
            String sqName = m.group(2);
            SubQuestionDTO sqx = null;
            // If several subquestions have the same name the last one wins. An unknown name gives
            // an empty text gap, so the placeholder still turns into a gap.
            for (SubQuestionDTO sq: q.getSubQuestions()) if (sq.getName().equals(sqName)) sqx=sq;
            if (sqx==null) {
                sqx=new SubQuestionDTO(q);
                sqx.setMode(SQMODE.TEXT);
            }
            subQuestions.insertElementAt(sqx, 0);
        }
        
        // Text ab Lücken zusammensetzen; Klammern im Text, die keine IMG-, listing-, LINK- oder PI-Marke
        // sind, werden wieder als \[ \] geschützt, damit sie beim nächsten Parsen keine Lücken werden
        subText.insertElementAt(textQ, 0);
        String text="";
        int i;
        for (i=0;i<subQuestions.size();i++) {
            text=text+subText.get(i).replaceAll(TEXTKLAMMER, "\\\\[$1\\\\]");
            text=text+ toClozeString(subQuestions.get(i));
        }
        
        // Ende des Textes
        text+= subText.get(i).replaceAll(TEXTKLAMMER, "\\\\[$1\\\\]");
        return text;
    }
    
    /**
     * Diese Funktion formatiert die Gewichtung, auf zwei Nachkommastellen abgeschnitten
     *
     * @param grade Gewichtung, die als Kommazahl oder ganze Zahl eingegeben wurde
     * @return liefert die Gewichtung als String zurück, wobei 0-Nachkommastellen gelöscht werden und 1 als leerer String geliefert wird
     */
    private static String gradeClozeString(double grade) {
        // Adding 0.0001 lifts values like 0.29999 above the cut at two decimals. Examples: 2.0
        // gives "2", 1.5 gives "1.5", 1.0 gives "" (the default grade), and 0.333 gives "0.33".
        // Negative values and values printed in E notation give "0".
        String s=""+(grade+0.0001);    // Rundungsfeler in Nachkommastellen ausgleichen
        if (s.startsWith("-")) return "0";
        if (s.contains("E")) return "0";
        if (s.endsWith(".0")) return s.substring(0, s.indexOf("."));
        if (s.equals("0"))    return s;
        s=s.substring(0,s.indexOf(".")+3);    // Nachkommastellen wegwerfen
        while (s.endsWith("0")) s=s.substring(0, s.length()-1);   // 0-Nachkommastellen weghacken
        if (s.endsWith(".")) s=s.substring(0, s.indexOf("."));    // Punkt wegwerfen
        if (s.equals("1")) return "";   // 1 wegwerfen
        return s;
    }
    
    /**
     * Diese Funktion formatiert die SubQuestion in Lückentext-Format um
     * Kommas und eckige Klammern werden mit Backslash geschützt
     *
     * @param sq  Subquestion, die ins Lückentext-String-Format konvertiert werden soll
     * @return Die Funkion liefert einen String zurück, der als Lücke in einem Text eingebunden werden kann
     */
    public static String toClozeString(SubQuestionDTO sq) {
        String ret = "["; // Eckiges Klammer öffnen
        double grade = sq.getGrade();
        
        switch (sq.getMode()) {
            case MULTICHOICE:
                ret+="M"+gradeClozeString(grade)+"|";
                break;
            case SINGLECHOICE:
                ret+="S"+gradeClozeString(grade)+"|";
                break;
            default:
                String g = gradeClozeString(grade);   // bei Gewichtung 1 keine Grade-Anzeige
                ret+=g;
                if (g.length()>0) ret+="|";
        }
        
        String tz="";
        for (AnswerDTO a:sq.getAnswers()) {
            String aText=a.getText();
            // Commas are escaped so that clozeStringToSubQuestion does not split the answer at
            // them.
            aText=aText.replaceAll(",","\\\\,");
            // es könnte einen Text 	"enth[mit Backslash]" geben
            // dieser muss nun als 		"enth\[mit Backslash\]" abgespeichert werden.
            // da gibt \[ nur ein [ und es wird mit \\[ kennzeichnt, dass eigentlich \[ gemeint ist
            aText=aText.replaceAll("\\[","\\\\\\[").replaceAll("\\]","\\\\\\]");
            
            // 	- Text fängt mit = an und Einheit auch: = davor setzen
            // 	- Text fängt mit = an                 : = als \= schützen
            // 	- Einheit fängt mit = an              : = davor setzen
            if (aText.startsWith("=") && a.getEinheit().startsWith("=")) {
                aText="="+aText;
            } else if (aText.startsWith("=")) {
                aText="\\"+aText;   // escape bei = Prefix
            } else if (a.getEinheit().startsWith("=")) {
                aText="="+aText;    //  = Prefix für Einheiten
            }
            
            ret+=tz;
            tz=",";
            
            switch (sq.getMode()) {
                case MULTICHOICE:
                    // Multichoice keeps only right or wrong. Any fraction of at least 0.01 is
                    // written as "x:", so partial weights like 33 are not written out.
                    if (a.getFraction()>=0.01) ret+="x:";   // bei positiver Fraction x: davor
                    ret+=aText;
                    break;
                case SINGLECHOICE:
                    if (a.getFraction()>99.0) ret+="x:";   // nur singlechoice anzeigen
                    else if (a.getFraction()>0.0) {
                        ret+=a.getFraction();
                        ret+=":";
                    }
                    ret+=aText;
                    break;
                default:
                {   // Text-Teil
                    if (a.getFraction()>99.0) {
                        // An answer that starts with a comma, or with a number and a colon like
                        // "12:30", is given "1:". Without a prefix the leading comma would be read
                        // as an empty first answer, and the number as the answer's weight.
                        if (aText.startsWith(",") || aText.matches("(?s)[\\d\\.]+:.*")) ret+="1:";
                        else if (ret.length()<2 && (aText.startsWith("IMG") || aText.startsWith("listing") || aText.startsWith("LINK") || aText.startsWith("PI"))) {
                            // bei Antwortstring mit IMG -> markiere 1: 1 davor, wenn text= 1 Antwort
                            ret += "1:";
                        }
                        ret += aText;
                    } else if (a.getFraction()>0.0) {
                        ret+=a.getFraction();
                        ret+=":"+aText;
                    } else {
                        ret+="0:"+aText;
                    }
                }
            }
            
            
        }
        ret += "]"; // Eckige Klammer schliessen
        return ret;
    }
}
