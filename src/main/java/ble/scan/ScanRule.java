/*
 * Holds BLE scan filter settings, with scanTimeout defaulting to 10000. Builder mirrors the same
 * fields, and applyTo overwrites every field of the given rule. The UUID and name arrays are
 * shared by reference rather than copied.
 */
package ble.scan;

import java.util.UUID;

public class ScanRule {

    public UUID[] serviceUuids = null;
    public String[] deviceNames = null;
    public String deviceMac = null;
    public boolean autoConnect = false;
    public boolean fuzzy = false;
    public long scanTimeout = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public static class Builder {

        public UUID[] serviceUuids = null;
        public String[] deviceNames = null;
        public String deviceMac = null;
        public boolean autoConnect = false;
        public boolean fuzzy = false;
        public long scanTimeout = 10000;

        public void applyTo(ScanRule rule) {
            rule.serviceUuids = this.serviceUuids;
            rule.deviceNames = this.deviceNames;
            rule.deviceMac = this.deviceMac;
            rule.autoConnect = this.autoConnect;
            rule.fuzzy = this.fuzzy;
            rule.scanTimeout = this.scanTimeout;
        }
    }
}
