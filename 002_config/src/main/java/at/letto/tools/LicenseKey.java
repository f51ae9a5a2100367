package at.letto.tools;

import java.io.Serializable;

/**
 * Licence of the school the user is logged in to.
 */
public class LicenseKey implements Serializable {
}
