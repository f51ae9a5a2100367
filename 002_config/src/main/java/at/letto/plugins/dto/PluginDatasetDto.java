package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Dataset a plugin needs in its question: name, range, unit */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginDatasetDto {
    private String name;
    private String bereich;
    private String einheit;
    private boolean useTemplate;
}
