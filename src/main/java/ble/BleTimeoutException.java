/*
 * Timeout error with the fixed code 100 and a fixed description; it takes no arguments.
 */
package ble;

 /**********************************************
 *
 *        BleTimeoutException
 *
 *
 **********************************************/
public class BleTimeoutException extends BleException {
    public BleTimeoutException() {
        super(100, "Timeout Exception Occurred!");
    }
}
