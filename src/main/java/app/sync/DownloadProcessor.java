/*
 * Parses a sync download from a DataInput and applies each command to the local store, the
 * settings, the Synevel cache and the session. The header must be the single value 255. The body
 * is a run of command bytes that ends at 0xFF, and most commands close with a trailer byte equal
 * to the command plus one. Handlers read all their fields first, then apply them, then check the
 * trailer. Results build up in deleted, received, the resync and reload flags, the version, tag
 * and timestamp, which the caller reads through the getters once processing ends.
 */
package app.sync;

import app.dispatch.AppConfig;
import app.dispatch.TextBuilder;
import app.access.DataAccessManager;
import cipher.ActionResolver;
import app.core.ServiceController;
import app.core.AppContext;
import app.dataaccess.MainMenuMelRunner;
import app.error.AppException;
import app.list.ListManager;
import app.manager.AppSettings;
import app.manager.OptionsReset;
import app.manager.ServiceManager;
import app.masterdata.MelVar;
import app.masterdata.Synevel;
import app.masterdata.Question;
import app.sync.SyncMessage;
import app.records.RecordTable;
import app.serial.SerialCodec;
import app.service.RemoteService;
import app.result.ResultSettings;
import app.store.AbstractRecordStore;
import app.store.MelStoreAware;
import app.storage.SynevelStore;
import app.storage.DataContainerDao;
import app.storage.MasterdataStore;
import app.storage.ReplyDataAccessDB;
import app.util3.StringUtils2;

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

public class DownloadProcessor {
	
	/**
	 * Cast to SyncManager wherever counters or messages are updated, so the callbacks passed in
	 * must be a SyncManager.
	 */
	public final SyncCallbacks listener;
	/**
	 * Receives a (uid, cid, -1) entry for each rename command.
	 */
	public final RecordTable scheduler;
	/**
	 * When true, processAccountUpdate refreshes the session even if the font name did not change.
	 */
	public final boolean forceUpdate;
	public final ServiceController notifier;
	public final ListManager cache;
	public final AbstractRecordStore store;
	public final AppSettings state;
	public final ServiceManager context;
	public final ResultSettings settings;
	public final DataAccessManager session;
	
	/**
	 * Both helpers are built with this processor in the constructor and work on its state.
	 */
	public final MasterdataSync batchHandler;
	public final BlobEntryWriter documentHandler;
	
	/**
	 * Holds an Integer uid for each record removed by a deletion or by an instance upload with no
	 * stored record.
	 */
	public Vector get_deleted() {
		return deleted;
	}
	
	public boolean is_needsFullSync() {
		return needsFullSync;
	}
	
	/**
	 * @return true        if a sync is necessary after this one
	 */
	public boolean get_needsResync() {
		// Stays null until an 'L' command, so both null and an unset flag read as false.
		return needsResync != null
			&& needsResync.booleanValue();
	}
	
	/**
	 * Maps an Integer uid to a Long, which is the Synevel serial for uploads and the acknowledged
	 * value for instance uploads.
	 */
	public Hashtable get_received() {
		return received;
	}
	
	/**
	 * Set by each counter update, so the last one in the stream wins.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * @return the highest version reported by the server
	 */
	public int get_version() {
		return latestVersion;
	}
	
	public boolean get_needsReload() {
		return needsReload;
	}
	
	public String getLatestTag() {
		return latestTag;
	}
	
	/**
	 * parentContext is only checked for null; svc.spiFactory must be an AppContext, since the
	 * store, notifier and cipher all come from that cast.
	 */
	public DownloadProcessor(
	  AppConfig parentContext,
	  ServiceManager svc,
	  SyncCallbacks source,
	  DataAccessManager session,
	  RecordTable index,
	  boolean force)
	{
		Objects.requireNonNull(parentContext);
		this.forceUpdate = force;
		this.context = svc;
		this.settings = svc.spiFactory;
		this.store = ((AppContext) settings).getEngine();
		this.notifier = ((AppContext) settings).serviceController;
		this.cache = svc.synevelService;
		this.state = svc.syncHelper;
		this.listener = source;
		this.session = session;
		this.scheduler = index;
		// Field initializers such as deleted and received run before this constructor body, so the
		// helpers given this already see those collections.
		this.batchHandler = new MasterdataSync(this);
		this.documentHandler = new BlobEntryWriter(this);
	}
	
	public final Vector deleted = new Vector();
	
	public final Hashtable received = new Hashtable();
	
	public Boolean needsResync = null;
	public boolean needsFullSync = false;
	
	public int latestVersion = 0;
	public String latestTag = null;
	public boolean needsReload = false;
	
	public long timestamp = 0;
	
	/**
	 * Processes the body of a sync download, dispatching on each command byte
	 * until the terminating 0xFF.
	 * 
	 * @param dis        input hosting the body of a sync download.
	 */
	public void processDownloadBody(DataInput dis
	) throws IOException {
		try {
			do {
				// Masking turns the signed byte into 0..255, so byte -1 reads as 255 and matches
				// the end flag.
				int scmd = dis.readByte() & 0xFF;
				if (scmd == 0xFF) {                 // Download terminating flag
					return;
				}
				// IOExceptions get the command appended and are rethrown; any other exception is
				// wrapped as AppException 101 carrying scmd. The outer catch appends a second
				// suffix.
				try {
					switch (scmd) {
					case 16 /* 0x10 */: // Version
						{
							processVersionStatus(dis);
						}
						break;
					case 14 /* 0x0E */: // Notification
						{
							processNotification(dis);
						}
						break;
					case 8 /* 0x08 */: // Synevel upload
						{
							processSynevelPacket(dis);
						}
						break;
					case 10 /* 0x0A */: // Synevel deletion
						{
							// Expected trailer is 11.
							markDeleted(SerialCodec.readVarInt(dis));
							checkSequence(0xFF & dis.readByte(),10);
						}
						break;
					case 2 /* 0x02 */: // ID substitution
						{
							processIdPair(dis);
						}
						break;
					case 28 /* 0x1C */: // Position update
						{
							processPositionUpdate(dis);
						}
						break;
					case 58 /* 0x3A */: // Struct upload
						{
							processTransactionUpdate(dis);
						}
						break;
					case 36 /* 0x24 */: // Instance upload
						{
							processEntryDefinition(dis);
						}
						break;
					case 86 /* 0x56 */: // Instance update
						{
							processEntryUpdate(dis);
						}
						break;
					case 48 /* '0' */: // Index update
						{
							processStringUpdate(dis);
						}
						break;
					case 38 /* 0x26 */: // Setting setting at SPI
						{
							processAccountUpdate(dis);
						}
						break;
					case 52 /* 0x34 */: // Variable
						{
							processAttribute(dis);
						}
						break;
					case 78 /* 'N' */: // Data reset
						{
							processResetCommand(dis);
						}
						break;
					case 54 /* 0x36 */: // 'Check license'
						{
							processCheck(dis);
						}
						break;
					case 80 /*  'P' */: // Counter update
						{
							processCounterUpdate(dis);
						}
						break;
					// Only the trailer, 89, is consumed; the command carries no payload.
					case 88 /* 'X' */: // ignored
						{
							checkSequence(0xFF & dis.readByte(),88);
						}
						break;
					case 44 /* ',' */: // Resync   
						{
							checkSequence(0xFF & dis.readByte(),44);
							// The trailer is checked first, so a bad trailer leaves needsFullSync
							// unset.
							this.needsFullSync = true;
						}
						break;
					case 68 /* 'D' */: // 'Schema upload'
						{
							processDocumentUpdate(dis);
						}
						break;
					case 76 /* 'L' */: // 'Reconnect'
						{
							// Only a null value is replaced, so any value already set is kept.
							if (this.needsResync == null)
								this.needsResync = Boolean.TRUE;
							checkSequence(0xFF & dis.readByte(),76);
						}
						break;
					case 70 /* 'F' */: // 'Rename'
						{
							processTagUpdate(dis);
						}
						break;
					default:
						// An unknown command raises error 70 with the text "scmd/255".
						throw createSequenceError(scmd,255);
					}
				} catch (IOException e) {
					throw new IOException(e.getMessage() +" (processDownloadBody / scmd="+scmd+")");
				} catch (Exception e) {
					throw new AppException((short) 101,scmd,e,(byte)3);
				}
			}
			while (true); 
			
		} catch (IOException e ) {
			throw new IOException(e.getMessage() +" (processDownloadBody)");
		}
	}

	/**
	 * Processes a header of a sync download; the only accepted command is 255 / 0xFF.
	 * 
	 * @param dis        input hosting the header of a sync download.
	 */
	public void processDownloadHeader(DataInput dis
	) throws IOException {
		try {
			// The varint is cut to a short; anything but 255 raises AppException 78.
			short rcmd = (short) SerialCodec.readVarInt(dis);
			if (rcmd != 255)
				throw new AppException(
					(short) 78,
					rcmd,
					null,
					(byte) 3);
				
		} catch (IOException e) {
			throw new IOException(e.getMessage() +" (processDownloadHeader)");
		}
	}
	
		
	/**
	 * The trailer must be the command plus one; for example, after notification 14 the byte must
	 * be 15. Any other value raises AppException 71 with the text "rd/ed".
	 */
	public final void checkSequence(int rd, int ed
	) throws IOException {
		if (rd != ed + 1)
				throw new AppException(
					(short) 71,
					rd+"/"+ed,
					null,
					(byte) 4); 
	}
	
	/**
	 * Returns true when there is no payload or it ran, even if running it failed, since such
	 * failures are only reported. Returns false only when no cipher resolves for the Synevel.
	 */
	public final boolean handleSyncDownload(Synevel mel, byte[] encryptedSyncDownload, short synCmd) {
		// An empty payload skips loading and cipher lookup entirely and returns true.
		if (StringUtils2.isNotEmpty(encryptedSyncDownload)) {
			mel.load(((AppContext) settings).cipher,false);
			ActionResolver spi = ServiceManager.resolveCipher(mel,null,context.keys);
			// With no cipher the record is touched, ignoring failures, and an error is reported
			// through the listener.
			if (spi == null) {
				int synevelUID = mel.muid;
				try {
					store.touchRecord(synevelUID);
				} catch (Exception e2) {
				}
				reportSynevelError(synevelUID,"Synevel-SyncDownload: ",mel);
				return false;
			} else {
				final MainMenuMelRunner interpreter 
				  = new MainMenuMelRunner(context,spi,mel,true);
				try {
					interpreter.runSyncDownload(encryptedSyncDownload);
				} catch (Exception e4) {
					final Exception e2 =
					   e4;
					final AppException e = 
					  new AppException(
						  synCmd,
						  mel,
						  e2,
						  (byte)2,
						  new Integer(mel.muid));
					// Errors are reported with synCmd (356 for uploads, 357 for deletions) and the
					// Synevel uid rather than thrown, so the download goes on.
					context.errorDelegate.reportException(e);
				} finally {
					// The interpreter is released whether the run succeeds or fails.
					interpreter.release();
				}
			}
		}
		return true;
	}
	

	/**
	 * Moves the record to the serial of its stored Synevel, and only when that serial is not
	 * negative. All failures are ignored so the caller goes on.
	 */
	public final void refreshSequence(final int uid) {
		try {
		  final ReplyDataAccessDB p =
			  	  store.getRecordMeta(uid);
		  if (p != null) {
			 final int noProc = 
				  p.synevel.seq;
			 if (noProc >= 0) {
				store.moveRecord(uid,noProc);
			 }
		  }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Uses code 70, which tells a wrong command apart from the wrong-trailer code 71 used by
	 * checkSequence.
	 */
	public final AppException createSequenceError(int rcmd,int xcmd) {
		return new AppException(
			   (short) 70,
			   rcmd+"/"+xcmd,
			   null,
			   (byte) 4); 
	}

	/**
	 * Deletes the container named by tag from the store of the given type. An unknown type, which
	 * yields null, is skipped without error. The trailer is 49.
	 */
	public final void processStringUpdate(final DataInput dis)
	  throws IOException 
	{
		final String type = SerialCodec.readString(dis);
		final String tag = SerialCodec.readString(dis);
		try {
			final DataContainerDao inner = 
				store.getStoreInfo(type);
			if (inner != null) inner.deleteContainer(tag);
		} catch (Exception e2) {
			throw new AppException((short) 108,type+"/"+tag,e2,(byte) 3);
		}
		checkSequence(0xFF & dis.readByte(),48);
	}

	/**
	 * Moves record uid to the position noProc; the trailer 3 is checked only after the move.
	 */
	public final void processIdPair(DataInput dis
	) throws IOException {
		final int uid = SerialCodec.readVarInt(dis);
		final int noProc = SerialCodec.readVarInt(dis);
		try {
			store.moveRecord(uid,noProc);
		} catch (Exception e2) {
			throw new AppException((short) 107,uid+"/"+noProc,e2,(byte) 3,new Integer(uid));
		}
		checkSequence(0xFF & dis.readByte(),2);
	}

	public final void processCheck(DataInput dis
	  ) throws IOException {
		// The long value is read only to keep the stream aligned.
		SerialCodec.readVarLong(dis);
		try {
			// The only check made is that audioState is not null; if it is null, AppException 110
			// is raised.
			Objects.requireNonNull(((AppContext) settings).audioState);
		} catch (Exception e3) {
			throw new AppException((short) 110,this,e3,(byte) 3);
		}
		checkSequence(0xFF & dis.readByte(),54);
	}

	public final void processAccountUpdate(DataInput dis
	) throws IOException {
		final String encode = SerialCodec.readString(dis);
		final String res = SerialCodec.readString(dis);
		try {
			// The comparison is repeated under the lock on state, so the font is set only if it
			// still differs once the lock is held.
			boolean refresh = 
				!StringUtils2.areEqual(
				   state.getFontNameSync(),
				   encode);
			
			if (refresh) {
				synchronized (state) {
					if (!StringUtils2.areEqual(
					 	  state.getFontNameSync(),
						  encode)) {
					  state.setFontName(encode);
					}
				}
			}
			// A changed log path is saved but does not by itself trigger a session refresh.
			if (!StringUtils2.areEqual(
				state.getLogPath(),
				res)) {
			  state.setLogPath(res);
			}

			if (refresh || forceUpdate)
			  notifier.refreshSession(
				  state.getUserIdSync(),
				  state.getSessionIdSync(),
				  state.getFontNameSync(),
				  state.getSyncId(),
				  state.getColorBarCacheId());
		} catch (Exception e) {
			throw new AppException((short) 111,encode,e,(byte)3);
		}
		checkSequence(0xFF & dis.readByte(),38);
	}
	
	/**
	 * Stores the two sync ids and the log path, then always refreshes the session with the new
	 * ids. The trailer is 29.
	 */
	public final void processPositionUpdate(DataInput dis
	) throws IOException {
		final long act = 
			SerialCodec.readVarLong(dis);
		final long xact = 
		  	SerialCodec.readVarLong(dis);
		final String logPath = SerialCodec.readString(dis);
		try {
			state.setSyncIds(act,xact);
			state.setLogPath(logPath);
			notifier.refreshSession(
			  act,
			  xact,
			  state.getFontNameSync(),
			  state.getSyncId(),
			  state.getColorBarCacheId());
		} catch (Exception e3) {
			throw new AppException((short) 112,act,e3,(byte)3);
		}
		checkSequence(0xFF & dis.readByte(),28);
	}
	
	public final void markDeleted(int uid
	) throws IOException {
	   try {
		  // A uid found in the history is ignored, and it is not added to deleted.
		  if (!cache.isInHistory(uid)) {
			 // A record that still has record info is kept: the method returns early, and nothing
			 // is unloaded, deleted or listed.
			 if (store.getRecordInfo(uid).length > 0) {
				return;
			 }
			 MelStoreAware xa =
				store.getRecordLinks(uid);
			 if (xa != null) {
				Synevel mel = ((SynevelStore) xa).fileIo;
				if (mel != null) {
					((SyncManager) listener).skippedCount++;
					mel.load(((AppContext) settings).cipher,false);
					// The deletion payload runs before the Synevel is unloaded from the cache,
					// while it is still loaded.
					handleSyncDownload(mel,mel.metaC,
						(short) 357);
					
					cache.unloadItem(mel);
				}
			 }
			 // Touching, resequencing and deleting each swallow their own failures, so the uid is
			 // listed in deleted even if some of these steps fail.
			 try {
				  if (store.getRecordLinks(uid)
						  != null) {
					  store.touchRecord(uid);
				  }
				} 
				catch (Exception e2) { }
				refreshSequence(uid);
				try {
					if (store.getRecordOwner(uid)
						  != null) {
						store.deleteRecord(uid);
					}
				} catch (Exception e2) { }
			  deleted.addElement(new Integer(uid));
		  }
		   
	   } catch (Exception e) {
		   throw new AppException(
			 (short) 104,
			 uid,
			 e,
			 (byte) 3,
			 new Integer(uid));
	   }
	}
	
	/**
	 * Handles rename.
	 * 
	 * @param dis
	 */
	public final void processTagUpdate(DataInput dis
	) throws IOException {
		// Reads uid, the new name and cid before any change is made.
		final long uid = SerialCodec.readVarLong(dis);
		final String newName 
		  = SerialCodec.readString(dis);
		final long cid = SerialCodec.readVarLong(dis);
		try {
		  final RemoteService p = 
			  store.getStoreOptions();
		  // A null name removes the entry; otherwise the uid is renamed twice, once plainly and
		  // once with a "$" prefix.
		  if (newName == null) 
		    p.remove(uid);
		  else {
			  p.rename(uid,newName);
			  p.rename(uid,"$"+newName);
		  }
		} catch (Exception e2) {
			throw new AppException(
				(short) 114,
				uid+"/"+newName,
				e2,
				(byte) 3,
			   null,null,new Long(uid));
		}
		
		// The trailer, 71, is checked after the store change, so a bad trailer leaves the rename
		// applied without the scheduler entry or the cache event.
		checkSequence(0xFF & dis.readByte(),70);
		
		scheduler.put(uid,cid,-1L);
		cache.dispatchEvent(
			uid,
			newName,
			70);
	}

	public final void processDocumentUpdate(DataInput dis) throws IOException {
		try {
			// The entry and its trailer are read by BlobEntryWriter; this method only adds context
			// to errors, using code 113.
			documentHandler.readEntry(dis);
		} 
		catch (IOException e) {
			throw new IOException(e.getMessage() +" (processDocumentUpdate)");
		}
		catch (Exception  e) {
			throw new AppException((short) 113,store,e,(byte)3);
		}
	}
	
	/*
	 * Applies a masterdata update inside a database transaction; the transaction
	 * is ended here only if applying fails.
	 */
	public final void processTransactionUpdate(DataInput dis) throws IOException {
		// The store status is fetched before the fields are read.
		final MasterdataStore ssp = 
			store.getStoreStatus();
		final long oid = SerialCodec.readVarLong(dis);
		final String stamp = SerialCodec.readString(dis);
		final long serial = SerialCodec.readVarLong(dis);
		try {
			ssp.database.beginTransaction();
			try {
				batchHandler.applyCommands(dis,
				   ssp,oid,stamp,serial);
			} catch (IOException e) {
			    ssp.database.endTransaction();
				throw e;
			} catch (Exception e) {
			    ssp.database.endTransaction();
				throw new AppException((short)109,
					oid+"/"+stamp+"/"+serial,e,(byte)3,
					null,new Long(oid),null);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e2) {
			// Reached when beginTransaction itself fails; the status object is then reported as
			// the detail.
			throw new AppException((short)109,ssp,e2,(byte)3);
		}
	}

	/**
	 * Updates the metrics entry iid with its title and value. The trailer is 87.
	 */
	public final void processEntryUpdate(DataInput dis
	) throws IOException {
	  final long iid = SerialCodec.readVarLong(dis);
	  final String title
		= SerialCodec.readString(dis);
	  final long act = SerialCodec.readVarLong(dis);
	  try {
		store.getStoreMetrics().updateEntry(iid,title,act);
	  } catch (Exception e2) {
	  	 throw new AppException((short) 109,
	  	 	iid+"/"+title+"/"+act,
	  	 	e2,
	  	 	(byte)3,null,new Long(iid),null);
	  }
	  checkSequence(0xFF & dis.readByte(),86);
	}

	public final void processNotification(DataInput dis) throws IOException {
	  // The first byte is a message type, not a command, so it is kept signed.
	  final byte scmd = dis.readByte();
	  final String mess = SerialCodec.readString(dis);
	  
	  // update listener
	  SyncMessage emess = new SyncMessage(scmd,mess);
	  ((SyncManager) listener).addMessage(emess);
	
	  checkSequence(0xFF & dis.readByte(),14);
	}
		
	public final void processSynevelPacket(DataInput dis
	) throws IOException {
		// All fields are read before any decision, so the stream stays aligned even when this
		// Synevel is skipped.
		final Synevel mel = new Synevel();
		mel.muid = SerialCodec.readVarInt(dis);
		mel.serial = SerialCodec.readVarLong(dis);
		mel.count = SerialCodec.readVarInt(dis);

		mel.readFrom(dis);
		// Flags are cleared after reading, whatever the stream held.
		mel.flags = 0;

		final int deleted[]
		  = SerialCodec.readIntArray(dis);
		
		final int uid = mel.muid; // uid=muid
		try {
			// set if the Synevel is in the history or its header cannot be decrypted
			boolean skipSynevel 
			   = cache.isInHistory(uid);
			if (!skipSynevel) { 
				((SyncManager) listener).receivedCount++;
				try {
					if (store.getRecordLinks(uid) != null)
						  store.touchRecord(uid);
				} catch (Exception e2) {}
					
				refreshSequence(uid);

				final byte[] header = mel.header;
				if (!StringUtils2.isEmpty(header)) {
					mel.load(((AppContext) settings).cipher,false);
					// Only a positive mode transforms the header, using the Synevel key with byte
					// 2 appended.
					if (mel.mode > 0) {
						ActionResolver spi = 
						  ServiceManager.resolveCipher(
								mel,null,context.keys);
						if (spi != null) {
							mel.header = 
							  spi.transform(header,
							    StringUtils2.copyWithAppendedByte(mel.key, (byte) 2));
						} else {
							try {
								store.touchRecord(uid);
							} 
							catch (Exception e2) { }
							reportSynevelError(uid,"Synevel-Filter: ",mel);
							skipSynevel = true;
						}
					}
				}
			}
			
			// A skipped Synevel gets no record; its entries are still read with a null record so
			// the stream stays aligned, but nothing is written.
			final MelStoreAware dbp =
				  (skipSynevel ?
					null
					 :
				   store.createRecord(mel));
			try { 
			  processEntries(dis,dbp,false,
				  8,
				  uid,mel.serial); 
			} 
			catch (IOException e2) { throw e2;
			} catch (Exception e2) {
				throw new AppException(
					(short) 105,dbp,e2,(byte) 3,
					new Integer(uid));
			}
			// deletions sent along with the packet
			for (int j = 0; j < deleted.length; j++) {
				markDeleted(deleted[j]);
			}
							
			// The Synevel is cached and counted as received only when its sync download returns
			// true; its extra payload is cleared once run.
			if (!skipSynevel && handleSyncDownload(mel,mel.extra,(short) 356)) {
				mel.extra = null;
				cache.addItem(mel);
				received.put(
					new Integer(uid),
					new Long(mel.serial));
			}
		} 
		catch (IOException e) { 
			try {
				store.touchRecord(uid);
			} 
			catch (Exception e2) { }
			throw e;
		} catch (Exception e) {
			try {
				store.touchRecord(uid);
			} 
			catch (Exception e2) { }
			throw new AppException(
				(short) 102,mel,e,(byte) 3,new Integer(uid));
		}
	}

	/**
	 * Processes a stored Synevel packet of a download.
	 */
	public final void processStoredPacket(
		DataInput dis,
		MelStoreAware xp,
		int uid,long act
	) throws IOException
	{
		try {
			// With no stored record, a fresh Synevel still reads the fields so the stream stays
			// aligned, and the method returns once the trailer is checked.
			Synevel mel = (xp == null) ? new Synevel() : ((SynevelStore) xp).fileIo;
			if (xp != null) {
				// The stored Synevel is loaded, then unloaded from the cache before new data is
				// read into it. It is cached again only after its sync download succeeds.
				mel.load(((AppContext) settings).cipher,true);
				cache.unloadItem(mel);
			}
			
			mel.readFrom(dis);
		    int ubcmd = (dis.readByte() & 0xFF);
		    // The closing byte must be 83; the error reports the text "83/22".
		    if (ubcmd != 83) {
			  throw createSequenceError(ubcmd,22);
		    }
			
			if (xp == null) return;
			mel.serial = act;
			((SynevelStore) xp).updateSynevel(mel);
			
			if (handleSyncDownload(mel,mel.extra,(short) 356)) {
				mel.extra = null;
				cache.addItem(mel);
			}
		} catch (Exception e2) {
			throw new AppException((short) 103,xp,e2,(byte) 3,new Integer(uid));
		}
	}
	
	/**
	 * Digests child items of a tree installed over the Synevel.
	 */
	public final void processEntries(
	  DataInput dis,
	  MelStoreAware dbp,
	  boolean dbpFullProcess,
	  int xcmd, // 8 or 36
	  int pid,long act
	  ) throws IOException {
		// Entries end with the parent command plus one: 9 for a Synevel upload (8) and 37 for an
		// instance upload (36).
		do {
			// Accepted entries are 22 for a question and 82 for a stored packet; any other byte
			// raises error 70.
			int rcmd = dis.readByte() & 0xFF; 
			if (rcmd == xcmd+1) {
				break;
			}
			try {
				switch (rcmd) {
				case (2+20 /* 0x16 */):
				{
					processQuestionUpdate(
					  dis,
					  dbp,
					  dbpFullProcess,
					  pid);
				}
				break;
				case (2+80 /* 0x52 */):
				{
						// Stored packets are accepted only in a full process, which comes from an
						// instance upload; inside a Synevel upload they abort the packet.
						if (dbpFullProcess) {
							processStoredPacket(
							  dis,
							  dbp,
							  pid,act);
						} else {
							throw new IllegalStateException();
						}
				}
				break;
				default:
					throw createSequenceError(rcmd,xcmd);
				}
			} catch (IOException e) { throw e;
			} catch (Exception e2) {
				throw new AppException((short) 105,rcmd,e2,(byte) 3,new Integer(pid));
			}
		} while (true);
	}
	
	/**
	 * Reads the record number and the acknowledged value, then consumes the entries as a full
	 * process.
	 */
	public final void processEntryDefinition(DataInput dis
	  ) throws IOException {
		final int noProc = SerialCodec.readVarInt(dis);
		final long act = SerialCodec.readVarLong(dis);
		try {
		  final MelStoreAware dbp =
			  store.getRecordLinks(noProc);
		  try {
		  	processEntries(dis,dbp,true,
			   	36,
			   	noProc,act);
			if (dbp != null) {
				((SynevelStore) dbp).updateAckTimestamp(noProc,act);
				((SyncManager) listener).sentCount++;
			}
		  }
		  catch (IOException e2) { throw e2;
		  } catch (Exception e2) {
		  	throw new AppException(
		  		(short) 105,dbp,e2,(byte) 3,
				new Integer(noProc));
		  }
		  // A missing record leaves its entries read but discarded and lists noProc as deleted. An
		  // existing record gets its ack timestamp, one more sentCount and a received entry.
		  if (dbp != null)
			  received.put(new Integer(noProc),new Long(act));
		  else
			  deleted.addElement(new Integer(noProc));
		} 
		catch (IOException e) {
			try {
				store.touchRecord(noProc);
			} catch (Exception e2) {}
			throw e;
		} 
		catch (Exception e2) {
			try {
			   store.touchRecord(noProc);
			} catch (Exception e3) {}
			throw new AppException(
				(short) 103,noProc,e2,
				(byte) 3,
				new Integer(noProc));
		}
	}

	public final void processAttribute(DataInput dis) throws IOException {
		final MelVar optVar = new MelVar(dis);
		// The trailer, 53, is checked before storing, so a bad trailer leaves session.visited
		// unchanged. A later variable with the same name replaces an earlier one.
		checkSequence(0xFF & dis.readByte(),52);
		session.visited.put(optVar.name,optVar);
	}

	/*
	 * In a full update the stored question is deleted before it is written again.
	 */
	public final void processQuestionUpdate(
	  final DataInput 	dis,
	  final MelStoreAware 		dbp,
	  final boolean 	dbpFullProcess,
	  final int 			pid
	) throws IOException {
		final Question qst = new Question(dis);
		try {
		  // Each question must end with byte 23; with a null record the question is read and then
		  // dropped.
		  final int vcmd = (dis.readByte() & 0xFF);
		  if (vcmd != 23) {
			throw createSequenceError(vcmd,22);
		  }
		  if (dbp != null) {
			// In a full process the stored question with the same Synevel uid and number is
			// deleted first, so rewriting it leaves only one row.
			if (dbpFullProcess) {
				final String[] whereArgs
				  = { String.valueOf(((SynevelStore) dbp).fileIo.muid),
				  	  String.valueOf(qst.number)};
				((SynevelStore) dbp).database.delete(
				  "Question",
				  "synevelUID = ?"+
				  " AND questionNum = ?",
				  whereArgs);
				((SynevelStore) dbp).writeQuestion(qst);
			}
			else {
				((SynevelStore) dbp).writeQuestion(qst);
			}
		  }
		} 
		catch (Exception e2) {
			throw new AppException(
				(short) 106,qst,e2,
				(byte) 3,new Integer(pid));
		}
	}

	@Override
	public String toString() {
		// Shows the store, both result collections and the two resync flags for diagnostics.
		return TextBuilder.create("[datSPI=").append(store).append(",del=").
		append(deleted).append(",rcv=").append(received).
		 append(",needsResync=").append(needsResync).
		  append(",needsFullSync=").append(needsFullSync).
		  append("]").toString();
	}
	
	public final void processCounterUpdate(DataInput dis
	  ) throws IOException {
		timestamp = SerialCodec.readVarLong(dis);
		// Each counter update also increments the auto-complete timeout in the settings once. The
		// trailer is 81.
		state.incrementAutoCompleteTimeout();
		checkSequence(0xFF & dis.readByte(),80);
	}

	public final void processResetCommand(DataInput dis
	  ) throws IOException {
		try {
			OptionsReset.resetSoft(context,session,true);
		} catch (Exception e) {
			try {
				// A failed reset rolls back the store transaction, ignoring rollback failures, and
				// raises AppException 77.
				store.rollbackTransaction();
			} catch (Exception e2) {}
			throw new AppException(
				(short) 77,this,e,(byte) 3
			);
		}
		// The trailer, 79, is checked only after the reset has run.
		checkSequence(0xFF & dis.readByte(),78);
	}

	public final void processVersionStatus(DataInput dis
	  ) throws IOException {
		int version = SerialCodec.readVarInt(dis);
		String tag = SerialCodec.readString(dis);
		boolean update = dis.readBoolean();

		// Keeps the highest version. On a tie the later tag wins, so versions 3, 5 and 5 leave the
		// tag from the last message.
		if (this.latestVersion <= version) {
			this.latestVersion = version;
			this.latestTag = tag;
		}
		// needsReload can only be set to true here, never cleared. The trailer is 17.
		if (update) this.needsReload = update;

		checkSequence(0xFF & dis.readByte(),16);
	}
	
	/**
	 * Sets listener state 798 with AppException 267, whose text is the prefix followed by the
	 * Synevel's string form.
	 */
	public void reportSynevelError(final int uid,final String pref,final Synevel  mel) {
		((SyncManager) listener).setState(798,new AppException((short) 267,
				pref+mel,(byte) 3,new Integer(uid)),null);
	}
	
	public void reportMissingPassword(String res) {
		// Adds a type-5 message made of the platform text for "missing-password" followed by res
		// in parentheses.
		String mess = context.platform.getText("missing-password") + " (" + res + ")";
		SyncMessage emess = new SyncMessage((byte) 5,mess);
		((SyncManager) listener).addMessage(emess);
	}
}
