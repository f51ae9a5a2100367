package at.letto.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Log lines written to the file letto.log in the temp directory of the system.
 */
public class LogService {

    public static synchronized void logToTmpFile(String msg) {
        File f = new File(System.getProperty("java.io.tmpdir"), "letto.log");
        try (PrintWriter w = new PrintWriter(new FileWriter(f, true))) {
            w.println(Datum.formatSimple(new Date()) + " " + msg);
        } catch (IOException e) {
            System.out.println(msg);
        }
    }
}
