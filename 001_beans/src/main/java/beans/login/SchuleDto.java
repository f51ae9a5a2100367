/*
 * Lets the setup service's school DTO act as a Selectable, using the school name as its text and
 * keeping that text out of JSON.
 */
package beans.login;

import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.tools.dto.Selectable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SchuleDto extends ServiceSchuleDto implements Selectable {

    @JsonIgnore
    @Override
    public String getText() {
        return getSchulname();
    }
}
