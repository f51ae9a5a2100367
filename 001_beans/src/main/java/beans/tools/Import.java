package beans.tools;

import at.letto.data.dto.enums.Encoding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;

public class Import  implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/***
     * Erstellt einen Buffered Reader zum einlesen einer Importdatei. Beachtet alle möglichen Encodings  
     * @param inputStream InputStream der zu laden ist
     * @param encoding Encoding der Datei
     */
    public static BufferedReader getReader(InputStream inputStream, Encoding encoding) {
    	Charset charset = null;
	    // A null encoding falls back to UTF-8.
	    if (encoding == null) {
	       charset = Charset.forName("UTF-8");
	    } else 
		switch (encoding) {		
			case ISO:
				charset = Charset.forName("ISO-8859-1");
			break;
			// UTF16 is read as little-endian without BOM detection, so big-endian files decode
			// wrongly.
			case UTF16:
				charset = Charset.forName("UTF-16LE");
			break;
			case UTF8:
				charset = Charset.forName("UTF-8");
			break;
			// An unset encoding is treated like ISO, not like the null case.
			case nicht_gesetzt:
				charset = Charset.forName("ISO-8859-1");
			}
        // Any enum constant not listed leaves charset null.
        return new BufferedReader(new InputStreamReader(inputStream, charset));
    }
	
}
