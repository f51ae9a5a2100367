/*
 * Holds the basic data of a user: id, name, first name, last name and email.
 */
package at.letto.data.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

    private int id;
    private String name;
    private String vorname;
    private String nachname;
    private String email;

}
