package at.letto.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats used in logs and protocols.
 */
public class Datum {

    /** Date, e.g. 24.12.2024 */
    public static final DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /** Time of day, e.g. 17:05:09 */
    public static final DateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

    /** Date and time, e.g. 24.12.2024 17:05:09 */
    public static String formatSimple(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }
}
