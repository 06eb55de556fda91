/*
 * Error with code 102 that carries a description supplied by the caller.
 */
package ble;

public class DescriptionException extends BleException {

    public DescriptionException(String description) {
        super(100 + 2, description);
    }
}
