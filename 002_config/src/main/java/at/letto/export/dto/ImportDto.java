/*
 * Request to import the file described by a FileTransferDto.
 */
package at.letto.export.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImportDto {

    private FileTransferDto file;

}
