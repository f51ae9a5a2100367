/*
 * Lombok bean for a student with id, name, note and a list of dashboard results, empty by default.
 */
package at.letto.data.dto.beurteilung;

import at.letto.data.dto.dashboard.DashboardDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StudentDto {

    private int id;
    private String name;
    private String note;
    private List<DashboardDto> ergebnisse = new Vector<>();

}
