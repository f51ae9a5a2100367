package at.letto.tools.html;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HTMLtoolTest {

    @Test
    void entitiesBecomeCharacters() {
        assertEquals("[M|a<b, x:Größe & \"c\" €]",
                HTMLtool.XMLToString("[M|a&lt;b, x:Gr&ouml;&szlig;e &amp; &quot;c&quot; &#8364;]"));
    }
}
