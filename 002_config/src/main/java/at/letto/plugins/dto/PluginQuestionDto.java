package at.letto.plugins.dto;

import at.letto.math.dto.VarHashDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A question as a plugin sees it: data, Maxima code, images and the variables of one dataset number.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginQuestionDto {
    private long id;
    private String name;
    /** Maxima definitions of the server */
    private String maximaDefs;
    /** Moodle Maxima macros of the server */
    private String moodlemac;
    private double points;
    private List<PluginSubQuestionDto> subQuestions;
    /** Maxima code of the question */
    private String maxima;
    /** stored names "md5.ext" of the images of the question */
    private List<String> images;
    /** number of the dataset the variables belong to */
    private int dsNr;
    private VarHashDto vars;
    private VarHashDto cvars;
    private VarHashDto varsMaxima;
    private VarHashDto mvars;
}
