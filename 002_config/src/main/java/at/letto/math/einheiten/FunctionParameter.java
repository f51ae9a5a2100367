package at.letto.math.einheiten;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/** A parameter of an answer that is a function, e.g. t in s for u(t); written as fp(t:s) in a target unit. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FunctionParameter implements Serializable {
    private String name;
    private String einheit;

    @Override
    public String toString() { return "fp(" + name + ":" + (einheit == null ? "" : einheit) + ")"; }
}
