package app.coroutines;

/**
 * The context of a continuation: a set of elements, each found by its key.
 */
public interface OptionsContext {

    /** The key of an element of the type E. */
    interface Key<E extends Element> {
    }

    /** An element of a context, which is a context of itself alone. */
    interface Element extends OptionsContext {
    }
}
