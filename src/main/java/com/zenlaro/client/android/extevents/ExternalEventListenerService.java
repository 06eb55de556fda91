/*
 * Bound service that relays messages among clients through one published Messenger: a message with
 * what 1111 registers its replyTo, 2222 unregisters it, and any other message is copied to every
 * registered client. A registered sender also receives its own relayed messages.
 */
package com.zenlaro.client.android.extevents;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class ExternalEventListenerService extends Service {

    public ArrayList<Messenger> clients = new ArrayList<>();    // Keeps track of all current registered clients.
    
    /**
     * Handles incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                
                case 1111: // add client
                    clients.add(msg.replyTo);
                    break;

                case 2222: // remove client
                    clients.remove(msg.replyTo);
                    break;

                default:

                    // Walking backwards lets a dead client be removed at index i without shifting
                    // the clients still to be visited.
                    for (int i = clients.size() - 1; i >= 0; i--) {

                        try {
                            // Each client gets its own copy, because a single Message instance
                            // cannot be handed to several targets.
                            clients.get(i).send(Message.obtain(msg));
                        } catch (RemoteException e) {
                            // The client is dead.  Remove it from the list.
                            clients.remove(i);
                        }
                    }
            }
        }
    }

    public Handler handler = new IncomingHandler();

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    public final Messenger messenger = new Messenger(handler);

    @Override public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
