/*
 * Reports on an export with a transfer id, a result and a message, all plain strings.
 */
package at.letto.export.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportResultDto {

    private String transferId;
    private String result;
    private String msg;

}
