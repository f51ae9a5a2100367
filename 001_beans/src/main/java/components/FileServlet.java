/*
 * Serves files from two configured folders for GET requests. The servlet path picks the folder,
 * and the path info is resolved inside it. Anything that is not a regular file under that folder
 * gets a 404.
 */
package components;

import at.letto.config.LeTToProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Liefert die Dateien des Bilderspeichers (webPathImages aus pathImages, darunter die Plugin-Bilder) und
 * der Exporte (webPathExport aus pathExport) aus; die Zuordnung der Pfade steht in web.xml.
 */
public class FileServlet extends HttpServlet {

    private final LeTToProperties properties = new LeTToProperties(null);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Any servlet path other than the images path is served from the export folder.
        String key = req.getServletPath().equals(properties.propertyString("webPathImages")) ? "pathImages" : "pathExport";
        Path base = Paths.get(properties.propertyString(key)).toAbsolutePath().normalize();
        // The "." prefix makes a path info such as "/a/b.png" resolve below base, because a
        // leading slash would make it absolute.
        Path file = base.resolve("." + (req.getPathInfo() == null ? "" : req.getPathInfo())).normalize();
        // After normalize, a path with ".." that leaves base fails startsWith, so only files under
        // base are sent.
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext().getMimeType(file.getFileName().toString());
        resp.setContentType(type != null ? type : "application/octet-stream");
        Files.copy(file, resp.getOutputStream());
    }
}
