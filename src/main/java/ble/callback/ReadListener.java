/*
 * One of the two methods answers a read request, with either the value or the error.
 */
package ble.callback;

import ble.BleException;

/**
 * Listener of one characteristic read.
 */
public abstract class ReadListener {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
