/*
 * Builds a list of selectable range sets, each from a definition of comma-separated
 * name-percent-percent entries. An optional first set comes from the test's first group, and the
 * rest from a string split on asterisks.
 */
package beans.tools;

import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.tools.dto.Selectable;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
public class TestBereiche {

    private List<TestBereich> bereiche = new ArrayList<>();

    public TestBereiche (String defString, TestInhaltDto t) {
        if (t != null) {
            try {
                String ber = t.getTestGruppen().get(0).getBereiche().stream()
                        .map(g -> getBereichsDef(g)).collect(Collectors.joining(","));
                if (!ber.isEmpty()) bereiche.add(new TestBereich(ber));
            }catch (Exception e) {e.printStackTrace();}
        }
        // An empty string still splits into one empty part, so a null or empty definition yields
        // one "Keine Bereiche" entry.
        if (defString==null) defString="";
        for (String ber : defString.split("\\*")) {
            bereiche.add(new TestBereich(ber));
        }
    }

    public static String getBereichsDef(TestBereichDto g) {
        // Commas, such as a locale's decimal comma, become dots, so range A with 50 and 60 gives
        // A-50.00-60.00.
        return (String.format("%s-%.2f-%.2f", g.getName(), g.getProzentBereich(), g.getProzentForPositiv()).replaceAll(",", "."));
    }

    public class TestBereich implements Selectable {
        private String defString;
        private String text;
        private int id;

        public TestBereich (String def) {
            this.defString=def;
            // The display text is the part before the first hyphen of each entry, so
            // "A-50-60,B-20-40" gives "A,B".
            String name = Arrays.stream(def.split(","))
                    .map(ber -> ber.split("-")[0])
                    .collect(Collectors.joining(",")).trim();
            if (name.isEmpty()) { name="Keine Bereiche"; def=name;}
            text=name;
            // Separators are stripped and the rest is read as a base-36 number, keeping its low 32
            // bits as the id.
            id = new BigInteger(def.replaceAll("[\\s\\.\\,\\;\\-]*", ""), 36).intValue();
        }

        @Override
        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getVal() {
            return defString;
        }
    }
}
