/*
 * Base for readers that load byte blocks by integer index and keep them in a per-instance cache;
 * subclasses supply loadBytes and the other abstract lookups. Once a load for an index returns,
 * later calls for that index are answered from the cache. The typed getters go through
 * loadCachedBytes and wrap any failure in an AppException carrying code 10, the index, the cause
 * and 3.
 */
package app.resource;


import crypto.BlockCipher;
import app.database.CustomIconQuery;
import app.database.NamespaceStore;
import app.database.ReplyReader;
import app.database.VariableReader;
import app.error.AppException;
import app.serial.SerialCodec;
import app.service.Constants;
import app.service.RemoteService;

import java.util.Hashtable;

public abstract class ResourceReader implements Constants
{
	public final Hashtable cache = new Hashtable();
	public final BlockCipher source;

	public ResourceReader(BlockCipher app) {
		this.source = app;
	}

        public abstract byte[] loadBytes(int index) throws Exception;

	public byte[] loadCachedBytes(int index) throws Exception {
		Integer boxed = new Integer(index);
		byte[] result = (byte[]) cache.get(boxed);

		if (result == null) {
			// A load that throws leaves nothing in the cache, so the next call for that index
			// tries again.
			byte[] loaded = loadBytes(index);
			// A null load is cached as EMPTY_BYTES so a missing index is not reloaded on every
			// call; the marker is turned back into null on return.
			result = loaded == null ? EMPTY_BYTES : loaded;
			cache.put(boxed, result);
		}

		return result == EMPTY_BYTES ? null : result;
	}

	public final Boolean getBoolean(int index) throws AppException {
		try {
			byte[] data = loadCachedBytes(index);
			// A missing index gives null instead of a Boolean; otherwise SerialCodec decodes the
			// bytes.
			return data == null ? null : new Boolean(SerialCodec.bytesToBoolean(data));
		} catch (Exception e) {
			throw new AppException((short) 10, index, e, (byte) 3);
		}
	}

	/**
	 * This method declares no checked exception, which compiles only because AppException is
	 * unchecked. A missing index gives null, as loadCachedBytes does.
	 */
	public final byte[] getBytesOrThrow(int index) {
		try {
			return loadCachedBytes(index);
		} catch (Exception e) {
			throw new AppException((short) 10, index, e, (byte) 3);
		}
	}

	public abstract int[] getOffsets() throws Exception;
	public abstract DbSession getInfo() throws Exception;
	public abstract String[] listNames() throws Exception;
	public abstract String[] listPaths() throws Exception;

	public abstract int[] parseOffsets(byte[] data) throws Exception;

	public abstract DbStore getEntry(int idx)  throws Exception;
	public abstract VariableReader getFile(int idx) throws Exception;
	public abstract VariableReader findFile(String name ) throws Exception;
	public abstract ReplyReader[] listFiles() throws Exception;
	public abstract NamespaceStore lookupNode(String name) throws Exception;
	public abstract CustomIconQuery getRoot();
	public abstract void release();
	public abstract RemoteService getHeader();	
}
