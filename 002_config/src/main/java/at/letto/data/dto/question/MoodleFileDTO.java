/*
 * Lombok bean for one file of a MoodleTextDTO, with md5 and extension, an optional ImageDTO and
 * attributes for its image tag.
 */
package at.letto.data.dto.question;

import at.letto.tools.enums.Breite;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Eine Datei (Bild) eines Fragetextes mit den Attributen des Image-Tags */
@Data
@NoArgsConstructor
public class MoodleFileDTO {

    private long id;
    private String filename = "";
    private String md5 = "";
    private String extension = "";
    private ImageDTO image;
    /**
     * The width defaults to 100 in the unit Breite.Prozent.
     */
    private int tagWidth = 100;
    private Breite breite = Breite.Prozent;
    private String tagHeight = "";
    private String tagTitle = "";
    private String tagAlt = "";
    private String tagStyle = "";

    /**
     * Left out of JSON, toString and equals/hashCode, so these do not follow the back reference.
     */
    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private MoodleTextDTO parent;

    /**
     * Sets only the parent; every other field keeps its default.
     */
    public MoodleFileDTO(MoodleTextDTO parent) {
        this.parent = parent;
    }
}
