/*
 * Freezes the event at construction and sets requestId from it as run begins, ahead of the
 * inherited read.
 */
package app.ble;

/**
 * The command that reads the addressed characteristic: the ParseReadTask of the request whose
 * event id the client holds when the command is posted.
 */
public class ReadCharacteristicTask extends ParseReadTask {
    public final int event;

    public ReadCharacteristicTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
