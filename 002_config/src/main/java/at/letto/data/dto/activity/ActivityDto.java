/*
 * Lombok bean for an activity with its ids, an optional test or link, and child activities, so
 * activities nest into a tree.
 */
package at.letto.data.dto.activity;

import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.interfaces.NamedDto;
import at.letto.data.dto.tests.TestsBaseDto;
import java.util.List;
import java.util.Vector;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityDto implements NamedDto {

    private Integer id;
    private String name;
    private String typ;
    private Boolean visible;
    private int IDLK;
    private Integer idParentFolder;
    private Integer idTest;
    private Integer idLink;
    private Integer idQuestion;
    private Integer idDokument;
    private Integer idProject;
    private TestsBaseDto test;
    private InetlinksBaseDto link;
    private String dokument;
    /**
     * Starts empty with the no-args constructor; the all-args constructor keeps the list it is
     * given.
     */
    private List<ActivityDto> activities = new Vector<>();

}
