/*
 * GATT error with code 101 that keeps the status it was given; toString puts that status in front
 * of the base code and description.
 */
package ble;

/**********************************************
 *
 *        GattException
 *
 *
 **********************************************/
public class GattStatusException extends BleException {

    public int gattStatus;

    public GattStatusException(int status) {
        super(100 + 1, "Gatt Exception Occurred! ");
        gattStatus = status;
    }

    @Override
    public String toString() {
        return "GattException{" +
                "gattStatus=" + gattStatus +
                '}' + " " + super.toString();
    }

}
