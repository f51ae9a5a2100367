/*
 * Sends a byte array to the browser as a file download within a JSF request, then ends the JSF
 * lifecycle; a current FacesContext must exist.
 */
package beans.tools;

import java.io.IOException;
import java.io.OutputStream;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

public class Tools {

    /**
     * Schickt data als Datei-Download (attachment) an den Browser und beendet die JSF-Antwort.
     */
    public static void download(byte[] data, String ext, String filename) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        if (filename == null || filename.isEmpty()) filename = "download." + ext;
        // The MIME type comes from the file name if it has a dot, else from ext alone: "bericht"
        // with ext "pdf" is looked up as "x.pdf".
        String type = ec.getMimeType(filename.contains(".") ? filename : "x." + ext);
        ec.responseReset();
        ec.setResponseContentType(type != null ? type : "application/octet-stream");
        ec.setResponseContentLength(data.length);
        ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
        try (OutputStream out = ec.getResponseOutputStream()) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Without this, JSF would go on to render the view into the response that already holds
        // the file.
        fc.responseComplete();
    }
}
