/*
 * Turns a help keyword into a help page name and then shows that help in one of three ways.
 * loadHelp reads a matching HTML resource into the help field, and the help getter returns that
 * text. loadHelpNew runs a client-side script that opens the page from Config.Help, and
 * loadHelpInIFrame stores a link to it in helpLink. The keyword comes from a method argument or
 * from the "key" or "id" request parameter.
 */
package beans;

import conf.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.primefaces.PrimeFaces;

@Named("help")
@ViewScoped
public class HelpBean implements Serializable {


	private static final long serialVersionUID = 4060724539929317264L;

	/**
	 * Initial help text, shown until a load method replaces it.
	 */
	private String help = "makeLetto";

	String helpLink = "";

	public void helpFile(String file) { }

	public void setHelpInView(String param) {
		this.help = param;
	}

	/**
	 * Reads the keyword from the "key" request parameter.
	 */
	public void reload() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String keyword = params.get("key");
		loadHelp(keyword);
	}

	public void loadHelpInfo() {
		loadHelp("info");
		// Prefixes the loaded help with a fixed revision heading.
		help = "<h3>Revision: 1</h3>"+help;
	}

	public void loadHelp(String keyword) {
		String[] word = keyword.split(":");
		// split(":") gives an empty array only when the keyword consists of colons, for example
		// ":"; the keyword is then shown escaped as is.
		if (word.length== 0) {
			help = escapeHtml(keyword);
			return;
		}
		// Only the text after the last colon is used, and each further "/" segment gets an
		// upper-case first letter: "q:edit/answer" becomes "editAnswer". An empty segment throws
		// in substring, the exception is ignored, and the segment adds nothing, so "a//b" becomes
		// "aB".
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		for (String p : parts) {
			if (erg.length()>0) {
				try {
					p = p.substring(0, 1).toUpperCase() + p.substring(1);
				} catch (Exception ex) {}
			}
			erg = erg+p;
		}

		// Looks for the page under /help/de/ on the classpath; when it is missing or cannot be
		// read, the caught exception leaves only the escaped name.
		InputStream input = getClass().getResourceAsStream("/help/de/"+erg+".html");
		try (BufferedReader buffer = new BufferedReader(new InputStreamReader(input))) {
			// The escaped name is followed by a line break and then the file's lines joined with
			// "\n".
			help = escapeHtml(erg)+"<br/>"+buffer.lines().collect(Collectors.joining("\n"));
		} catch (Exception e) {
			help = escapeHtml(erg);
		}
	}

	/**
	 * Builds the name the same way as loadHelp. Names like "inp12" open a fixed input help title;
	 * every other name is looked up with Config.Help, and a null result becomes "null" through
	 * String.valueOf.
	 */
	public void loadHelpNew(String keyword) {
		String[] word = keyword.split(":");
		if (word.length== 0) {
			help = escapeHtml(keyword);
			return;
		}
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		for (String p : parts) {
			if (erg.length()>0) {
				try {
					p = p.substring(0, 1).toUpperCase() + p.substring(1);
				} catch (Exception ex) {}
			}
			erg = erg+p;
		}

		// Sonderfall Eingabe:
		if (erg.matches("inp[0-9]+"))
			PrimeFaces.current().executeScript("openHelpInBrowser('Eingabe von Resultaten in Letto')");
		else		
			PrimeFaces.current().executeScript("openHelpInBrowser('"+escapeJs(String.valueOf(Config.Help(erg)))+"')");
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c=='\\' || c=='\'' || c=='"') sb.append('\\').append(c);
			else if (c<0x20 || c=='<' || c=='>' || c=='&' || c=='\u2028' || c=='\u2029') sb.append(String.format("\\u%04x",(int)c));
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; null is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s==null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Same name derivation as loadHelp, but it stores the result in helpLink and leaves help
	 * untouched.
	 */
	public void loadHelpInIFrame(String keyword) {
		String[] word = keyword.split(":");
		if (word.length== 0) {
			help = escapeHtml(keyword);
			return;
		}
		keyword = word[word.length-1];
		String[] parts = keyword.split("/");
		String erg = "";
		for (String p : parts) {
			if (erg.length()>0) {
				try {
					p = p.substring(0, 1).toUpperCase() + p.substring(1);
				} catch (Exception ex) {}
			}
			erg = erg+p;
		}

		// Sonderfall Eingabe:
		if (erg.matches("inp[0-9]+"))
			helpLink = "https://wiki.example/mediawiki/index.php?title=Eingabe von Resultaten in Letto";
		else		
			helpLink = "https://wiki.example/mediawiki/index.php?title="+Config.Help(erg);
	}

	/**
	 * Takes the keyword from the "id" request parameter instead of "key".
	 */
	public void callHelpFromServer() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		loadHelp(params.get("id"));
	}

	public void callHelpFromServerNew() {
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		loadHelpNew(params.get("id"));
	}

	@PostConstruct
	public void init() { }

	public String getHelp() { return help; }
	public void setHelp(String help) { this.help = help; }

	public String getHelpLink() { return helpLink; }


}
