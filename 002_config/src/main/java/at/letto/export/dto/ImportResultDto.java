/*
 * Result of an import: the object that was read, whose type Jackson deduces, a generated file and
 * a message.
 */
package at.letto.export.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultDto {

    private ImportExportDto importDto;
    private FileTransferDto generatedFile;
    private String msg;

}
