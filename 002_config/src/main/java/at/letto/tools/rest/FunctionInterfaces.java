package at.letto.tools.rest;

/** Functional interfaces with more parameters than java.util.function offers. */
public class FunctionInterfaces {

    @FunctionalInterface
    public interface ThreeParameterFunction<A, B, C, R> {
        R apply(A a, B b, C c);
    }
}
