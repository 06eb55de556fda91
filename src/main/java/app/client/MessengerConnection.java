/*
 * Links a bound service's lifecycle to the client activity it is given. On connect it wraps the
 * binder in a Messenger, stores it on the owner and sends message code 10. On disconnect it clears
 * that Messenger, cancels scheduled jobs and shuts the owner down.
 */
package app.client;


import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public class MessengerConnection implements ServiceConnection {
    public final ClientMainActivity owner;
    
    public MessengerConnection(ClientMainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.owner.messenger = new Messenger(binder);
        // The Messenger must be stored before this call, since sendMessage runs on the owner.
        this.owner.sendMessage(10);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.owner.messenger = null;
        // Jobs of the job manager are cancelled, if the client made one (instance() throws if not).
        try {
            com.evernote.android.job.JobManager.instance().cancelAll();
        } catch (IllegalStateException noJobManager) {
        }

        // onDestroy is called directly, so the owner's teardown runs on disconnect even though the
        // activity may still be shown.
        this.owner.onDestroy();
    }
}
