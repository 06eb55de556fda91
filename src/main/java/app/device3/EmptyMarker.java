package app.device3;

/**
 * Interface with a shared default instance.
 */
public interface EmptyMarker {

    /**
     * Shared stateless instance, so callers need not create their own.
     */
    EmptyMarker INSTANCE = new EmptyMarker() {
    };
}
