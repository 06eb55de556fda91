package connection;

/**
 * A route of a connection; app.script.TextBuffer keeps a set of them.
 */
public class ConnectionRoute {
}
