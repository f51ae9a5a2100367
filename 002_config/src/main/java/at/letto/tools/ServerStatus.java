package at.letto.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * State of the running server.
 */
public class ServerStatus {

    /** debug mode: test features are enabled */
    public static boolean isDebug = false;

    private static String revision = null;

    /** first line of the class path resource /revision.txt, "" if there is none */
    public static String getRevision() {
        if (revision == null) {
            String r = "";
            try (InputStream in = ServerStatus.class.getResourceAsStream("/revision.txt")) {
                if (in != null) {
                    String s = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
                    if (s != null) r = s.trim();
                }
            } catch (IOException ignored) {}
            revision = r;
        }
        return revision;
    }
}
