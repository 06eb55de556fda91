/*
 * Thirteen BLE command kinds, INIT last; since dispatch uses ordinals, a new constant belongs
 * after INIT.
 */
package app.ble;

/**
 * The BLE commands of a script, by the name that its JSON "operation" carries. ConnectionManager
 * dispatches them by ordinal, so the order is fixed.
 */
public enum BleOperation {
    SCANSTART,
    SCANSTOP,
    DEVICECONNECT,
    DEVICEDISCONNECT,
    SERVICESLIST,
    CHARACTERISTICSLIST,
    CHARACTERISTICREAD,
    CHARACTERISTICWRITE,
    CHARACTERISTICNOTIFY,
    REGISTERNOTIFICATION,
    UPDATENOTIFICATION,
    ERROR,
    INIT
}
