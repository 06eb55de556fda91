package app.functions;

/**
 * TODO
 */
public interface UnaryFunction {
}
