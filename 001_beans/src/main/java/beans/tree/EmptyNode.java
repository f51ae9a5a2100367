package beans.tree;

import at.letto.data.dto.interfaces.NamedDto;

import lombok.Getter;

/**
 * The data of a tree node that stands for no DTO (e.g. "Dashboard"). Its ids are negative, so they
 * never collide with the ids of DTOs.
 */
@Getter
public class EmptyNode implements NamedDto {

    /** counts the nodes made since the last reset */
    public static int counter = 0;

    private final String name;
    private final int id;

    public EmptyNode(String name) {
        this.name = name;
        this.id = -(++counter);
    }
}
