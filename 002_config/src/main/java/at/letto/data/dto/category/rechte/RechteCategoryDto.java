/*
 * Lombok bean with read, write and admin flags of one user on one category, plus idUser and a user
 * string.
 */
package at.letto.data.dto.category.rechte;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RechteCategoryDto {

    private int id;
    private int idUser;
    private int idCat;
    private boolean read;
    private boolean write;
    private boolean admin;
    private String user;

}
