package at.letto.data.dto.question;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Bild am Image-Service (md5.extension), optional mit Javascript (dynamisches Bild) */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageDTO {

    private String md5 = "";
    private String extension = "";
    private String javascript = "";
}
