/*
 * Runs one synchronization at a time on a background worker thread. start2 resets the counters and
 * records the mode, ids, delays and change log, decides whether a full sync is needed, and starts
 * run. run then loops over attempts inside store transactions: it checks network quality through
 * SyncQoS, builds a payload with SyncPayloadBuilder, posts it over HttpDataConnection, and hands
 * the reply to DownloadProcessor, saving received and deleted items after each pass. The state,
 * cancelLevel and messages fields are shared between the worker and callers of getStatusText,
 * cancel and requestState. After the loop, cleanupMasterdata settles the stores and pending items.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;

import app.access.DataAccessManager;
import app.client.PropertiesStore;
import app.codec.MasterdataInfoRecord;
import app.core.AppContext;
import app.core.HttpDataConnection;
import app.core.NetworkMonitor;
import app.core.Translator;
import app.dispatch.AppConfig;
import app.dispatch.AttributeSource;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.io.ConnectionInfo;
import app.io.TransferListener;
import app.io.TransportHolder;
import app.list.ListManager;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.masterdata.IdNamePair;
import app.masterdata.Synevel;
import app.sync.SyncMessage;
import app.network.NetworkInfo2;
import app.records.RecordTable;
import app.service.RemoteService;
import app.store.AbstractRecordStore;
import app.storage.MasterdataStore;
import app.sync.qos.RateMonitor;
import app.sync.qos.SyncQoS;
import app.util3.StringUtils2;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncManager implements Runnable, SyncCallbacks, TransferListener {

	/**
	 * Values 0 to 7 mark a sync in progress. getStatusText treats any state of 266 or more as
	 * finished, and that includes the aborted code and every error code.
	 */
	private static final int SYNC_STATE_WAITING = 0;
	private static final int SYNC_STATE_STARTING1 = 1;
	private static final int SYNC_STATE_STARTING2 = 2;
	private static final int SYNC_STATE_STARTING3 = 3;
	private static final int SYNC_STATE_CONNECTING = 4;
	private static final int SYNC_STATE_UPLOADING = 5;
	private static final int SYNC_STATE_DOWNLOADING = 6;
	private static final int SYNC_STATE_WAITING_SERVER = 7;

	private static final int SYNC_STATE_SUCCESS = 266;

	private static final int SYNC_STATE_ERROR_NETWK = 800;
	private static final int SYNC_STATE_ERROR_SIGNA = 277;
	private static final int SYNC_STATE_ERROR_HTTP  = 799;
	private static final int SYNC_STATE_ERROR_SYNC  = 798;
	private static final int SYNC_STATE_ERROR_OTHER = 801;

	private static final int SYNC_STATE_ABORTED      = 276;

	/**
	 * Because attempts starts at 1, run sets the aborted state on the pass where attempts reaches
	 * 50001.
	 */
	private static final int SYNC_MAX_ATTEMPTS = 50000;


	public final AppConfig clock;
	public final AbstractRecordStore localStore;
	public final ServiceManager settings;
	public final ListManager masterdata;
	public final AppSettings syncState;
	public final AttributeSource prefs;
	public final StartupDelegate errors;
	public final Translator strings;
	public final TransportHolder transport;
	public final String[] urls;
	public final RemoteService history;


	/**
	 * Set by start2 and cleared at the end of run. isIdle reports null as idle, and reset drops it
	 * only when the thread is no longer alive.
	 */
	public volatile Thread worker;
	public DataAccessManager changeLog;
	public final SyncQoS errorTracker;

	/**
	 * pendingIds and syncMode come from start2. The two delays are in seconds, and zero or less
	 * selects the default timeouts in run.
	 */
	public int[] pendingIds;
	public boolean needsFullSync;
	public byte syncMode;
	public int uploadDelaySec, downloadDelaySec;

	public int attempts, pendingCount, events, errorCount;

	/**
	 * run reads the values 2 and 3 after a failed openPost to tell a network failure from an HTTP
	 * error.
	 */
	public int lastRequest = -1; // State-side-channel for QoS callbacks and connection callbacks
	/**
	 * urlIndex is not cleared by reset, so a URL rotated after a failure is still used by the next
	 * sync. cancelLevel counts cancel calls: 0 means none and 1 means one soft cancel.
	 */
	public int urlIndex, state, cancelLevel;
	public String statusText, waitMessage;


	/**
	 * Loaded lazily from history and compared with syncId and signatureStrokeWidth. Changes to it
	 * reach storage only through history.setConfig.
	 */
	public RecordTable syncStamp = null;
	/**
	 * pending and mappedItems are stored under keys 11 and 14 of the local store. run rewrites
	 * both after every download.
	 */
	public Vector pending;
	public Hashtable mappedItems;

	public AppException pendingError = null;
	public boolean wantsWait = true;
	
	public long syncStartMillis = 0;

	/**
	 * SyncURL may hold several space-separated URLs, and run moves urlIndex through them after
	 * network or HTTP failures.
	 */
	public SyncManager(ServiceManager theSettings) {
		clock = theSettings.config;
		this.localStore = theSettings.dataAccess;
		this.settings = theSettings;
		masterdata = theSettings.synevelService;
		syncState = theSettings.syncHelper;
		prefs = theSettings.propProxyDelegate;
		errors = theSettings.errorDelegate;
		strings = theSettings.platform;
		transport = ((AppContext) theSettings.spiFactory).helper;
		urls = StringUtils2.split(((PropertiesStore) prefs).getProperty("SyncURL", null).trim(), " ");
		urlIndex = 0;
		history = this.localStore.getRemoteService();
		this.errorTracker = new SyncQoS(theSettings);
		try {
			// If a read fails, the error is reported and an empty container is used, so
			// construction still completes.
			pending = this.localStore.getIntVector(11);
		} catch (AppException e) {
			this.settings.errorDelegate.reportException(e);
			pending = new Vector();
		}
		try {
			mappedItems = this.localStore.getHashtable(14);
		} catch (AppException e) {
			this.settings.errorDelegate.reportException(e);
			mappedItems = new Hashtable();
		}
	}

	/**
	 * For example, withDetail("X", "timeout") gives "X (timeout)", while an empty detail returns
	 * "X" unchanged.
	 */
	public static String withDetail(String base, String detail) {
		return StringUtils2.isEmpty(detail) ? base : (base + " (" + detail + ")");
	}

	/**
	 * With q set, connection quality 0, 1 or 2 maps to 15000, 12500 or 10000 ms. Any other quality
	 * falls through to network categories 1 to 3, which give 10000 ms. Anything else, or an
	 * exception, gives 15000 ms.
	 */
	public final int timeoutFor(NetworkInfo2 nw, boolean q) {
		try {
			if (q) {
			byte quality = ((NetworkMonitor)nw).getConnectionQuality();
			if (quality == 0) return 15000;
			if (quality == 1) return 12500;
			if (quality == 2) return 10000;
		}
		byte type = ((NetworkMonitor)nw).getNetworkCategory();
		if (type == 1) return 10000;
		if (type == 2) return 10000;
		if (type == 3) return 10000;
	} catch (Exception ignore) { }
		return 15000;
	}
	/**
	 * Kept free of duplicate texts by addMessage and emptied by reset.
	 */
	public final Vector messages = new Vector();
	/**
	 * Returns false when there is no history service. When no stamp is stored, it creates one in
	 * memory from the current ids and returns true. A mismatch of version or revision also returns
	 * true, and the stamp is updated in memory only when persist is set. Failures are wrapped as
	 * code 140.
	 */
	public final boolean needsRefresh(boolean persist) throws Exception {
		try {
			if (history == null) return false;
			if (syncStamp == null) {
				syncStamp = history.getConfig();
			}
			if (syncStamp == null) {
				syncStamp = new RecordTable(this.syncState.syncId, this.syncState.signatureStrokeWidth);
				return true;
			}

			if ((syncStamp.version != this.syncState.syncId) || (syncStamp.revision != this.syncState.signatureStrokeWidth)) {
				if (persist) {
					syncStamp.revision = this.syncState.signatureStrokeWidth;
					syncStamp.version = this.syncState.syncId;
				}
				return true;
			}
			return false;
		}
		catch (Exception e) {
			throw new AppException((short) 140, localStore, e, (byte) 3);
		}
	}
	/**
	 * Builds the signature "syncId|signatureStrokeWidth", so syncId 5 and width 3 give "5|3". It
	 * reports a change when the row with infoId 1 is missing or holds a different value. With
	 * persist it inserts the row when missing, or updates it otherwise. It returns false when
	 * there is no store status.
	 */
	public final boolean updateInfoRecord(boolean persist) throws Exception {
		boolean changed = false;
		MasterdataStore store = localStore.getStoreStatus();
		if (store != null) {
			IdNamePair items = null;
			Cursor cursor = store.database.rawQuery("SELECT * FROM MasterdataInfo WHERE infoId = ?", new String[] {String.valueOf(1)});
			try {
				if (cursor.moveToFirst()) {
				// Column 1 of SELECT * is taken as the stored value.
				items = new MasterdataInfoRecord(1, cursor.getString(1));
			}
		} finally {
				cursor.close();
			}

		String signature = "" + this.syncState.syncId + "|" + this.syncState.signatureStrokeWidth;
		if ((items == null) || (!signature.equals(items.name))) {
			changed = true;
			if (persist) {
				if (items == null) {
					final ContentValues theContentValues = new ContentValues();
					try {
						theContentValues.put("infoId", Integer.valueOf(1));
						theContentValues.put("value", signature);
						store.database.insertOrThrow("MasterdataInfo", null, theContentValues);
				}
				finally {
					theContentValues.clear();
				}
			} else {
				final ContentValues theContentValues = new ContentValues();
				try {
					theContentValues.put("value", signature);
					final String theWhereClause = "infoId = ?";
					final String[] theWhereArgs = new String[] {String.valueOf(1)};
					store.database.update("MasterdataInfo", theContentValues, theWhereClause, theWhereArgs);
				}
				finally {
					theContentValues.clear();
		}
	}
		}
	}
		}
	return changed;
	}

	/**
	 * A thread that is still alive stays referenced, so start2 keeps refusing to start while it
	 * runs.
	 */
	public void reset() {
		if ((this.worker != null) && (!worker.isAlive()))
			this.worker = null;
		this.changeLog = null;

		this.attempts = this.pendingCount = this.events = this.errorCount = 0;
		this.lastSeen = 0;
		this.receivedCount = this.sentCount = this.skippedCount = this.downloadCount = this.uploadCount = 0;
		this.deleteCount = this.cancelLevel = 0;

		this.statusText = this.waitMessage = null;
		this.wantsWait = true;
		this.state = SYNC_STATE_WAITING;

		messages.removeAllElements();
		this.pendingError = null;
		errorTracker.clearViolation();
		this.lastRequest = -1;

		syncStartMillis = 0;
	}
	public long lastSeen;
	public int receivedCount, sentCount, skippedCount, deleteCount, uploadCount, downloadCount;

	/**
	 * A message whose text is already present is dropped, using a linear scan.
	 */
	public void addMessage(SyncMessage theMessage) {
		int count = messages.size();
		for (int i = 0; i < count; i++) {
			if (theMessage.text.equals(((SyncMessage) messages.elementAt(i)).text))
				return;
	}
		messages.addElement(theMessage);
	}

	/**
	 * A first soft cancel sets level 1, queues an error for run to report and disconnects on the
	 * calling thread. A hard cancel at level 1 disconnects on a new thread and raises the level to
	 * 2. Every other call only increments the level, so a hard call at level 0 just sets 1 without
	 * disconnecting.
	 */
	public void cancel(boolean soft) {
		if ((cancelLevel == 0) && soft) {
			cancelLevel = 1;
			pendingError = new AppException((short) 143, "Sync cancelled (" + "t=" + (System.currentTimeMillis() - syncStartMillis) + " s=" + state + " url="  + urlIndex + " t=" + worker + ")", null, (byte) 1);
			((HttpDataConnection)transport).disconnect();
			return;
		} else if ((cancelLevel == 1) && !soft) {
			pendingError = new AppException((short) 143, "Sync cancelled hard (" + "t=" + (System.currentTimeMillis() - syncStartMillis) + " s=" + state + " url="  + urlIndex + " t=" + worker + ")", null, (byte) 1);
			new Thread() {
				@Override
				public void run() {
						((HttpDataConnection)transport).disconnect();
				}
			}.start();
		}
		cancelLevel = cancelLevel + 1;
	}

	/**
	 * Record stores not named by any current masterdata item are passed to createStore. Pending
	 * items are then settled according to syncMode. The transaction begun at the start is always paired with
	 * commitTransaction in finally.
	 */
	public final void cleanupMasterdata(boolean complete) {
		try {
		localStore.beginTransaction();
			try {
				final ListManager theMasterdataStore = this.masterdata;
				// The items are copied into an array first, so the later loops work on a fixed
				// snapshot.
				Enumeration itemOIDs = theMasterdataStore.itemsById.keys();
				final int theMasterdataStoreCount = theMasterdataStore.itemsById.size();
				Synevel[] theMasterdataStoreItems = new Synevel[theMasterdataStoreCount];
				int index_items = 0;
				while (itemOIDs.hasMoreElements()) {
					theMasterdataStoreItems[index_items] = ((Synevel) theMasterdataStore.itemsById.get(itemOIDs.nextElement()));
					index_items++;
				}
				Vector usedRecordNames = new Vector();
				for (int i = 0; i < theMasterdataStoreCount; i++) {
			    	Synevel currentItem = theMasterdataStoreItems[i];
					if (currentItem != null) {
						String recordName = currentItem.name;
						if (!usedRecordNames.contains(recordName)) {
							usedRecordNames.addElement(recordName);
						}
					}
				}
				// Each stored record name that no current item uses is passed to createStore.
				for (String existingRecordName : localStore.getRecordNames()) {
					if (usedRecordNames.contains(existingRecordName) == false) {
						localStore.createStore(existingRecordName);
					}
				}
			// For modes other than 1 and 17, each pending id is removed only after a complete
			// sync. Ids that were really pending notify itemChanged and mark the list modified.
			if ((syncMode != 1) && (syncMode != 17)) {
				if (pendingIds != null && ((complete == true))) {
					for (int i = 0; i < pendingIds.length; i++) {
						final ListManager theList = this.masterdata;
						Integer key = new Integer(pendingIds[i]);
						if (theList.pendingById.remove(key) != null) {
							Synevel item = (Synevel) theList.itemsById.get(key);
							if (item != null) {
								theList.itemChanged(item);
							}
							theList.modified = true;
						}
					}
				}
			} else {
				// For modes 1 and 17, a complete sync that was not cancelled stores the sync time
				// under key 30 and clears every pending item.
				if ((complete == true) && ((cancelLevel <= 0))) {
					long now = this.syncState.lastSyncTime = System.currentTimeMillis();
					this.syncState.recordStore.setLong(30, now);
					this.masterdata.clearPending();
				}
			}
				if (syncStamp != null) {
					history.setConfig(syncStamp);
				}
			} finally {
				localStore.commitTransaction();
			}
		} catch (Exception e) {
			throw new AppException((short) 76, this, e, (byte) 3);
		}
	}

	/**
	 * In mode 49 it clears the change log bindings. When a full sync was needed, it zeroes key 15
	 * and persists the info record and the stamp. Failures are wrapped as code 75.
	 */
	public final void persistState() {
		try {
			if ((changeLog != null) && (syncMode == 49)) {
				changeLog.bindings.clear();
				changeLog.ready = false;
			}
			if (needsFullSync != false) {
				long lastDownloadOID = 1;
				try {
					lastDownloadOID = localStore.getLong(15, 1L);
				} catch (Exception ignored) { }
				// If key 15 cannot be read, the default 1 still leads to zeroing it.
				if (lastDownloadOID > 0) {
					localStore.setLong(15, 0L);
				}
				updateInfoRecord(true);
				needsRefresh(true);
			}
		} catch (Exception e) {
			throw new AppException((short) 75, this, e, (byte) 3);
		}
	}


	public String[] getMessages() {
		String[] retValue = new String[messages.size()];
		for (int i = 0; i < retValue.length; i++)
			retValue[i] = ((SyncMessage) messages.get(i)).text;
		return retValue;
	}
	/**
	 * When not cancelling, any state of 266 or more returns the cached statusText, or
	 * "sync-waiting" if it is empty. A pending cancel returns "sync-canceling" first. The success
	 * and error cases of the switch are therefore reached only when cancelling is true.
	 */
	public String getStatusText(boolean cancelling) {
		StringBuffer text = new StringBuffer(128);
		if (!cancelling && (state >= SYNC_STATE_SUCCESS)) {
			if (StringUtils2.isEmpty(statusText)) {
				return strings.getText("sync-waiting");
			}
			return statusText;
		}
		if ((cancelLevel > 0) && !cancelling) {
		    return strings.getText("sync-canceling");
		}
		
		switch (state) {
		case SYNC_STATE_WAITING:
			text.append(strings.getText("sync-waiting"));
			break;
		case SYNC_STATE_STARTING1:
		case SYNC_STATE_STARTING2: 
		case SYNC_STATE_STARTING3:
			text.append(strings.getText("sync-starting"));
			break;
		case SYNC_STATE_CONNECTING:
			text.append(strings.getText("sync-connecting"));
			break;
		case SYNC_STATE_UPLOADING:
			text.append(strings.getText("sync-uploading"));
			break;
		case SYNC_STATE_DOWNLOADING:
			text.append(strings.getText("sync-downloading"));
			break;
		case SYNC_STATE_WAITING_SERVER:
			// This case returns directly and leaves the cached statusText untouched.
			return StringUtils2.isEmpty((String) null) ? strings.getText("sync-waiting") : null;
		case SYNC_STATE_SUCCESS:
			if (messages.size() > 0) {
				text.append(strings.getText("sync-done-warn"));
			} else {
				text.append(strings.getText("sync-successful"));
			}
			break;
		case SYNC_STATE_ERROR_NETWK:
			text.append(strings.getText("sync-notconnect"));
			break;
		case SYNC_STATE_ABORTED:
		case SYNC_STATE_ERROR_SIGNA:
			text.append(strings.getText("sync-aborted"));
			break;
		case SYNC_STATE_ERROR_HTTP:
			text.append(strings.getText("sync-httperror"));
			break;
		// Error codes 798 and 801 have no case of their own and land here.
		default:
			text.append(strings.getText("sync-syncfailure"));
			break;
		}
		
		statusText = text.toString();
		return statusText;
	}
	public String getSyncUrl() {
		String castoffUrl = urls[urlIndex];
		if ((syncState.supportsStaticSyncUrl) && (syncState.staticSyncUrl)) {
			if (castoffUrl.startsWith("https://")) {
				return castoffUrl.replaceAll("https://", "https://static."); 
			} else {
				castoffUrl = castoffUrl.replaceAll("http://", "http://static.");
			}
		}
		return castoffUrl;
	}

	public boolean isIdle() {
		return (worker == null);
	}
	/**
	 * Code 11 switches to uploading. Code 12 stops and drops the upload rate monitor before
	 * switching to downloading. Other codes are only recorded in lastRequest.
	 */
	public void requestState(int signalCode) {
		lastRequest = signalCode;
		switch (signalCode) {
		case 11: // request is being written
			setState(SYNC_STATE_UPLOADING, null, null);
			break;
		case 12: { // reply is being read
			final SyncQoS theTracker = this.errorTracker;
			final RateMonitor monitor = theTracker.uploadMonitor;
			if (monitor != null) {
				monitor.stop();
				theTracker.uploadMonitor = null;
			}
			setState(SYNC_STATE_DOWNLOADING, null, null);
			break;
		}
		}
	}

	public void countEvent() {
		++this.events;
	}


	/**
	 * An error is reported only while cancelLevel is at most 1, so errors after a second cancel
	 * are suppressed. The message is still added to the list.
	 */
	public final void setState(int newState, AppException error, String message) {
		this.state = newState;
		if (!StringUtils2.isEmpty(message)) {
			addMessage(new SyncMessage((byte) 1, message));
		}
		if (error != null) {
			if (cancelLevel <= 1) {
				this.errors.reportException(error);
			}
		}
	}

	/**
	 * Returns false while a live worker exists. Otherwise it reads key 15 inside a transaction,
	 * defaulting to 7 if the read fails. A full sync is needed when userId is 0 or that value is
	 * positive, so userId 42 with key 15 at 0 gives false. Failures are wrapped as code 72.
	 */
	public boolean start2(byte mode, int[] ids, DataAccessManager changes, int uplBytesSend, int dnlBytesRecv) {
		try {
			if ((worker != null) && (worker.isAlive()))
				return false;
			reset();
			pendingIds = ids;
			syncMode = mode;
			uploadDelaySec = uplBytesSend;
			downloadDelaySec = dnlBytesRecv;
			changeLog = changes;

			localStore.beginTransaction();
			long lastDownloadOID = 7;
			try {
				lastDownloadOID = this.localStore.getLong(15, 7L);
			} catch (Exception ignored) { }
			this.needsFullSync = ((this.syncState.userId == 0L) || (lastDownloadOID > 0));
			localStore.commitTransaction();
			setState(SYNC_STATE_STARTING2, null, null);
			worker = new Thread(this);
			worker.start();
		} catch (Exception e) {
			throw new AppException((short) 72, this, e, (byte) 3);
		}
		return true;
	}

	@Override
	public void run() {
		try {
			// The short pause comes before the worker reads connectivity and starts its first
			// pass.
			Thread.sleep(100L);
			final NetworkInfo2 nw = ((AppContext) this.settings.getSpiFactory()).getConnectivity();
			boolean connected = (nw != null);
			boolean uploadUnlimited = (uploadDelaySec <= 0);
			boolean downloadUnlimited = (downloadDelaySec <= 0);
			boolean fullSync = (syncMode == 49);
			int uploadTimeout;
			int downloadTimeout;
			if (fullSync) {
				// Full sync defaults: 30 seconds to send the request, 180 seconds to receive the response
				uploadTimeout = uploadUnlimited ? 30000 : uploadDelaySec * 1000;
				downloadTimeout = downloadUnlimited ? 180000 : downloadDelaySec * 1000;
			} else {
				// Other syncs default to 15 and 90 seconds
				uploadTimeout = uploadUnlimited ? 15000 : uploadDelaySec * 1000;
				downloadTimeout = downloadUnlimited ? 90000 : downloadDelaySec * 1000;
				// For other modes, a changed info record or stamp forces a full sync. Both are
				// checked here without persisting, and persistState writes them after a download.
				boolean needsRefresh = updateInfoRecord(false);
				if (needsRefresh != false) {
					this.needsFullSync = true;
				}
				needsRefresh = needsRefresh(false);
				if (needsRefresh != false) {
					this.needsFullSync = true;
				}
			}
			boolean complete = false;
			long newLatestDownload = 0;
			this.attempts = 1;
			// Each pass sends one request and reads one reply inside its own store transaction.
			// continue starts another pass and break ends the sync.
			mainloop: for (; true; attempts++) {
				if (this.cancelLevel > 0) {
					break mainloop;
				}
				if (attempts >= (SYNC_MAX_ATTEMPTS + 1)) {
					setState(SYNC_STATE_ABORTED, null, null);
					break mainloop;
				}
				syncStartMillis = System.currentTimeMillis();
				localStore.beginTransaction();
				try {
					syncState.updateSyncStartTime();
					// A network or signal violation ends the loop with the matching error state
					// and its message.
					errorTracker.checkNetworkConnection();
					final AppException connectionFailure = errorTracker.getViolation();
					if (connectionFailure != null) {
					setState(SYNC_STATE_ERROR_NETWK, connectionFailure, errorTracker.getViolationMessage());
						complete = false;
						break mainloop;
					}
					errorTracker.checkSignalLevel();
					final AppException signalFailure = errorTracker.getViolation();
					if (signalFailure != null) {
					setState(SYNC_STATE_ERROR_SIGNA, signalFailure, errorTracker.getViolationMessage());
						complete = false;
						break mainloop;
					}
					SyncPayloadBuilder pb;
					boolean moreToSend;
					try {
						setState(SYNC_STATE_STARTING3, null, null);
						// A full sync sends the header table from the local store, while an
						// incremental one sends mappedItems.
						final Hashtable spec = needsFullSync ? localStore.getHeaders() : mappedItems;
						pb = new SyncPayloadBuilder(
								this.clock
								, this.settings
								, this
								, this.changeLog
								, this.syncMode
								, this.needsFullSync
								, this.pendingIds
								, this.pending
								, spec
								, this.syncStamp
								, this.attempts
								, downloadTimeout);
						// A truncated payload means more changes remain, so a successful pass
						// loops again.
						moreToSend = pb.isTruncated();
					} catch (Exception e) {
						setState(SYNC_STATE_ERROR_OTHER, new AppException((short) 130, "", e), "" + attempts);
						complete = false;
						break mainloop;
					}
					// Applies only when no explicit upload delay was given. For example, quality 2
					// gives 10000 ms, doubled to 20000 ms in mode 49.
					if ((nw != null) && uploadUnlimited) {
						uploadTimeout = timeoutFor(nw, connected);
						if (fullSync) {
							uploadTimeout *= 2;
						}
					}
					int uploadRate = syncState.getUploadRate();
					int downloadRate = syncState.getDownloadRate();
					byte rateKind = syncState.getRateKind();
					errorTracker.start(pb.getPayload().length, uploadRate, downloadRate, rateKind);
					setState(SYNC_STATE_CONNECTING, null, null);
					DataInput ins;
					try {
						final ConnectionInfo cparams = syncState.getCommunicationSettings();
						// The error tracker and this object are passed as listeners, so
						// requestState can update lastRequest and state while the post is in
						// progress.
						ins = ((HttpDataConnection) transport).openPost(getSyncUrl() + "?u=" + syncState.getSyncUserParam(), pb.getPayload(), uploadTimeout, downloadTimeout, cparams, this.syncState.getCustomValues(), false, this.errorTracker, this);
						setState(SYNC_STATE_DOWNLOADING, null, null);
					} catch (Throwable t) {
						// A QoS violation takes priority. Otherwise lastRequest 2 or 3 rotates to
						// the next URL, so with two URLs index 1 wraps to 0. Any other failure is
						// rethrown as code 74 to the outer catch.
						final AppException violation = errorTracker.getViolation();
						if (violation != null) {
							setState(SYNC_STATE_ERROR_SIGNA, violation, errorTracker.getViolationMessage());
						} else if (lastRequest == 2) {
							urlIndex = (urlIndex + 1) % urls.length;
							String detail = withDetail("Synchronization failed: Network failure", ((HttpDataConnection) transport).getLastError());
							setState(SYNC_STATE_ERROR_NETWK, new AppException((short) 74, detail, t, (byte) 1), strings.getText("sync-network-failure"));
						} else if (lastRequest == 3) {
							urlIndex = (urlIndex + 1) % urls.length;
							String detail = withDetail("Synchronization failed: HTTP error", ((HttpDataConnection) transport).getLastError());
							setState(SYNC_STATE_ERROR_HTTP, new AppException((short) 74, detail, t, (byte) 2), strings.getText("sync-http-connection-error"));
						} else {
							String detail = withDetail("Synchonization failed: System failure", ((HttpDataConnection) transport).getLastError());
							throw new AppException((short) 74, detail, t, (byte) 3);
						}
						complete = false;
						break mainloop;
					}
					final DownloadProcessor processor = new DownloadProcessor(
							this.clock
							, this.settings
							, this
							, this.changeLog
							, syncStamp
							, needsFullSync);
					// Acknowledgements are committed once the header has been read, before the
					// body.
					processor.processDownloadHeader(ins);
					pb.commitAcks();
					boolean bodyComplete = false;
					try {
						processor.processDownloadBody(ins);
						bodyComplete = true;
						errorTracker.stop();
					} catch (Throwable t) {
						// Keep what was received so far before passing the failure on
						if (bodyComplete) {
							mappedItems = processor.get_received();
							pending = processor.get_deleted();
						} else {
							StringUtils2.copyInto(processor.get_received(), mappedItems);
							StringUtils2.addAllDistinct(processor.get_deleted(), pending);
						}
						// Partial state is saved under keys 11 and 14 before the failure reaches
						// the outer catch.
						localStore.setIntVector(11, pending);
						localStore.setHashtable(14, mappedItems);
						if ((history != null) && (syncStamp != null)) {
							history.setConfig(syncStamp);
						}
						if (bodyComplete) {
							if (!moreToSend) {
								processor.get_needsResync();
							}
							persistState();
						}
						throw t;
					}
					mappedItems = processor.get_received();
					pending = processor.get_deleted();
					localStore.setIntVector(11, pending);
					localStore.setHashtable(14, mappedItems);
					if ((history != null) && (syncStamp != null)) {
						history.setConfig(syncStamp);
					}
					newLatestDownload = processor.getTimestamp();
					if (!moreToSend) {
						processor.get_needsResync();
					}
					persistState();
					int latestVersion = processor.get_version();
					// The sync counts as complete when the processor asks for a resync or returns
					// no latest tag.
					complete = processor.get_needsResync() || (processor.getLatestTag() == null);
					// The server asks for latestVersion seconds of waiting. Every 500 ms the loop
					// replaces %num% in the caption with the remaining seconds, so 30 starts at 30
					// and counts down. A cancel ends the wait early.
					if ((latestVersion > 0)) {
						long maxDate = (latestVersion * 1000L) + clock.getTime();
						String waitingCaption = processor.getLatestTag();
						wantsWait = !processor.get_needsReload();
						for (long waitTime = maxDate - clock.getTime(); (waitTime > 0) && (cancelLevel <= 0); waitTime = (maxDate - clock.getTime())) {
							waitMessage = waitingCaption.replace("%num%", Long.toString(waitTime / 1000L));
							setState(SYNC_STATE_WAITING_SERVER, null, null);
							Thread.sleep(500L);
						}
						waitMessage = null;
						wantsWait = true;
					}
					if (cancelLevel >= 1) {
						complete = false;
					}
					// A server-requested full sync repeats with needsFullSync set, while remaining
					// data or a resync repeats as incremental.
					if (processor.is_needsFullSync()) {
						needsFullSync = true;
						continue mainloop;
					}
					if (moreToSend || processor.get_needsResync()) {
						needsFullSync = false;
						continue mainloop;
					}
					setState(SYNC_STATE_SUCCESS, null, null);
					break mainloop;
				}
				finally {
					if (changeLog != null) {
						if (syncMode == 49) {
							changeLog.release();
						}
					}
					try {
						((HttpDataConnection) transport).closeStreams();
					} catch (Exception ignored) { }
					if (pendingError != null) {
						this.errors.reportException(pendingError);
						pendingError = null;
					}
					syncState.updateSyncStartTime();
					localStore.commitTransaction();
					Thread.sleep(200L);
				}
			}
			// Masterdata is settled as complete only when the loop finished complete and the
			// download returned a positive timestamp.
			cleanupMasterdata(complete && (newLatestDownload > 0));
		}
		catch (Throwable e) {
			// After a second cancel no error state is set. Otherwise a QoS violation wins, then an
			// IOException becomes code 74 with severity 2, and anything else becomes code 73 with
			// severity 3.
			if (cancelLevel <= 1) {
				final AppException exception = errorTracker.getViolation();
				if ((exception != null) && (cancelLevel <= 1)) {
					setState(SYNC_STATE_ERROR_SIGNA, exception, errorTracker.getViolationMessage());
				} else if (e instanceof IOException) {
					setState(SYNC_STATE_ERROR_SYNC, new AppException((short) 74, this, e, (byte) 2), null);
				} else {
					setState(SYNC_STATE_ERROR_SYNC, new AppException((short) 73, this, e, (byte) 3), null);
				}
			}
		}
		finally {
			errorTracker.clearViolation();
			// A cancelled run that did not succeed always ends aborted. Clearing worker afterwards
			// makes isIdle true and lets start2 begin a new sync.
			if ((cancelLevel > 0) && (state != SYNC_STATE_SUCCESS)) {
				setState(SYNC_STATE_ABORTED, null, null);
		}
			worker = null;
	}
	}

	@Override
	public String toString() {
		return "SyncManager=[datSPI=" + localStore + "; err=" + errors + "; prop=" + prefs + "; httpSPI=" + transport + "]";
	}
}
