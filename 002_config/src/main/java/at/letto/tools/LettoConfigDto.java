package at.letto.tools;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings the question services need to load and compute questions.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LettoConfigDto {
    private LicenseKey license;
    private String maximaPath;
    private String moodleMac;
}
