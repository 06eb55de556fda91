/*
 * Base for BLE error values: a numeric code plus a description, both printed by toString. It is a
 * serializable value, not a Throwable.
 */
package ble;

import java.io.Serializable;

public abstract class BleException implements Serializable {

    public int code;
    public String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { " +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
