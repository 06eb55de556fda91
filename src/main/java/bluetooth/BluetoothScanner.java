package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;

import app.client.ClientProxy;

import listener.BluetoothListener;
import listener.DeviceDiscoveryListener;

import java.util.Hashtable;

/**
 * Scanner for bluetooth connections.
 */
public class BluetoothScanner implements BluetoothListener
{
    public static BluetoothScanner instance = null;
    public volatile Hashtable<String, String> devices = new Hashtable<String, String>();
    /**
     * The same table as devices: the client's receiver puts each found device's name in it, by
     * its address without colons.
     */
    public final Hashtable<String, String> deviceNames = devices;
    /**
     * Static, so it is shared by all scanner instances and read by the discovery thread.
     */
    public static volatile boolean stopped = false;
    public volatile Thread thread;
    /**
     * Compared against the clock for the two-minute idle timeout; set when permissions are
     * granted.
     */
    public long lastActivity;
    public boolean denied = false;

    public BluetoothAdapter adapter;

    public void stop()
    {
        // Set first so the discovery loop exits even if a later step throws.
        stopped = true;

        if ( adapter != null && adapter.isDiscovering() )
            adapter.cancelDiscovery();

        ClientProxy proxy = ClientProxy.getInstance();
        DeviceDiscoveryListener listener = proxy.bluetoothListener;
        // The shared listener is cleared only when it still points at this scanner.
        if ( listener != null && listener.equals( this ) )
            proxy.bluetoothListener = null;

        try {
            BroadcastReceiver receiver = proxy.bluetoothReceiver;
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed.
            if ( receiver != null )
                proxy.getActivity().unregisterReceiver( receiver );
        } catch (Exception ee) {
        }

        try {
            Thread.currentThread();
            // Blocks the caller for 1.5 s; when called from the discovery thread, that thread
            // sleeps too.
            Thread.sleep(1500);
        } catch (Exception ee) {
        }

        thread = null;
    }

    /**
     * The adapter has finished its discovery: the scan ends.
     */
    public void onDiscoveryFinished()
    {
        stop();
    }
}
