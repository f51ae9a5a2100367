/*
 * Session bean behind the user configuration dialog. init loads the user's configuration through
 * the edit service with the login token and parses its abos JSON into an AbosDto. The list getters
 * then split that DTO's comma-separated strings on demand. save joins the chosen lists back,
 * stores them as JSON, saves the configuration, reloads the toolbar and page when the
 * subscriptions changed, and applies language and dark design to the login. init must run before
 * the getters or save, since abos is null until then.
 */
package conf;

import at.letto.edit.dto.conf.AbosDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.edit.restclient.EditService;
import at.letto.tools.JSON;

import beans.DTO;
import beans.ToolbarBean;
import beans.login.LoginEdit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

@SessionScoped
@Named("configdial")
@Data
public class ConfigUser implements Serializable {

	private static final long serialVersionUID = -1L;

	@Inject
	private LoginEdit login;
	@Inject
	protected Config config;
	@Inject
	private ToolbarBean tb;

	/** Allgemeine Einstellungen */
	private String vorname;
	private String nachname;
	private String email;
	private String tel;
	private String schule;
	private String abt;
	private String gegenstaende;

	/**
	 * Editservice für Userconfig und Abos
	 */
	private EditService edit;

	/**
	 * Userconfig aus der Edit
	 * werden bei init geladen
	 */
	private UserLettoConfigDto userconf;
	private AbosDto abos;

	/** Listen der User und Kategorien für Abos, werden bei Bedarf aus den mit Komma getrennten Strings der Abos erzeugt */
	private List<String> allUsers;
	private List<String> aboUsers;
	private List<String> allCategories;
	private List<String> aboCategories;

	/**
	 * Split once and cached, so "a,b" gives [a, b]; an empty string gives a list holding one empty
	 * entry.
	 */
	public List<String> getAllUsers() {
		if (allUsers==null) {
			allUsers = Arrays.stream(abos.getAllUsers().split(",")).collect(Collectors.toList());
		}
		return allUsers;
	}

	public List<String> getAboUsers() {
		if (aboUsers==null) {
			aboUsers = Arrays.stream(abos.getAboUsers().split(",")).collect(Collectors.toList());
		}
		return aboUsers;
	}

	public List<String> getAllCategories() {
		if (allCategories==null) {
			allCategories = Arrays.stream(abos.getAllCatgories().split(",")).collect(Collectors.toList());
		}
		return allCategories;
	}

	public List<String> getAboCategories() {
		if (aboCategories==null) {
			aboCategories = Arrays.stream(abos.getAboCategories().split(",")).collect(Collectors.toList());
		}
		return aboCategories;
	}


	private EditService editService;
	public EditService getEditService() {
		// Created once per session from the microservice configuration and reused by init and
		// save.
		if (editService==null) {
			MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
			editService = mc.getLettoEditService();
		}
		return editService;
	}


	public void init() {
		// Clearing the caches makes the getters split the freshly loaded abos again.
		allUsers=null;
		allCategories=null;
		aboCategories=null;
		aboUsers=null;

		edit=getEditService();
		userconf=DTO.get(edit.conf.loadUserConf(login.getLoginToken()));
		abos=JSON.jsonToObj(userconf.getAbos(), AbosDto.class);
	}

	public void save() {
		// aboUsers and aboCategories must already be filled, through their getters or setters,
		// before save runs.
		abos.setAboUsers(aboUsers.stream().collect(Collectors.joining(",")));
		abos.setAboCategories(aboCategories.stream().collect(Collectors.joining(",")));
		// The JSON from before this save is kept so the page is reloaded only when the serialized
		// subscriptions actually differ.
		String abosAtStart = userconf.getAbos();
		String abosAtEnd = JSON.objToJson(abos);
		userconf.setAbos(abosAtEnd);
		DTO.check(getEditService().conf.saveUserConf(userconf, login.getLoginToken()));
		if (!abosAtStart.equals(abosAtEnd)) {
			tb.reload();
			LoginEdit.reloadPage();
		}
		// Language and design are applied to the login on every save, whether or not the
		// subscriptions changed.
		login.setLanguage(userconf.getLang());
		login.setDarkDesign(userconf.isDarkDesign());
	}

}
