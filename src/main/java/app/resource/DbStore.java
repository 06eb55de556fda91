package app.resource;

/**
 * The store of one synevel's variables.
 */
public interface DbStore {
}
