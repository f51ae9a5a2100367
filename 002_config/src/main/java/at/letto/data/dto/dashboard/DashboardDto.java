package at.letto.data.dto.dashboard;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ein Test am Dashboard: id ist die Id der Aktivität des Tests, proz der Fortschritt bzw. das Ergebnis in Prozent (0..100) */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardDto {

    private int id;
    private String name;
    private String gegenstand;
    private double proz;

}
