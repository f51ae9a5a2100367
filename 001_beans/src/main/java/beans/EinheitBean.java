/*
 * Backs a view-scoped editor for an answer's target unit, held as a ZielEinheit. The unit is first
 * built from the answer's unit string together with its question's dataset definitions. Those
 * definitions are copied into the inner Dataset adapter, whose methods delegate to a shared
 * DatasetService. init fills the option lists for every mode enum. The precision accessors and
 * addFunctionParameter work on zielEinheit, so they need setZielEinheitFromString to have run
 * first. onOK writes the edited unit back as a string and clears zielEinheit, so the precision
 * accessors need a new setZielEinheitFromString call before they can be used again.
 */
package beans;

import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.FunctionParameter;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.Cmd;

import beans.tools.DatasetService;

import components.Msg;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import lombok.Data;

import org.modelmapper.ModelMapper;

@Named("einheit")
@ViewScoped
@Data
public class EinheitBean implements Serializable {
	private static final long serialVersionUID = -1L;
	/**
	 * A single static service instance is shared by every Dataset of every bean instance.
	 */
	private static DatasetService dsService = new DatasetService();

	/**
	 * Adapts a copied DatasetDefinitionDTO to LettoDatasetDefinition so ZielEinheit can use it;
	 * each method passes this dataset to dsService.
	 */
	class Dataset extends DatasetDefinitionDTO implements LettoDatasetDefinition {
		/**
		 * The item count is the size of the dataset item list.
		 */
		public int getNumber_of_items() { return getDataset_items().size(); }
		public CalcErgebnis getWert(int nr) { return dsService.getWert(this,nr); }
		public boolean changeDataset(String zahlenbereich, String ehString, boolean forceEH) {
			return dsService.changeDataset(this, zahlenbereich, ehString, forceEH);
		}
		public ZielEinheit.COMPLEXMODE getComplexMode() {
			return dsService.getComplexMode(this);
		}
	}

	/**
	 * Static and shared; used only to copy each question dataset DTO into a new Dataset.
	 */
	private static ModelMapper modelMapper = new ModelMapper();

	private ZielEinheit zielEinheit;

	private DatasetDefinitionDTO[] selDatatsets = new DatasetDefinitionDTO[0];

	private SelectItem[] modes;
    private SelectItem[] complexModes;
    private SelectItem[] forceModes;
	private SelectItem[] precisionModes;
    private SelectItem[] constModes;
    private SelectItem[] datasetConstModes;
    private SelectItem[] optModes;

	private Object[] datasetsQuestion;

	/**
	 * The answer being edited; onOK writes the resulting unit string back into it.
	 */
	private AnswerDTO a;

	private String paramName;
	private String paramEH;

	// Getter und Setter für die Ausgabegenauigkeit der Zieleinheit
	
	public PrintPrecision.PRECISIONMODE getPrecisionMode() { return zielEinheit.getPrintPrec().mode; }
	/**
	 * PrintPrecision is replaced rather than changed: each setter builds a new one and keeps the
	 * other field, so setting stellen to 3 keeps the current mode.
	 */
	public int getPrecisionStellen() { return zielEinheit.getPrintPrec().stellen; }
	public void setPrecisionMode(PrintPrecision.PRECISIONMODE precisionMode) { zielEinheit.setPrintPrec(new PrintPrecision(precisionMode,zielEinheit.getPrintPrec().stellen)); }
	public void setPrecisionStellen(int stellen) { zielEinheit.setPrintPrec(new PrintPrecision(zielEinheit.getPrintPrec().mode,stellen)); }

	/**
	 * Adds a named function parameter with its unit to the target unit, then clears both input
	 * fields for the next entry. Missing or empty fields trigger the warning.
	 */
	public void addFunctionParameter() {
		// Both inputs must be non-empty; on success they are reset to "" so the next parameter can
		// be typed in.
		if (!Cmd.isEmpty(paramName) && !Cmd.isEmpty(paramEH)) {
			zielEinheit.calcFunctionParams().add(new FunctionParameter(paramName,paramEH));
			paramName=""; paramEH = "";
		} else Msg.warn("Es müssen beide Eingabefelder gesetzt sein!","");
	}

	public String getModeHelp() { return ZielEinheit.MODE.getGeneralHelp(); }
	public String getOptModeHelp() { return ZielEinheit.OPTMODE.getGeneralHelp(); }
	public String getConstModeHelp() { return ZielEinheit.CONSTMODE.getGeneralHelp(); }
	public String getDatasetConstModeHelp() { return ZielEinheit.DATASETCONSTMODE.getGeneralHelp(); }

	@PostConstruct
	public void init() {
		// Each option's value is the enum constant, its label is getText() and, where set, its
		// tooltip description is getHelp(); the CONSTMODE and DATASETCONSTMODE lists get no
		// description.
		modes = new SelectItem[ZielEinheit.MODE.values().length];
		for (int i=0; i<modes.length; i++) {
			modes[i] = new SelectItem(ZielEinheit.MODE.values()[i],ZielEinheit.MODE.values()[i].getText());
			modes[i].setDescription(ZielEinheit.MODE.values()[i].getHelp());
		}
        complexModes = new SelectItem[ZielEinheit.COMPLEXMODE.values().length];
        for (int i=0; i<complexModes.length; i++) {
            complexModes[i] = new SelectItem(ZielEinheit.COMPLEXMODE.values()[i],ZielEinheit.COMPLEXMODE.values()[i].getText());
            complexModes[i].setDescription(ZielEinheit.COMPLEXMODE.values()[i].getHelp());
        }
        optModes = new SelectItem[ZielEinheit.OPTMODE.values().length];
        for (int i=0; i<optModes.length; i++) {
            optModes[i] = new SelectItem(ZielEinheit.OPTMODE.values()[i],ZielEinheit.OPTMODE.values()[i].getText());
            optModes[i].setDescription(ZielEinheit.OPTMODE.values()[i].getHelp());
        }
        constModes = new SelectItem[ZielEinheit.CONSTMODE.values().length];
        for (int i=0; i<constModes.length; i++) {
            constModes[i] = new SelectItem(ZielEinheit.CONSTMODE.values()[i],ZielEinheit.CONSTMODE.values()[i].getText());
        }
        datasetConstModes = new SelectItem[ZielEinheit.DATASETCONSTMODE.values().length];
        for (int i=0; i<datasetConstModes.length; i++) {
            datasetConstModes[i] = new SelectItem(ZielEinheit.DATASETCONSTMODE.values()[i],ZielEinheit.DATASETCONSTMODE.values()[i].getText());
        }
        forceModes = new SelectItem[ZielEinheit.FORCEMODE.values().length];
        for (int i=0; i<forceModes.length; i++) {
            forceModes[i] = new SelectItem(ZielEinheit.FORCEMODE.values()[i],ZielEinheit.FORCEMODE.values()[i].getText());
            forceModes[i].setDescription(ZielEinheit.FORCEMODE.values()[i].getHelp());
        }
		precisionModes = new SelectItem[PrintPrecision.PRECISIONMODE.values().length];
		for (int i=0; i<precisionModes.length; i++) {
			precisionModes[i] = new SelectItem(PrintPrecision.PRECISIONMODE.values()[i], PrintPrecision.PRECISIONMODE.values()[i].getText());
			precisionModes[i].setDescription(PrintPrecision.PRECISIONMODE.values()[i].getHelp());
		}
	}

	public void setZielEinheitFromString(AnswerDTO a) {
		// A null answer leaves the bean unchanged.
		if (a==null) return;

		this.a = a;

		// The answer's grandparent is used as the question whose dataset definitions go to
		// ZielEinheit.
		QuestionDTO q = a.getParent().getParent();

		try {
			List<LettoDatasetDefinition> datasets = new Vector<>();
			q.getDatasetDefinitions().forEach(d-> {
				Dataset ds = new Dataset();
				// ModelMapper copies the DTO's properties onto a fresh Dataset, so ZielEinheit
				// gets objects that carry the delegating methods.
				modelMapper.map(d,ds);
				datasets.add(ds);
			});
			zielEinheit = new ZielEinheit(a.getEinheit(),datasets);
		} catch (Exception e) {
			a.setEinheit("");
			zielEinheit = new ZielEinheit("");
			Msg.err("Einheit wurde nicht korrekt eingegeben!","Die fehlerhafte Einheit wurde gelöscht");
		}

		datasetsQuestion = new SelectItem[q.getDatasetDefinitions().size()];

	}
	
	public void onOK() {
		// The unit is stored as its string form, and zielEinheit is cleared afterwards.
		a.setEinheit(zielEinheit.toString());
		zielEinheit = null;
	}

}
