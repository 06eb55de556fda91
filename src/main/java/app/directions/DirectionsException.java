/*
 * Checked exception that carries only a message, raised when a route fetch fails or comes back
 * empty.
 */
package app.directions;

public class DirectionsException extends Exception
{
    public DirectionsException(String s) {
        super(s);
    }

}
