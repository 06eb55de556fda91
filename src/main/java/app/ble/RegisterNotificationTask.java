/*
 * Stores the event id seen at construction and puts it into requestId before the inherited
 * notification setup runs.
 */
package app.ble;

/**
 * The command that switches on the notifications of the addressed characteristic: the
 * ParseNotifyTask of the request whose event id the client holds when the command is posted.
 */
public class RegisterNotificationTask extends ParseNotifyTask {
    public final int event;

    public RegisterNotificationTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
