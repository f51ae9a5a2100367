package at.letto.plugins.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Subquestion of a question as a plugin sees it */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PluginSubQuestionDto {
    private String name;
    private double grade;
}
