/*
 * Transfer object for one category in an import or export. Besides its own fields it holds its
 * questions and its child categories, which are of this same type, so a whole category tree
 * travels as one nested object; equals and hashCode ignore superclass fields.
 */
package at.letto.export.dto.category;

import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.questions.ExportQuestionV1;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ExportCategoryV1 extends ImportExportDto {

    private int id;
    private String name;
    private int idParent;
    private String einheitenKorrText;
    private String categoryLink;
    private boolean globalCategory;
    private boolean privateCategory;
    private Integer idKompetenz;
    private String level;
    private List<ExportQuestionV1> questions = new Vector<>();
    private List<ExportCategoryV1> categories = new Vector<>();

}
