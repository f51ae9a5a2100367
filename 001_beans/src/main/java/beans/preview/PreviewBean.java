/*
 * Session-scoped JSF bean that holds the image chosen for a preview and renders it as an HTML img
 * tag. The selImage overloads store the chosen source and null out the others; only the text
 * variant also fills file, with the entry at the given index. getImg checks the sources in the
 * order base64, FileDTO, MoodleFileDTO, then text plus index, and passes the first one set to the
 * matching getImageWeb overload at 100 percent width. Images backed by files are checked and
 * resolved to a URL through the configured image service, while base64 images are embedded
 * directly. The width and unit accessors read and write whichever of fileDTO or file is selected.
 */
package beans.preview;

import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.tools.Cmd;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.dto.IMAGEUNIT;
import at.letto.tools.dto.ImageBase64Dto;
import at.letto.tools.dto.ImageInfoDto;
import at.letto.tools.enums.Breite;

import beans.EditBase;

import conf.Config;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.modelmapper.ModelMapper;
import org.primefaces.event.SlideEndEvent;

@Named("preview")
@SessionScoped
@Data
public class PreviewBean extends EditBase implements Serializable {

    @Inject Config config;

    /**
     * Zoom percentage set by the slider; resetZoomImg puts it back to 100.
     */
    private int zoom         = 100;
    /**
     * Index into text.getFiles(), or -1 when the selection did not come from a text.
     */
    private int selImage     = -1;
    private MoodleTextDTO      text;
    private MoodleFileDTO      file;
    /**
     * Only ever assigned here by clearPreview, which sets it to an empty string.
     */
    private String             imgKennung;
    private FileDTO            fileDTO;
    private ImageBase64Dto     base64img;

    private ModelMapper mapper = new ModelMapper();

    @Override
    @PostConstruct
    public void init() {
        confString("pathImages");
        confString("webPathImages");
    }
    /**
     * The name is md5 plus "." plus extension when both md5 and filename are non-empty, otherwise
     * it comes from the attached ImageDTO; for example md5 "ab12" and extension "png" give
     * "ab12.png". If neither source yields a name, filename stays empty and the service lookup
     * decides the result.
     */
    public String getImageWeb(MoodleFileDTO file, BildAngaben ba, boolean dblClick) {
        if (ba==null) {
            ba = new BildAngaben(file.getTagWidth(), file.getBreite());
        }
        String breite = ba.getBreitenAng();
        String filename = "";
        if (!Cmd.isEmpty(file.getMd5()) && !Cmd.isEmpty(file.getFilename())) {
            filename = file.getMd5() + "." + file.getExtension();
        } else {
            ImageDTO image = file.getImage();
            if (image!=null) {
                filename = image.getMd5()+"."+image.getExtension();
            }
        }
        if (config.getMicroServiceConfiguration().getImageService().existImage(filename)) {
            String url = config.getMicroServiceConfiguration().getImageService().getURL(filename);
            // The argument is overwritten here, so the emitted handler is always ondblclick; the
            // same URL serves as the openImg argument and as src.
            dblClick = true;
            return String.format("<img on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
                    (dblClick?"dbl":""), url, url, escapeHtml(file.getTagTitle()), breite);
        }
        return "";
    }
    /**
     * Uses the stored filename unchanged as the image service key, and escapes it for use as alt
     * text.
     */
    public String  getImageWeb(FileDTO file, BildAngaben ba, boolean dblClick) {
        if (ba==null) ba = new BildAngaben(file.getWidth(), Breite.Prozent);
        String breite = ba.getBreitenAng();
        String filename = file.getFilename();
        if (config.getMicroServiceConfiguration().getImageService().existImage(filename)) {
            String url = config.getMicroServiceConfiguration().getImageService().getURL(filename);
            dblClick = true;
            return String.format("<img on%sclick='openImg(\"%s\")' src=\"%s\" alt=\"%s\" style=\"width:%s;\">",
                    (dblClick?"dbl":""), url, url, escapeHtml(file.getFilename()), breite);
        }
        return "";
    }

    /**
     * Does not check the image service, and the data URI always declares PNG. The emitted tag has
     * no click handler.
     */
    public String  getImageWeb(ImageBase64Dto base64dto, BildAngaben ba, boolean dblClick) {
        ImageInfoDto info = base64dto.getImageInfoDto();
        if (ba==null) ba = new BildAngaben(info.getImageWidth(), Breite.Prozent);
        String breite = ba.getBreitenAng();

        dblClick = true;
        return String.format("<img src=\"data:image/png;base64, %s\" alt=\"%s\" style=\"width:%s;\">",
                escapeHtml(base64dto.getBase64Image()), escapeHtml(info.getAlternate()), breite);
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again. A null input returns null, which String.format prints as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * nr must be a valid index, or List.get throws. Because file is also set, getImg renders this
     * entry through its file branch.
     */
    public void selImage(MoodleTextDTO text, int nr) {
        this.selImage = nr;
        this.text = text;
        this.file = text.getFiles().get(selImage);
        this.fileDTO = null;
        this.base64img = null;
    }
    public void selImage(MoodleFileDTO file) {
        this.text = null;
        this.selImage = -1;
        this.file = file;
        this.fileDTO = null;
        this.base64img = null;
    }

    public void selImage(ImageBase64Dto base64) {
        this.text = null;
        this.selImage = -1;
        this.file = null;
        this.fileDTO = null;
        this.base64img = base64;
    }

    public void selImage(FileDTO file) {
        this.text = null;
        this.selImage = -1;
        this.file = null;
        this.fileDTO = file;
        this.base64img = null;
    }
    /**
     * Leaves selImage and zoom as they are; getImg then returns an empty string because every
     * source is null.
     */
    public void clearPreview() {
        this.file = null;
        this.fileDTO = null;
        this.base64img = null;
        this.text = null;
        this.imgKennung = "";
    }
    /**
     * Any exception thrown while rendering, such as a bad index, yields an empty string.
     */
    public String getImg() {
        try {
            if (base64img!=null) {
                return getImageWeb(base64img, new BildAngaben(100.0, Breite.Prozent), true);
            }
            if (fileDTO!=null) {
                return getImageWeb(fileDTO,new BildAngaben(100.0, Breite.Prozent), true);
            }
            if (file!=null) {
                return getImageWeb(file,new BildAngaben(100.0, Breite.Prozent), true);
            }
            if (selImage<0 || text==null) return "";
            return getImageWeb(text.getFiles().get(selImage), new BildAngaben(100.0, Breite.Prozent), true);
        } catch (Exception e) {
            return "";
        }
    }


    public void setZoomImg(SlideEndEvent event) {
        try {
            // If the cast or the call fails, the exception is ignored and the previous zoom is
            // kept.
            zoom = (int) event.getValue();
        } catch (Exception e) {}
    }

    public void resetZoomImg() {
        zoom = 100;
    }

    public void setTagWidth(double width) {
        if (fileDTO!=null) fileDTO.setWidth(width);
        // The value is truncated for the MoodleFileDTO, so 45.7 becomes 45. If both objects are
        // set, both are updated.
        if (file!=null)    file.setTagWidth( (int) width);
    }

    public double getTagWidth() {
        if (fileDTO!=null) return fileDTO.getWidth();
        if (file!=null)    return file.getTagWidth();
        return 0 ;
    }

    public void setBreite(Breite width) {
        // Prozent maps to percent; every other Breite maps to px.
        if (fileDTO!=null) fileDTO.setUnit(width==Breite.Prozent?IMAGEUNIT.percent:IMAGEUNIT.px);
        if (file!=null) file.setBreite(width);
    }

    public Breite getBreite() {
        // Any unit other than percent reports as Pixel.
        if (fileDTO!=null) return fileDTO.getUnit().equals(IMAGEUNIT.percent)?Breite.Prozent:Breite.Pixel;
        if (file!=null) return file.getBreite();
        return Breite.Prozent;
    }

    /**
     * True exactly while a FileDTO is selected.
     */
    public boolean isDisabled() {
        return fileDTO!=null;
    }

    public boolean isFreehand() {
        if (file==null) return false;
        if (file.getImage() == null) return false;
        try {
            // A null javascript value throws here, and the catch turns that into false.
            return !file.getImage().getJavascript().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every Breite constant, in declaration order.
     */
    public List<Breite> getBreitendefs() {
        return Arrays.asList(Breite.values());
    }
    @Override
    public Config getConfig() {
        return config;
    }
}
