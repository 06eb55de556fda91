/*
 * Asks the user, from a background thread, to turn Bluetooth on, and lets callers poll the
 * outcome. getInstance gives one shared object; requestEnable resets finished and success, then
 * starts a thread that on Android S and later first blocks for the connect permission, then
 * launches the system enable activity. The thread stays alive until finished is true.
 */
package bluetooth;

import android.content.Intent;
import android.os.Build;

import app.client.ClientProxy;
import app.permission.BlockingPermissionCallback;

import logging.Logger;

import listener.EnableListener;

/**
 * Sets the app to request the bluetooth to enable.
 */
public class BluetoothEnabler implements EnableListener
{
    public static BluetoothEnabler instance = null;
    public volatile Thread thread;
    public volatile boolean finished = false, success = false;

    public static synchronized BluetoothEnabler getInstance()
    {
        if ( instance == null )
            instance = new BluetoothEnabler();

        return instance;
    }

    public synchronized void requestEnable()
    {
        // Reset before the thread starts so a poller never sees the previous request's result.
        finished = false;
        success = false;
        thread = new Thread()
        {
            @Override
            public void run()
            {
                long clock = System.currentTimeMillis();
                ClientProxy proxy = ClientProxy.getInstance();

                try
                {
                    boolean permissionsGranted = true;

                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
                        permissionsGranted = BlockingPermissionCallback.requestPermissionsBlocking( new String[] { "android.permission.BLUETOOTH_CONNECT" }, ClientProxy.getInstance().getActivity() );

                    if (permissionsGranted)
                    {
                        // The proxy holds this object as callbackTwo while the activity, started
                        // with request code 2, runs.
                        proxy.callbackTwo = BluetoothEnabler.this;
                        Intent intent = new Intent( "android.bluetooth.adapter.action.REQUEST_ENABLE" );
                        proxy.getActivity().startActivityForResult( intent, 2 );
                        proxy.imageStarted2 = true;
                    }
                    else
                        finished = true;
                }
                catch ( Exception ee )
                {
                    Logger.logError( ee, new StringBuilder( "Couldn't start bluetooth activity. Error: " ), "BLUETOOTH" );
                    finished = true;
                }

                // Only the denial and error paths above set finished; after a launch it must be
                // set through the public field, or this loop keeps sleeping in 100 ms steps.
                while ( finished == false )
                {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ee) {
                    }
                }
            }
        };

        thread.start();
    }

    public boolean isFinished() { return finished; }
    public boolean isSuccess() { return success; }
}
