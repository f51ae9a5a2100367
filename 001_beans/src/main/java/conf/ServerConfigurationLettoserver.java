/*
 * Server-side ServerConfigurationService that answers platform queries with fixed values (Linux,
 * server, empty strings). It passes messages on to Msg and resource texts to Config. It hands
 * image services over to the MicroServiceConfiguration held by Config.
 */
package conf;

import at.letto.globalinterfaces.ImageService;
import at.letto.globalinterfaces.ServerConfigurationService;

import components.Msg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ServerConfigurationLettoserver implements ServerConfigurationService {

	@Override
	public String Res(String Key) {
		return Config.Res(Key);
	}

	public String getOS() {
		return "";
	}

	public boolean isLinux() {
		return true;
	}

	public boolean isWindows() {
		return false;
	}

	public boolean isServer() {
		return true;
	}

	public String Get(String Key) {
		return "";
	}

	public Vector<String> loadConfigFile(String filename) {
		return new Vector<String>();
	}
	
	public void Msg1(String message) {} 
	
	
	public String getCurrentTime() {
		return "";
	}
	
	public void err(String txt1,String txt2) {
		Msg.err(txt1,txt2);
	}
	
	public void warn(String txt1, String txt2) {
		Msg.warn(txt1,txt2);
	}

	public void info(String txt1, String txt2) {
		Msg.info(txt1,txt2);
	}
	
	/**
	 * Reads a classpath resource line by line with the default charset; a missing resource prints
	 * a notice and returns an empty vector, and an IOException returns the lines read so far.
	 */
	public Vector<String> readResourceFile(String Resource) {
		
	   Vector<String>ret = new Vector<String>();
		
	    String s;
        try {
        	InputStream res = getResourceAsStream(Resource);
        	if ( res != null ) {
        		BufferedReader br = new BufferedReader(new InputStreamReader(res));
        		while ((s = br.readLine()) != null) {
        			ret.add(s);	
        		}
                br.close();
        	} else {
        		System.out.println("Resource " + Resource + " not found!");
        	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public ImageService getPluginImageService() {
		// Delegates to the shared MicroServiceConfiguration, so the service is built there on
		// first use and needs a JSF request at that time.
		return Config.getMicroServiceConfig().getPluginImageService();
	}

	public ImageService getImageService() {
		return Config.getMicroServiceConfig().getImageService();
	}

	public ImageService getFotoImageService() {
		return Config.getMicroServiceConfig().getFotoImageService();
	}

	public String getServerInfo() {
		return "";
	}

	/**
	 * Both branches resolve the name from the classpath root by adding a leading slash, so
	 * Resource is given without one.
	 */
	private InputStream getResourceAsStream(String Resource) {
		InputStream res;
		if ( isServer() ) {
			res = ServerConfigurationLettoserver.class.getResourceAsStream("/" + Resource);
		} else {
			res = ServerConfigurationLettoserver.class.getResourceAsStream("/" + Resource);
		}
		return res;
	} 
}
