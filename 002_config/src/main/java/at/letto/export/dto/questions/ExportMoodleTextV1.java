/*
 * Lombok data object for one exported text with the files it uses; the no-args constructor starts
 * the file list empty.
 */
package at.letto.export.dto.questions;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportMoodleTextV1 {

    private long id;
    private String text;
    private List<ExportMoodleFileV1> files = new Vector<>();

}
