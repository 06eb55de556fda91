/*
 * The event id is frozen when the task is built and copied into requestId as run starts, before
 * the inherited disconnect work.
 */
package app.ble;

/**
 * The command that disconnects the addressed device, or every device when none is addressed: the
 * DisconnectTask of the request whose event id the client holds when the command is posted.
 */
public class DisconnectDeviceTask extends DisconnectTask {
    public final int event;

    public DisconnectDeviceTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
