/*
 * Lombok bean linking idKlasse with a user, a subject given as gegenstand and abkGegenstand, and a
 * list of activities.
 */
package at.letto.data.dto.lehrerKlasse;

import at.letto.data.dto.activity.ActivityDto;
import at.letto.data.dto.interfaces.NamedDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LehrerKlasseDto implements NamedDto {

    private int id;
    private int idKlasse;
    private String user;
    private String gegenstand;
    private String abkGegenstand;
    /**
     * getName is marked JsonIgnore and has no field, so JSON gets no name property.
     */
    private List<ActivityDto> activities = new Vector<>();

    /** Im Kursbaum wird eine Lehrer-Klasse mit ihrem Gegenstand benannt */
    @JsonIgnore @Override
    public String getName() { return gegenstand; }

}
