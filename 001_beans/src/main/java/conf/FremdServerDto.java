package conf;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A category on another LeTTo server: its id, the server address and the school. */
@Data
@AllArgsConstructor
public class FremdServerDto {
    private int idCat;
    private String ip;
    private String school;
}
