/*
 * Converts between a school's short name and its SchoolLoginDto for the login form's school
 * choice.
 */
package components;

import at.letto.edit.dto.conf.SchoolLoginDto;

import beans.login.LoginEdit;

import javax.enterprise.inject.spi.CDI;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.FacesConverter;

/** The school choice of the login page: a school by its short name, among the schools of #{login}. */
@FacesConverter("schoolLoginConverter")
public class SchoolLoginConverter implements Converter<SchoolLoginDto> {

    @Override
    public SchoolLoginDto getAsObject(FacesContext context, UIComponent component, String value) {
        // The LoginEdit bean is looked up through CDI on each call, because a converter is not
        // injected.
        LoginEdit login = CDI.current().select(LoginEdit.class).get();
        // This is the first school with an equal short name, or null if none matches.
        return login.getSchulen().stream().filter(s -> s.getShortname().equals(value)).findFirst().orElse(null);
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, SchoolLoginDto value) {
        // A null school shows as an empty selection.
        return value == null ? "" : value.getShortname();
    }
}
