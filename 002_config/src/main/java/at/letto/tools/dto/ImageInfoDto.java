package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Facts about an image: its stored file name, its width (in percent of the page) and the alternative text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageInfoDto {
    private String filename;
    private int imageWidth;
    private String alternate;
}
