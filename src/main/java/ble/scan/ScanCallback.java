/*
 * Runs one LE scan's results across three threads. The adapter calls onLeScan, which stamps each
 * sighting with the time and posts it to the BleScanThread work handler. There, handleResult
 * filters the sighting and drops repeats, and every report to the subclass is posted to the main
 * looper. prepare must run before each scan, because it sets the filters and starts the work
 * thread. setScanning then opens the gate that onLeScan checks and arms the timeout. Every stop
 * goes through BleScanner.Holder.instance.stopScan.
 */
package ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.data.BleDevice;

import ble.listener.ScanEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter's LE scan callback for one scan: filters each sighting by address and name on a work
 * thread, keeps the matching devices in scanResults and reports them on the main thread. A scan that
 * connects ends at its first match; any scan ends when its time is up.
 */
public abstract class ScanCallback implements BluetoothAdapter.LeScanCallback {

    public String[] deviceNames;
    public String deviceMac;
    public boolean fuzzy;
    public boolean useNewApi;
    public long timeOut;
    public ScanEventListener callback;
    /**
     * Written by setScanning and read in onLeScan on the adapter's callback thread and in the stop
     * task on the main thread, so volatile makes each write visible to the other threads.
     */
    public volatile boolean scanning;
    /**
     * Every check and add in handleResult holds synchronized(this), so two sightings of one
     * address cannot both be added.
     */
    public List<BleDevice> scanResults = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This first thread is never started; prepare replaces it and starts the new one, and
     * workHandler stays null until then.
     */
    public HandlerThread scanThread = new HandlerThread("BleScanThread");
    public Handler workHandler;

    public abstract void onScanStarted(boolean success);

    public abstract void onDeviceFound(BleDevice bleDevice);

    public abstract void onScanning(BleDevice result);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /**
     * Takes the filters of the next scan and starts its work thread.
     */
    public final void prepare(String[] deviceNames, String deviceMac, boolean fuzzy, boolean useNewApi,
                              long timeOut, ScanEventListener callback) {
        this.deviceNames = deviceNames;
        this.deviceMac = deviceMac;
        this.fuzzy = fuzzy;
        this.useNewApi = useNewApi;
        this.timeOut = timeOut;
        this.callback = callback;
        // A new list, so the list handed to the previous scan's finish report stays as it was.
        this.scanResults = new ArrayList<>();
        scanThread = new HandlerThread("BleScanThread");
        scanThread.start();
        // getLooper waits until the started thread has its looper, so the handler can be built
        // right away.
        workHandler = new Handler(scanThread.getLooper());
    }

    /**
     * Reports whether the scan started and, if it did, ends it after timeOut milliseconds.
     */
    public final void setScanning(final boolean success) {
        // Set before the start report is posted, so sightings that arrive while that report waits
        // in the main queue are already accepted.
        scanning = success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onScanStarted(success);
            }
        });
        // A timeOut of 0 or less arms no timer, so such a scan ends only at a match (useNewApi) or
        // when stopped elsewhere.
        if (success && timeOut > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleScanner.Holder.instance.stopScan();
                }
            }, timeOut);
        }
        if (!success) {
            // A failed start never feeds the work thread, so its looper is quit here.
            scanThread.quit();
        }
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Sightings that arrive before setScanning(true) or after the flag drops are discarded
        // without reaching the work thread.
        if (!scanning || device == null) {
            return;
        }
        // The time is taken on the callback thread, so a wait in the work queue does not shift the
        // stamp.
        final long time = System.currentTimeMillis();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResult(new BleDevice(device, rssi, scanRecord, time));
            }
        });
    }

    public final void handleResult(final BleDevice bleDevice) {
        if (!matches(bleDevice)) {
            return;
        }
        // Posted before the duplicate check, so onDeviceFound runs for every matching sighting,
        // repeats included.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDeviceFound(bleDevice);
            }
        });
        // Duplicates are judged by exact MAC string; a second sighting of a known address returns
        // here and its newer signal strength and record are not kept.
        synchronized (this) {
            for (BleDevice known : scanResults) {
                if (known.getMac().equals(bleDevice.getMac())) {
                    return;
                }
            }
            scanResults.add(bleDevice);
        }
        // Runs only for an address seen for the first time in this scan.
        mainHandler.post(new DeviceCallbackTask(this, bleDevice));
        if (useNewApi) {
            // the device to connect to is found
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Several matches can queue a stop before the first stop runs; the check lets
                    // only one of them call stopScan, as long as stopping clears scanning.
                    if (scanning) {
                        BleScanner.Holder.instance.stopScan();
                    }
                }
            });
        }
    }

    /**
     * A device passes when it has the wanted address (any case) and, if names are given, one of
     * them: the whole name, or a part of it when the scan is fuzzy.
     */
    public final boolean matches(BleDevice bleDevice) {
        if (!TextUtils.isEmpty(deviceMac) && !deviceMac.equalsIgnoreCase(bleDevice.getMac())) {
            return false;
        }
        if (deviceNames != null && deviceNames.length > 0) {
            String name = bleDevice.getName();
            if (name == null) {
                return false;
            }
            for (String wanted : deviceNames) {
                if (fuzzy ? name.contains(wanted) : name.equals(wanted)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
