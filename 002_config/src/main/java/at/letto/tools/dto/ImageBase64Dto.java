package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An image as base64 data together with its info.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageBase64Dto {
    private String base64Image;
    private ImageInfoDto imageInfoDto;
}
