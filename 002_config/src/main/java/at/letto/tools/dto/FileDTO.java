package at.letto.tools.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored image file with its display width.
 */
@Data
@NoArgsConstructor
public class FileDTO {
    /** stored name in the image service */
    private String filename;
    private double width = 100;
    private IMAGEUNIT unit = IMAGEUNIT.percent;
    /** content as base64, if known */
    private String base64;

    /** File of an image produced as base64 data: name and width (percent) from its info */
    public FileDTO(ImageBase64Dto image) {
        this.base64 = image.getBase64Image();
        ImageInfoDto info = image.getImageInfoDto();
        if (info != null) {
            this.filename = info.getFilename();
            if (info.getImageWidth() > 0) this.width = info.getImageWidth();
        }
    }
}
