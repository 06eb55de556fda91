/*
 * Restores its construction-time event id into requestId just before service discovery runs, even
 * if event has changed since posting.
 */
package app.ble;

/**
 * The command that lists the services of the connected device: the DiscoverServicesTask of the
 * request whose event id the client holds when the command is posted.
 */
public class ListServicesTask extends DiscoverServicesTask {
    public final int event;

    public ListServicesTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
