/*
 * Runs a Bluetooth discovery for a BluetoothScanner. It stores the default adapter on the owner,
 * asks BluetoothEnabler to switch the adapter on if needed, starts discovery, then polls the
 * shared stopped flag every 100 ms, ending the scan after two minutes without activity.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;

public class DiscoveryThread extends Thread {
    public final BluetoothScanner owner;

    public DiscoveryThread( BluetoothScanner scanner ) {
        super();
        owner = scanner;
    }

    @Override
    public void run() {
        owner.adapter = BluetoothAdapter.getDefaultAdapter();

        if ( owner.adapter == null )
        {
            owner.stop();
        }
        else
        {
            boolean enabled = true;

            if ( owner.adapter.isEnabled() == false )
            {
                enabled = false;
                BluetoothEnabler be = BluetoothEnabler.getInstance();
                be.requestEnable();

                // Spins on isFinished until the enable request resolves.
                while ( be.isFinished() == false )
                {
                }

                // If enabling failed, stopped is set and discovery is not started in this run.
                if ( be.isSuccess() == false )
                    BluetoothScanner.stopped = true;
                else
                    enabled = true;
            }

            if ( enabled )
            {
                boolean started = owner.adapter.startDiscovery();

                if ( started == false )
                {
                    owner.stop();
                }
                else
                {

                    // Example: lastActivity 10000 and now 130001 give 120001, over 120000, so stop
                    // sets stopped and the loop ends.
                    while ( BluetoothScanner.stopped == false )
                    {
                        // stop after two minutes without activity
                        if ( ( System.currentTimeMillis() - owner.lastActivity ) > 120000L )
                        {
                            owner.stop();
                        }

                        try {
                            Thread.sleep( 100L );
                        } catch (Exception ee) {
                        }
                    }

                    BluetoothScanner.stopped = true;
                }
            }
        }
    }
}
