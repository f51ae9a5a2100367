/*
 * JSF validator, registered as "ehValidierer", that accepts blank input; otherwise it drops one
 * leading "=" and requires each comma-separated part to name a ZielEinheit.COMPLEXMODE constant or
 * to parse as an SI unit.
 */
package beans.tools.validierer;

import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

@FacesValidator("ehValidierer")
public class EinheitValidierer implements Validator {
	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
	    String val = (String) value;
	    if (val.trim().isEmpty()) return;
		val=val.trim();
		if (val.startsWith("=")) val=val.substring(1);
		try {
			String ex[] = val.split(",");
			for (String exx : ex) {
				boolean ok=false;
				for (ZielEinheit.COMPLEXMODE cx : ZielEinheit.COMPLEXMODE.values()) {
					// The part is trimmed only for this match; the parser below receives it with
					// its spaces.
					if (cx.toString().equals(exx.trim())) ok=true;
				}
				if (!ok) EinheitenParser.parseSIEinheit(exx);
			}
		} catch (Exception e) {
			// Every failure, including the parser's own, becomes this one generic message.
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", "Die Einheit konnte nicht korrekt interpretiert werden!"));
		}
	}
}
