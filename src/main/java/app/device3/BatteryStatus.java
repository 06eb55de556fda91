/*
 * Immutable charging flag and charge level, with a shared UNKNOWN value that reports not charging
 * at level 1.
 */
package app.device3;

/**
 * State of the battery
 */
public final class BatteryStatus {

    public static final BatteryStatus UNKNOWN = new BatteryStatus(false, 1f);

    public final boolean charging;
    public final float level;

    public BatteryStatus(boolean charging, float level) {
        this.charging = charging;
        this.level = level;
    }
}
