/*
 * Holds only the two limits, converting the expiry to milliseconds once; for example, 5 MINUTES
 * gives 300000.
 */
package cache;

import java.util.concurrent.TimeUnit;

/**
 * A cache of at most maxSize entries that each expire a given time after they were stored.
 */
public class ExpiringCache {
    public final int maxSize;
    public final long expiryMillis;

    public ExpiringCache(int maxSize, long duration, TimeUnit unit) {
        this.maxSize = maxSize;
        this.expiryMillis = unit.toMillis(duration);
    }
}
