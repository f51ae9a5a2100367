/*
 * Describes a file for transfer through a File, a path string, a URL string and a content string,
 * any of which may be null.
 */
package at.letto.export.dto;

import java.io.File;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileTransferDto {

    private File file;
    private String filePath;
    private String url;
    private String content;

}
