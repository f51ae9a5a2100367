package at.letto.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads text from the web.
 */
public class WebGet {

    /** Lines of the UTF-8 text at the URL; the lines read so far (empty) if it cannot be read */
    public static Vector<String> readURL(String url) {
        Vector<String> lines = new Vector<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            String s;
            while ((s = br.readLine()) != null) lines.add(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }
}
