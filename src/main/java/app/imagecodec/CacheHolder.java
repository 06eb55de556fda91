/*
 * Wraps either a byte array or a fresh expiring cache in a single untyped value field, so callers
 * must check its type before casting.
 */
package app.imagecodec;

import java.util.concurrent.TimeUnit;

import cache.ExpiringCache;

public class CacheHolder {

	public Object value;

	public CacheHolder(byte[] bytes) {
		this.value = bytes;
	}

	@SuppressWarnings("rawtypes")
	public CacheHolder() {
		this.value = new ExpiringCache(5, (long) 5, TimeUnit.MINUTES);
	}

}
