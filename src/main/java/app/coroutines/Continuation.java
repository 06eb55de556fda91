package app.coroutines;

/**
 * A continuation of type `T`.
 */
public interface Continuation<T> {
    /**
     * Returns the context of this continuation.
     */
    OptionsContext getContext();

    /**
     * Resumes execution with the given result.
     */
    void resumeWith(Object result);
}
