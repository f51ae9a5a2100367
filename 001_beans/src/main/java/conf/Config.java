/*
 * Application-wide bean that holds the microservice configuration and session management, and
 * publishes both through static fields so code without injection can reach them. After
 * construction, init registers this server's configuration service and copies the injected session
 * management and the configuration into those static fields. The static Help and Res methods look
 * up text keys in resource bundles for the de-AT locale, loading each bundle once and falling back
 * to a path under resources.
 */
package conf;

import at.letto.ServerConfiguration;

import beans.login.SessionManagement;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

@ApplicationScoped
@Named("config")
public class Config {

	@Inject
	private SessionManagement sessions;

	/**
	 * Static mirror of the injected sessions, set only in init, so it is null until this bean has
	 * been constructed.
	 */
	public static SessionManagement sessionManagement;

	private String iconOk    ="pi pi-check";
	private String iconAbort ="";
	private MicroServiceConfiguration microServiceConfiguration;

	public static MicroServiceConfiguration mcService;

	/**
	 * If called before init, this creates its own instance; init later overwrites mcService with
	 * the instance field, so an earlier caller keeps a different object.
	 */
	public static MicroServiceConfiguration getMicroServiceConfig() {
		if (mcService==null) mcService=new MicroServiceConfiguration();
		return mcService;
	}

	public MicroServiceConfiguration getMicroServiceConfiguration() {
		if (microServiceConfiguration==null) microServiceConfiguration=new MicroServiceConfiguration();
		return microServiceConfiguration;
	}

	@PostConstruct
	public void init() {
		// In den ServerKonstanten wird der Service dieses Servers gesetzt
		ServerConfiguration.service = new ServerConfigurationLettoserver();
		sessionManagement = sessions;
		// Copies the instance field (created on first use) into the static one.
		mcService = getMicroServiceConfiguration();
	}

	private static Locale loc = new Locale.Builder().setLanguage("de").setRegion("AT").build();
	private static ResourceBundle helpbundle = null;
	private static ResourceBundle textbundle = null;
	/**
	 * Returns the help text for Key, the key itself if the bundle lacks it, or an empty string if
	 * neither bundle path could be loaded.
	 */
	public static String Help(String Key) {
		String ret="";
		// While both loading attempts fail, helpbundle stays null and loading is retried on every
		// call.
		if (helpbundle==null) {
			try {
				helpbundle = ResourceBundle.getBundle("HelpRes", loc);
			} catch(Exception ex) {
				try { helpbundle=ResourceBundle.getBundle("resources/HelpRes", loc); } catch(Exception ex2) { }
			}
		}
		if (helpbundle != null) {
			try {
				ret = helpbundle.getString(Key);
			} catch(MissingResourceException e) {
				ret="Letto";
				ret =Key;
			}
		}
		return ret;
	}
	/**
	 * Same lookup against StringRes; a missing key returns the key itself, so Res("abc") gives
	 * "abc" when the bundle has no such entry. Here an exception from the second bundle path is
	 * not caught and reaches the caller.
	 */
	public static String Res(String Key) {
		String ret="";
		if (textbundle==null) {
			try {
				textbundle = ResourceBundle.getBundle("StringRes", loc);
			} catch(Exception ex) {
				textbundle = ResourceBundle.getBundle("resources/StringRes", loc);
			}
		}
		if (textbundle != null) {
			try {
				ret = textbundle.getString(Key);
			} catch(MissingResourceException e) {
				ret=Key;
			}
		}
		return ret;
	}

	public SessionManagement getSessions() { return sessions; }
	public String getIconOk() { return iconOk; }
	public String getIconAbort() { return iconAbort; }

	public void setSessions(SessionManagement sessions) { this.sessions = sessions; }
	public void setIconOk(String iconOk) { this.iconOk = iconOk; }
	public void setIconAbort(String iconAbort) { this.iconAbort = iconAbort; }
	public void setMicroServiceConfiguration(MicroServiceConfiguration microServiceConfiguration) { this.microServiceConfiguration = microServiceConfiguration; }
}
