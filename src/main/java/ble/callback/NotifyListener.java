/*
 * onNotifySuccess or onNotifyFailure follows setNotify; after that, onCharacteristicChanged fires
 * with each notified value while notifications stay on.
 */
package ble.callback;

import ble.BleException;

/**
 * Listener of a characteristic notification: whether it was switched on, and each new value.
 */
public abstract class NotifyListener {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
