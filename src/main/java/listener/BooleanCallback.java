/*
 * Receives one boolean result through onResult.
 */
package listener;

public interface BooleanCallback {

    void onResult(boolean result);
}
