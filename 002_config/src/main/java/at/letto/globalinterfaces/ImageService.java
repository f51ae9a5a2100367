package at.letto.globalinterfaces;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

/**
 * Store for images and files. A stored file is named "md5.ext", where md5 is the MD5 hash of its content.
 */
public interface ImageService {

    /** Lower-case extension of a file name without the dot, "" if it has none */
    String getExtension(String filename);

    /** Stores the bytes and returns the stored name "md5.ext" */
    String saveByteArrayImage(byte[] data, String extension);

    /** Stores base64 encoded data and returns the stored name "md5.ext" */
    String saveBase64Image(String base64, String extension);

    /** Copies a file from a URL into the store under the file name of the URL and returns that name */
    String saveURLImage(String url);

    /** true if a file of that stored name exists */
    boolean existImage(String filename);

    /** URL under which the browser loads the stored file */
    String getURL(String filename);

    /** Content of a stored file as base64, null if it does not exist */
    String loadImageBase64(String filename);

    /** Decodes base64 image data (a data-URL prefix is allowed) into an image */
    static BufferedImage base64StringToImg(String base64) throws IOException {
        if (base64 == null) return null;
        int pos = base64.indexOf(',');
        if (base64.startsWith("data:") && pos >= 0) base64 = base64.substring(pos + 1);
        byte[] data = Base64.getMimeDecoder().decode(base64.trim());
        return ImageIO.read(new ByteArrayInputStream(data));
    }
}
