/*
 * Carries the posting command's event id into requestId when run starts, before the inherited
 * notification switch-off answers.
 */
package app.ble;

/**
 * The command that switches off the notifications of the addressed characteristic: the
 * ParseWriteTask of the request whose event id the client holds when the command is posted.
 */
public class UpdateNotificationTask extends ParseWriteTask {
    public final int event;

    public UpdateNotificationTask(BleClient owner) {
        super(owner);
        this.event = owner.event;
    }

    @Override
    public void run() {
        owner.requestId = event;
        super.run();
    }
}
