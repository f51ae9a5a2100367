package at.letto.math.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * A CalcErgebnis for transport. {@code string} always holds the printed value; with json the value is also
 * given as a tree: {@code typ} (class name), {@code name} (variable/operator), {@code einheit} and {@code params}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalcErgebnisDto {
    private String string;
    private String typ;
    private String name;
    private String einheit;
    private String zielEinheit;
    private List<CalcErgebnisDto> params = new ArrayList<>();
}
