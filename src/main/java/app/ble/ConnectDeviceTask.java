/*
 * Keeps the event id current at construction and writes it to requestId right before the inherited
 * scan-and-connect runs, so later commands cannot swap it.
 */
package app.ble;

/**
 * The command that connects to the addressed device, scanning for it when it is not known yet:
 * the ScanAndConnectTask of the request whose event id the client holds when the command is
 * posted.
 */
public class ConnectDeviceTask extends ScanAndConnectTask {
    public final int event;

    public ConnectDeviceTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
