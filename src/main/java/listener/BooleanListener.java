/*
 * Receives a changed boolean value through onChanged.
 */
package listener;

public interface BooleanListener {

    void onChanged(boolean value);
}
