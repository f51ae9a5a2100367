package at.letto.data.dto.question;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Vector;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** Definition eines Datensatzes (einer Variablen) einer Frage mit ihren generierten Werten */
@Data
@NoArgsConstructor
public class DatasetDefinitionDTO {

    /** Typ der Werte eines Datensatzes, bestimmt durch das Präfix des Zahlenbereichs */
    public enum DATASETTYPE { INT, DOUBLE, COMPLEX, COMPLEXKAR, COMPLEXPOL, VECTOR, MATRIX, REGULARMATRIX, STRING, REGEXP, SORTEDINT, SORTEDFLOAT, SORTEDSTRING }

    private long id;
    private String name = "";
    private String zahlenbereich = "";
    private String einheit = "";
    /** generierte Werte, mit ; getrennt */
    private String items = "";
    private String status;
    private String type;
    private String distribution;
    private String minimum;
    private String maximum;
    private String decimals;
    private int itemcount;
    private int ziffern;

    /** Zwischenspeicher der zerlegten items */
    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private transient Vector<String> dataset_items;

    @JsonIgnore @ToString.Exclude @EqualsAndHashCode.Exclude
    private QuestionDTO parent;
}
