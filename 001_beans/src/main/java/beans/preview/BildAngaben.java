/*
 * Holds an image display width and its unit, and renders them as a CSS width such as "100.0%" or
 * "250.0px".
 */
package beans.preview;

import at.letto.tools.enums.Breite;
import lombok.Data;

@Data
public class BildAngaben {
	private Breite breite = Breite.Prozent;
	private double width = 100;

	public BildAngaben(double width, Breite breite) {
		this.width = width;
		this.breite = breite;
	}
	
	public String getBreitenAng() {
		return width + (breite==Breite.Pixel ? "px" : "%");
	}
}
