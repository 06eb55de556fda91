/*
 * Runs one BLE scan at a time through a process-wide singleton and routes scan events to the
 * caller's listener. startScan refuses any call unless the state is idle; otherwise it prepares
 * the shared ScanCallback with the filter and listener and starts the adapter scan. stopScan stops
 * the scan, clears pending handler work and posts the finish event to the main thread. The
 * callback serves two listener kinds. A ScanListener receives each scanned device and the full
 * result list. A ScanConnectListener receives only the first result, which is then connected
 * automatically after a short delay.
 */
package ble.scan;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.data.BleDevice;

import app.scan.ScanState;
import ble.data.BleController;
import ble.callback.ScanConnectListener;
import ble.listener.ScanEventListener;
import ble.callback.ScanListener;
import config.AnswerTypes;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner {

    /**
     * Holder idiom: the instance is built when Holder is first loaded, which the JVM does once and
     * under its class-initialization lock.
     */
    public static class Holder {
        public static final BleScanner instance = new BleScanner();
    }

    /**
     * Only startScan and stopScan change this, both while holding the instance lock.
     */
    public ScanState state = ScanState.STATE_IDLE;

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanning(BleDevice result) {
            if (scanCallback.useNewApi) {
                ScanConnectListener callback = (ScanConnectListener) scanCallback.callback;
            } else {
                ScanListener callback = (ScanListener) scanCallback.callback;
                if (callback != null) {
                    callback.onScanning(result);
                }
            }
        }

        @Override
        public void onScanFinished(final List<BleDevice> scanResultList) {
            // prepare sets useNewApi and callback for the current scan, and the cast depends on
            // the listener type matching that flag.
            if (scanCallback.useNewApi) {
                ScanConnectListener callback = (ScanConnectListener) scanCallback.callback;
                // A null or empty result list is reported as onScanFinished(null), and no
                // connection is attempted.
                if (scanResultList == null || scanResultList.size() < 1) {
                    if (callback != null) {
                        callback.onScanFinished(null);
                    }
                } else {

                    if (callback != null) {
                        callback.onScanFinished(scanResultList.get(0));
                    }

                    final ScanConnectListener finalCallback = callback;
                    // The connection to the first device starts on the main thread 100 ms after
                    // the finish callback.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleController.Holder.instance.connect(scanResultList.get(0), finalCallback);
                        }
                    }, 100);
                }
            } else {
                ScanListener callback = (ScanListener) scanCallback.callback;
                if (callback != null) {
                    callback.onScanFinished(scanResultList);
                }
            }
        }

        @Override
        public void onScanStarted(boolean success) {
            // Start and device-found events are declared on the common ScanEventListener, so both
            // listener kinds receive them without a cast.
            ScanEventListener callback = scanCallback.callback;
            if (callback != null) {
                callback.onScanStarted(success);
            }
        }

        @Override
        public void onDeviceFound(BleDevice bleDevice) {
            ScanEventListener callback = scanCallback.callback;
            if (callback != null) {
                callback.onDeviceFound(bleDevice);
            }
        }
    };

    public final synchronized void startScan(UUID[] serviceUuids, String[] deviceNames, String deviceMac, boolean isAutoConnect,
                                             boolean isFuzzy, long timeOut, ScanEventListener callback) {
        // A second start during a scan is refused and reported to the new listener as
        // onScanStarted(false); the running scan is left as it is.
        if (state != ScanState.STATE_IDLE) {
            if (AnswerTypes.debug)
                Log.w("FastBle", "scan action already exists, complete the previous scan action first");
            if (callback != null) {
                callback.onScanStarted(false);
            }
            return;
        }
        scanCallback.prepare(deviceNames, deviceMac, isAutoConnect, isFuzzy, timeOut, callback);
        boolean success = BleController.Holder.instance.adapter.startLeScan(serviceUuids, scanCallback);
        // If the adapter refuses to start, the state stays idle so a later startScan can try
        // again.
        state = success ? ScanState.STATE_SCANNING : ScanState.STATE_IDLE;
        scanCallback.setScanning(success);
    }

    public synchronized void stopScan() {
        BleController.Holder.instance.adapter.stopLeScan(scanCallback);
        state = ScanState.STATE_IDLE;
        scanCallback.scanning = false;
        scanCallback.scanThread.quit();
        // Pending main and work handler messages are cleared before the finish task is posted, so
        // queued work is dropped while the finish task still runs.
        scanCallback.mainHandler.removeCallbacksAndMessages(null);
        scanCallback.workHandler.removeCallbacksAndMessages(null);
        scanCallback.mainHandler.post(new ScanFinishTask(scanCallback));
    }
}
