/*
 * Declares a one-argument function that maps any object to another.
 */
package app.functions;

/**
 * A function of one argument, as the text joins take it to turn each element into text.
 */
public interface UnaryFunction {

    Object invoke(Object argument);
}
