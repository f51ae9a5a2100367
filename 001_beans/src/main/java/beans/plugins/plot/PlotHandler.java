/*
 * Session-scoped bean named "plot" that keeps the answer in werte and exposes initPlot as a plain
 * property. It reports no image (null) and passes the plugin definition only to the superclass,
 * reading nothing from it.
 */
package beans.plugins.plot;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import plugins.PluginHandlerInput;

@Named("plot")
@SessionScoped
public class PlotHandler extends PluginHandlerInput implements Serializable{
	
	private String werte;
	private String initPlot;
	
	@Override
	public String getAnswer() {
		return werte;
	}

	@Override
	public void setAnswer(String answer) {
		werte = answer;	
	}

	@Override
	public String getImg() {
		return null;
	}

	@Override
	public void setPluginDef(String piDef) {
		super.setPluginDef(piDef);
		
	}

	public String getWerte() {
		return werte;
	}

	public void setWerte(String werte) {
		this.werte = werte;
	}
	
	public String getInitPlot() {
		return initPlot;
	}
	
	public void setInitPlot(String initPlot) {
		this.initPlot = initPlot;
	}

	

}
