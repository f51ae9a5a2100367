package at.letto.data.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ein Ergebnis-Objekt mit Meldung: ok, wenn die Meldung leer ist */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjAndMsg<T> {

    public T object;
    private String msg = "";

    public boolean isOk() {
        return msg == null || msg.isEmpty();
    }
}
