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
        this.owner.sendMessage(10);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.owner.messenger = null;
        if (com.evernote.android.job.d_2.h() != null) {
            com.evernote.android.job.d_2.h().a(null);
        }

        this.owner.onDestroy();
    }
}
