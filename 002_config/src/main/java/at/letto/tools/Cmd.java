package at.letto.tools;

import java.io.File;

/**
 * Small helpers for strings and files.
 */
public class Cmd {

    /** true for null, "" and a string of only white space */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** true if the extension of the file is one of the given ones (without dot, case ignored) */
    public static boolean checkFileTyp(File file, String[] typen) {
        if (file == null || typen == null) return false;
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        if (pos < 0) return false;
        String ext = name.substring(pos + 1);
        for (String t : typen) if (t != null && t.equalsIgnoreCase(ext)) return true;
        return false;
    }
}
