/*
 * Copies the event id held at construction back into requestId when run starts, so the
 * characteristic list answers the request that posted it.
 */
package app.ble;

/**
 * The command that lists the characteristics of the addressed service: the ParseConnectTask of
 * the request whose event id the client holds when the command is posted.
 */
public class ListCharacteristicsTask extends ParseConnectTask {
    public final int event;

    public ListCharacteristicsTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
