package at.letto.tools;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JavaScript or CSS library a plugin needs in the page (name is its path or URL, ".css" for style sheets).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JavascriptLibrary {
    private String name;
}
