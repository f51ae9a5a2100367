/*
 * Lombok data object for an image given by MD5 and extension, with a javascript string.
 */
package at.letto.export.dto.questions;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportImageV1 {

    private String md5;
    private String extension;
    private String javascript;

}
