/*
 * Connects the client to a device, first scanning for it if it is not already in the client's
 * device map. It installs a fresh scan rule on the shared controller. It also sets callbackId to
 * the current request id, so connect and disconnect replies from the listeners go to this request.
 * A known device is connected directly with connectOptions; otherwise a scan is started with the
 * client's scanCallback.
 */
package app.ble;

import app.util3.StringUtils2;

import ble.callback.ScanConnectListener;
import ble.data.BleController;
import ble.scan.BleScanner;
import ble.scan.ScanRule;

import com.clj.fastble.data.BleDevice;

import config.AnswerTypes;

import java.util.UUID;

public class ScanAndConnectTask implements Runnable {
    public final BleClient owner;

    public ScanAndConnectTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BleClient client = owner;
        String curAddress = client.deviceAddress;
        int currentRequestId = client.requestId;
        ScanRule.Builder builder = new ScanRule.Builder();
        // 10 * 60 * 1000 ms gives a ten-minute scan timeout.
        builder.scanTimeout = (10 * 60 * 1000);
        builder.autoConnect = false;
        ScanRule scanRuleConfig = new ScanRule();
        // The MAC filter is set only when the stored address is valid; otherwise no MAC filter is
        // put on the rule.
        if (
                StringUtils2.isValid(client.deviceAddress)) {
            builder.deviceMac = client.deviceAddress;
        }
        builder.applyTo(scanRuleConfig);
        BleController ble = BleController.Holder.instance;
        ble.scanRuleConfig = scanRuleConfig;
        client.callbackId = currentRequestId;
        BleDevice bleDevice = client._bleDevicesMap.get(curAddress);
        if (bleDevice != null) {
            ble.connect(bleDevice, client.connectOptions);
        } else {
            ScanConnectListener callback = client.scanCallback;
            if (callback == null) {
                throw new IllegalArgumentException("BleScanAndConnectCallback can not be Null!");
            }
            // With Bluetooth off, no scan starts, and the callback is told that the scan did not
            // start.
            if (!ble.isBluetoothEnabled()) {
                AnswerTypes.logMessage("Bluetooth not enable!");
                callback.onScanStarted(false);
            } else {
                UUID[] serviceUuids = ble.scanRuleConfig.getServiceUuids();
                String[] names = ble.scanRuleConfig.deviceNames;
                String mac = ble.scanRuleConfig.deviceMac;
                boolean fuzzy = ble.scanRuleConfig.fuzzy;
                long timeOut = ble.scanRuleConfig.scanTimeout;
                BleScanner.Holder.instance.startScan(serviceUuids, names, mac, fuzzy, true, timeOut, callback);
            }
        }
    }
}
