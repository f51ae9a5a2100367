package at.letto.service.base;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class BaseImageServiceTest {

    @TempDir
    Path dir;

    @Test
    void savedImageIsFoundOnDiskAndUnderTheUrl() throws Exception {
        BaseImageService s = new BaseImageService(dir.toString(), "localhost/images/", true);
        byte[] data = "<svg xmlns='http://www.w3.org/2000/svg'></svg>".getBytes(StandardCharsets.UTF_8);
        String name = s.saveBase64Image(Base64.getEncoder().encodeToString(data), s.getExtension("Bild.SVG"));

        assertTrue(name.matches("[0-9a-f]{32}\\.svg"), name);
        assertTrue(new File(dir.toFile(), name.substring(0, 2) + "/" + name).isFile());
        assertTrue(s.existImage(name));
        assertFalse(s.existImage("0123.png"));
        assertArrayEquals(data, Base64.getDecoder().decode(s.loadImageBase64(name)));
        assertEquals("/images/" + name.substring(0, 2) + "/" + name, s.getURL(name));
        // the same content is stored under the same name
        assertEquals(name, s.saveByteArrayImage(data, "svg"));
    }

    @Test
    void tempServiceKeepsOneFileUntilDeleted() throws Exception {
        TempImageService t = new TempImageService(dir.toString(), "localhost/plugins/tmp", "tmp1.png");
        assertEquals("tmp1.png", t.saveByteArrayImage(new byte[]{1, 2}, "png"));
        assertEquals("tmp1.png", t.saveByteArrayImage(new byte[]{3}, "png"));
        assertArrayEquals(new byte[]{3}, Base64.getDecoder().decode(t.loadImageBase64("tmp1.png")));
        assertEquals("/plugins/tmp/tmp1.png", t.getURL("tmp1.png"));
        t.delete();
        assertFalse(t.existImage("tmp1.png"));
    }
}
