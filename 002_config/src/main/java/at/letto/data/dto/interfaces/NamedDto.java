package at.letto.data.dto.interfaces;

/** Ein DTO mit einem Namen, der zB als Bezeichnung eines Baumknotens angezeigt wird */
public interface NamedDto {
    String getName();
}
