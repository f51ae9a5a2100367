package at.letto.plugins.codecheck.konfiguration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Configuration of a CodeCheck plugin (JSON): language and size of the code input.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BewertungConfiguration {
    private String sprache;
    /** rows of the input */
    private String hoehe;
    /** columns of the input */
    private String breite;
}
