package app.resource;

/**
 * An open session on the master data database.
 */
public interface DbSession {
}
