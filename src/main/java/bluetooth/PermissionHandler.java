/*
 * Starts a scan once Bluetooth permissions are granted, or marks the owning scanner denied and
 * stopped. The start runs while holding the scanner's lock.
 */
package bluetooth;

import android.content.IntentFilter;

import app.client.ClientProxy;
import app.permission.PermissionCallback;

public class PermissionHandler implements PermissionCallback
{
    public final BluetoothScanner owner;

    public PermissionHandler( BluetoothScanner scanner ) { owner = scanner; }

    @Override
    public void allPermissionsGranted()
    {
        synchronized ( owner )
        {
            owner.devices.clear();
            // lastActivity and stopped are set before the thread starts; otherwise its loop could
            // exit at once or time out against a stale time.
            owner.lastActivity = System.currentTimeMillis();
            BluetoothScanner.stopped = false;
            ClientProxy client = ClientProxy.getInstance();
            IntentFilter filter = new IntentFilter( "android.bluetooth.device.action.FOUND" );
            filter.addAction( "android.bluetooth.adapter.action.DISCOVERY_FINISHED" );
            client.getActivity().registerReceiver( client.bluetoothReceiver, filter );
            // Set so BluetoothScanner.stop can recognise this scanner and clear it.
            client.bluetoothListener = owner;
            owner.thread = new DiscoveryThread( owner );
            owner.thread.start();
            try {
                Thread.currentThread();
                Thread.sleep( 500L );
            } catch (Exception ee) {
            }
        }
    }

    @Override
    public void permissionsDenied( String[] deniedPermissions )
    {
        owner.denied = true;
        BluetoothScanner.stopped = true;
    }
}
