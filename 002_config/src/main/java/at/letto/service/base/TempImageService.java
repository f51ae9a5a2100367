package at.letto.service.base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Image store for temporary pictures (plugin previews): every saved image goes into the one file
 * with the given name, which replaces the picture before. delete() removes the file.
 */
public class TempImageService extends BaseImageService {

    /** name of the one file in the directory */
    private final String filename;

    public TempImageService(String path, String url, String filename) throws IOException {
        super(path, url, false);
        this.filename = filename;
    }

    @Override
    protected String write(String name, byte[] data) {
        try {
            dir.mkdirs();
            Files.write(file(filename).toPath(), data);
        } catch (IOException e) {
            throw new RuntimeException("image " + filename + " cannot be saved", e);
        }
        return filename;
    }

    /** Removes the temporary file */
    public void delete() {
        new File(dir, filename).delete();
    }
}
