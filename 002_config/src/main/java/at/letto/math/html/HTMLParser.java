package at.letto.math.html;

import org.apache.commons.lang.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a text into lines: GUI is the HTML of the editor (paragraphs, line breaks, entities), TEXT is plain
 * text with one line per line. Inline HTML (bold, links, images) and &amp;lt; &amp;gt; &amp;amp; stay as they are.
 */
public class HTMLParser {

    public enum HTMLPARSEMODE { GUI, TEXT }

    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9a-fA-F]+|[a-zA-Z]+\\d*);");

    public static List<String> parse(String s, HTMLPARSEMODE mode) {
        List<String> zeilen = new ArrayList<>();
        if (s == null || s.isEmpty()) return zeilen;
        if (mode == HTMLPARSEMODE.TEXT) {
            zeilen.addAll(Arrays.asList(s.split("\\r?\\n", -1)));
        } else {
            String t = s.replaceAll("\\r?\\n", " ")
                    .replaceAll("(?i)<br\\s*/?>", "\n")
                    .replaceAll("(?i)</(p|div)\\s*>", "\n")
                    .replaceAll("(?i)<(p|div)(\\s[^>]*)?>", "");
            StringBuilder sb = new StringBuilder();
            Matcher m = ENTITY.matcher(t);
            while (m.find()) {
                String ent = m.group(1);
                String r = ent.equals("lt") || ent.equals("gt") || ent.equals("amp") ? m.group()
                        : ent.equals("nbsp") ? " " : StringEscapeUtils.unescapeHtml(m.group());
                m.appendReplacement(sb, Matcher.quoteReplacement(r));
            }
            m.appendTail(sb);
            for (String z : sb.toString().split("\n", -1)) zeilen.add(z.trim());
        }
        while (!zeilen.isEmpty() && zeilen.get(zeilen.size() - 1).trim().isEmpty()) zeilen.remove(zeilen.size() - 1);
        return zeilen;
    }
}
