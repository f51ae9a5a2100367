package at.letto.tools.html;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helpers for HTML and XML text.
 */
public class HTMLtool {

    /** Replaces the character entities of XML/HTML (&amp;amp; &amp;lt; &amp;auml; &amp;#8364; …) by their characters */
    public static String XMLToString(String s) {
        if (s == null) return null;
        return StringEscapeUtils.unescapeHtml(s);
    }
}
