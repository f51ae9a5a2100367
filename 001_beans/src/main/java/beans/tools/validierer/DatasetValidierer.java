/*
 * JSF validator, registered as "dsValidierer", that accepts blank input and otherwise tests the
 * text as a dataset definition by asking DatasetService to generate a dataset from it.
 */
package beans.tools.validierer;

import at.letto.data.dto.question.DatasetDefinitionDTO;

import beans.tools.DatasetService;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

@FacesValidator("dsValidierer")
public class DatasetValidierer implements Validator {

	/**
	 * A single service instance is shared by every validation call.
	 */
	private static DatasetService dsService = new DatasetService();
	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
	    String val = (String) value;
	    if (val.trim().isEmpty()) return;
	    DatasetDefinitionDTO ds = new DatasetDefinitionDTO();
	    ds.setZahlenbereich(val);
	    // Only a null result rejects the input; any non-null dataset counts as a valid definition.
	    if (dsService.generateDataset(ds, 1) == null)
	        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Fehlerhafte Eingabe", "Korrigieren Sie bitte die Datensatz-Definition!"));
	}
}
