/*
 * Unchecked exception that the JSON reader throws for malformed input; it carries only a message.
 */
package app.json;

public class JsonException extends RuntimeException {
    public JsonException(String message) {
        super(message);
    }
}
