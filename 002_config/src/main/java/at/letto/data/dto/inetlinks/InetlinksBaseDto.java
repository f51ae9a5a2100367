/*
 * Lombok bean for a link with id, name and its address in linkAdress.
 */
package at.letto.data.dto.inetlinks;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InetlinksBaseDto {

    private int id;
    private String name;
    private String linkAdress;

}
