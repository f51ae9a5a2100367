package at.letto.edit.dto.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A school as offered on the login page. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchoolLoginDto {
    private int id;
    /** short name, used as the school of the login */
    private String shortname;
    private String schulname;
    /** logo, base64 encoded */
    private String image;
    /** address of the school's data service */
    private String dataUri;
}
