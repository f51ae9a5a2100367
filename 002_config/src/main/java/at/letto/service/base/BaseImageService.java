package at.letto.service.base;

import at.letto.globalinterfaces.ImageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Image store on the local disk. A file is stored as "md5.ext" below the directory path; with subDirs
 * in the sub directory named by the first two characters of the md5 (path/ab/ab12….png).
 * The browser loads it under the same relative name below the url (url/ab/ab12….png).
 * Directories are created when the first file is written.
 * A url without protocol ("servername/images") is taken as server plus path; its path is used, so the
 * browser loads the file from the server and port of the page.
 */
public class BaseImageService implements ImageService {

    /** root directory of the store */
    protected final File dir;

    /** web path of the root directory, without "/" at the end */
    protected final String urlPath;

    /** files are put in sub directories named by the first two characters of their name */
    protected final boolean subDirs;

    public BaseImageService(String path, String url, boolean subDirs) throws IOException {
        if (path == null || path.isBlank()) throw new IOException("no image path given");
        this.dir = new File(path);
        this.subDirs = subDirs;
        this.urlPath = webPath(url);
    }

    /** "localhost/images/" gives "/images"; "http://host/images" stays as it is */
    private static String webPath(String url) {
        String u = url == null ? "" : url.trim();
        if (!u.contains("://") && !u.startsWith("/")) {
            int pos = u.indexOf('/');
            u = pos < 0 ? "" : u.substring(pos);
        }
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** web path under which the stored files are served */
    public String getUrlPath() {
        return urlPath;
    }

    /** relative name of a stored file: "ab/ab12….png" with sub directories, else the name */
    protected String relativeName(String filename) {
        if (subDirs && filename.length() >= 2) return filename.substring(0, 2) + "/" + filename;
        return filename;
    }

    protected File file(String filename) {
        return new File(dir, relativeName(filename));
    }

    /** the stored name of content with that md5 */
    protected String storedName(String md5, String extension) {
        return md5 + (extension == null || extension.isEmpty() ? "" : "." + extension.toLowerCase());
    }

    protected static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** writes the data under that name; a file of the same name has the same content and is kept */
    protected String write(String name, byte[] data) {
        File f = file(name);
        try {
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), data);
            }
        } catch (IOException e) {
            throw new RuntimeException("image " + name + " cannot be saved", e);
        }
        return name;
    }

    @Override
    public String getExtension(String filename) {
        if (filename == null) return "";
        String name = new File(filename).getName();
        int pos = name.lastIndexOf('.');
        return pos < 0 ? "" : name.substring(pos + 1).toLowerCase();
    }

    @Override
    public String saveByteArrayImage(byte[] data, String extension) {
        return write(storedName(md5(data), extension), data);
    }

    @Override
    public String saveBase64Image(String base64, String extension) {
        return saveByteArrayImage(Base64.getMimeDecoder().decode(base64.trim()), extension);
    }

    @Override
    public String saveURLImage(String url) {
        String u = url.contains("://") ? url : "http://" + url;
        String name = u.substring(u.lastIndexOf('/') + 1);
        try (InputStream in = new URL(u).openStream()) {
            byte[] data = in.readAllBytes();
            if (name.isEmpty()) name = storedName(md5(data), "");
            return write(name, data);
        } catch (IOException e) {
            throw new RuntimeException("image " + url + " cannot be loaded", e);
        }
    }

    @Override
    public boolean existImage(String filename) {
        return filename != null && !filename.isEmpty() && file(filename).isFile();
    }

    @Override
    public String getURL(String filename) {
        return urlPath + "/" + relativeName(filename);
    }

    @Override
    public String loadImageBase64(String filename) {
        if (!existImage(filename)) return null;
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file(filename).toPath()));
        } catch (IOException e) {
            return null;
        }
    }
}
