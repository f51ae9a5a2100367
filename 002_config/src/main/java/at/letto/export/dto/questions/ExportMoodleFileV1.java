/*
 * Lombok data object for one file attached to an exported text: its name, MD5 and extension, an
 * optional nested image, and tag attributes, where width is an int but height a string.
 */
package at.letto.export.dto.questions;

import at.letto.tools.enums.Breite;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportMoodleFileV1 {

    private long id;
    private String filename;
    private String md5;
    private String extension;
    private ExportImageV1 image;
    private int tagWidth;
    private Breite breite;
    private String tagHeight;
    private String tagTitle;
    private String tagAlt;
    private String tagStyle;

}
