/*
 * Lombok bean with two DashboardDto lists, open and notStarted, each an empty Vector by default.
 */
package at.letto.data.dto.dashboard;

import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardAllDto {

    private List<DashboardDto> open = new Vector<>();
    private List<DashboardDto> notStarted = new Vector<>();

}
