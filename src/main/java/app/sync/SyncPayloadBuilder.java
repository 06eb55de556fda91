package app.sync;

import android.content.ContentValues;
import android.os.Build;

import app.storage.DataContainerDao;
import app.storage.ErrorLogStore;
import app.storage.MasterdataStore;
import app.storage.ReplyDataAccessDB;

import app.dispatch.AppConfig;

import app.store.AbstractRecordStore;

import app.manager.AppSettings;
import app.manager.ServiceManager;

import app.client.ClientProxy;
import app.client.PropertiesStore;

import app.records.Record;
import app.records.RecordTable;

import app.model2.NamePair;

import app.access.DataAccessManager;

import app.masterdata.ErrorRecord;
import app.masterdata.MasterdataAck;
import app.masterdata.MelVar;
import app.masterdata.PoolRecord;
import app.masterdata.Reply;
import app.masterdata.ReplySet;

import app.error.AppException;

import app.util2.ValueUtils;

import app.screen.ScreenManager;

import app.util3.StringUtils2;

import app.serial.SerialCodec;

import app.result.ResultSettings;

import app.core.AppContext;
import app.core.NetworkMonitor;
import app.core.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

// Baut den Inhalt eines Synchronisations-Uploads für einen LoginVorgang / für eine Synchronisation mit dem Server im binären Format (Sender)
public class SyncPayloadBuilder
{
	// Synchronisations-Typ
	public final byte syncType;
	// Reset (fullsync)
	public final boolean fullSync;
	// Anfrage für bestimmte Pools oder Bewegungsvorlagen (falls vorhanden)
	public final int[] requestedIds;
	// die Kennungen der zu löschenden Quittungen
	public final Vector deletedAckIds;
	// Empfangs-Quittungen (falls vorhanden)
	public final Hashtable extraEntries;
	// Update-Quittungen in der Warteschlange
	public final RecordTable ackQueue;
	// das Ergebnis: der Payload des Uploads
	public final byte[] payload;
	// Anwendungskontext
	public final AppConfig context;
	// Sitzungsinformationen
	public final ServiceManager session;
	// Daten-Verwaltung
	public final DataAccessManager datManager;
	// Sync-Statistik
	public final SyncCallbacks stats;
	// Einstellungen
	public final AppSettings config;
	// Plattform
	public final ResultSettings platform;
	// SPI zum Zugriff auf die lokale Datenbank
	public final AbstractRecordStore dataStore;
	// Zugriff auf die Stammdaten-Quittungen
	public final MasterdataStore masterdataStore;
	// aktuelle Runde/Iteration
	public final int round;
	// Timeout der HTTP-Anfrage in Sekunden
	public final int timeoutSeconds;

	// Anzahl der enthaltenen Datensätze (Container, Movelets, Fehler, Pools)
	public int recordCount = 0;

	// gesendete Stammdaten-Quittungen (falls vorhanden)
	public MasterdataAck[] pendingAcks = null;

	// Zeitstempel des letzten gesendeten Fehler-Records (für commitAcks())
	public long lastRecordId = 0L;

	// true, wenn nicht alle Daten in den Upload gepasst haben
	public boolean truncated = false;

	/**
	 * Builds the whole upload in the constructor, so payload, truncated, recordCount, pendingAcks
	 * and lastRecordId are all set once construction returns. commitAcks() relies on them and must
	 * only run after the upload succeeded.
	 */
	public SyncPayloadBuilder(final AppConfig context, final ServiceManager session, final SyncCallbacks stats, final DataAccessManager datManager, final byte syncType, final boolean fullSync, final int[] requestedIds, final Vector deletedAckIds, final Hashtable extraEntries, final RecordTable ackQueue, final int round, final int timeoutMillis)
	{
		this.context = context;
		this.session = session;
		// Einstellungen
		this.config = this.session.syncHelper;
		this.platform = this.session.spiFactory;
		// SPI zum Zugriff auf lokale Daten
		this.dataStore = ((AppContext) this.platform).getEngine();
		this.masterdataStore = this.dataStore.getStoreStatus();
		// Update-Quittungen
		this.ackQueue = ackQueue;
		// Full-Sync?
		this.fullSync = fullSync;
		// falls FullSync, dann diesen Code nutzen
		this.syncType = fullSync ? 33 : syncType;
		// falls vorhanden: angefragte Pools, Bewegungsvorlagen
		this.requestedIds = requestedIds;
		// falls vorhanden: Empfangs-Quittungen
		this.extraEntries = extraEntries;
		// Liste mit den zu löschenden Acks
		this.deletedAckIds = deletedAckIds;
		// Sync-Statistik
		this.stats = stats;
		// Daten-Verwaltung
		this.datManager = datManager;
		// aktuelle Runde
		this.round = round;
		// Timeout der aktuellen HTTP-Anfrage (konvertiere in Sekunden)
		this.timeoutSeconds = timeoutMillis / 1000;
		// erstelle den Puffer
		final byte[] payload;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		try
		{
			// zum Schreiben ins byte-Array
			final DataOutputStream output = new DataOutputStream(baos);
			try
			{
				// Estimated upload budget in bytes. Each writer's return value is subtracted from
				// it; once it reaches zero or below, later sections are skipped and truncated is
				// set. The estimates are rough: for example, 16 bytes per deleted or received ack,
				// 50 per pending master-data ack, and 50 flat for the ack queue.
				int expLimit = 524288;
				// Header
				this.writeHeader(output);
				// wenn Grund-Info gesendet werden sollen
				if ((this.syncType == 1 || this.syncType == 2 || this.syncType == 17 || this.syncType == 18 || this.syncType == 33) && round <= 1)
				{
					// lokale Infos abholen und verschicken
					this.writeDeviceInfo(output);
				}
				// verbleibender Platz
				int freeSpace = expLimit;
				// benötigter Platz
				int used = 0;
				// zu löschende Acks (falls vorhanden)
				try
				{
					// Liste vorhanden?
					if (deletedAckIds != null && deletedAckIds.size() > 0)
					{
						output.writeByte(40);
						SerialCodec.writeIntVector(deletedAckIds, output);
						output.writeByte(41);
						used = 16 * deletedAckIds.size();
						freeSpace -= used;
					}
				}
				catch (Exception e)
				{
					throw new AppException((short) 134, this, e, (byte) 3);
				}
				// Empfangs-Acks (falls vorhanden)
				try
				{
					// Liste vorhanden?
					if (extraEntries != null)
					{
						output.writeByte(6);
						SerialCodec.writeLongTable(extraEntries, output);
						output.writeByte(7);
						used = 16 * extraEntries.size();
						freeSpace -= used;
					}
				}
				catch (Exception e)
				{
					throw new AppException((short) 133, this, e, (byte) 3);
				}
				// Stammdaten-Quittungen (falls vorhanden)
				used = writeAcks(output);
				freeSpace -= used;
				// Quittungs-Warteschlange gesetzt?
				used = 0;
				try
				{
					if (ackQueue != null)
					{
						// Warteschlange schreiben
						ackQueue.writeFiltered(output, this.fullSync);
						used = 50;
					}
				}
				catch (Exception e)
				{
					throw new AppException((short) 140, this, e, (byte) 3);
				}
				freeSpace -= used;
				// Synchronisation mit Upload
				if (this.syncType == 1 || this.syncType == 2 || this.syncType == 17 || this.syncType == 18 || this.syncType == 33)
				{
					// Fehler-Records schreiben
					if (freeSpace > 0)
					{
						used = this.writeEntries(output, freeSpace);
						freeSpace -= used;
					}
					// Pool-Daten schreiben
					if (freeSpace > 0)
					{
						used = this.writeHistory(output, freeSpace);
						freeSpace -= used;
					}
					// Datensätze je Typ schreiben
					for (int i = 1; i >= -1; i--)
					{
						// die einzelnen Container-Datensätze
						if (freeSpace > 0)
						{
							used = this.writeRecords(output, i, freeSpace);
							freeSpace -= used;
						}
						// die Synevel-Datensätze
						if (freeSpace > 0)
						{
							used = this.writeRecordGroups(output, i, freeSpace);
							freeSpace -= used;
						}
					}
				}
				// MelVars(movelets) schreiben
				else if (this.syncType == 49)
				{
					// alle Elemente nach ihrem Namen aufsteigend sortiert schreiben
					used = this.writeSortedEntries(output);
					freeSpace -= used;
					// schreibe die Texte aus der Tabelle
					used = this.writeKeyedStrings(output);
					freeSpace -= used;
				}
				// hier gibt es etwas anzufordern?
				try
				{
					// Liste vorhanden?
					if (requestedIds != null && requestedIds.length > 0)
					{
						output.writeByte(42);
						SerialCodec.writeIntArray(requestedIds, output);
						output.writeByte(43);
					}
				}
				catch (Exception e)
				{
					throw new AppException((short) 131, output, e, (byte) 3);
				}
				// kein Platz mehr: es wird nur teilweise gesendet
				if (freeSpace <= 0)
				{
					truncated = true;
				}
				// Blockabschluss
				output.writeByte(255);
			}
			finally
			{
				output.close();
			}
			// abholen
			payload = baos.toByteArray();
		}
		catch (Exception e)
		{
			// Inhalt des Uploads konnte nicht angefertigt werden
			throw new AppException((short) 130, this, e, (byte) 3);
		}
		this.payload = payload;
	}

	// schreibe die Geräte- und Speicherinformationen
	public final void writeDeviceInfo(final DataOutput output) throws IOException
	{
		try
		{
			// lokale Zeit
			final long currentTime = System.currentTimeMillis();
			// JVM-Infos
			final Runtime runtime = Runtime.getRuntime();
			final long totalMemory = runtime.totalMemory();
			final long freeJavaMemory = runtime.freeMemory();
			// The store is compacted first, so the reported entry count and used/free space
			// reflect the compacted state.
			this.dataStore.compact();
			final int entries = this.dataStore.getRecordCount();
			final int dataUsed = this.dataStore.getUsedSpace();
			final int dataFree = this.dataStore.getFreeSpace();
			// Tag für die Geräte-Info schreiben
			output.writeByte(12);
			// Speicherbelegung der JVM
			SerialCodec.writeVarInt((int) Math.min(totalMemory, Integer.MAX_VALUE), output);
			SerialCodec.writeVarInt((int) Math.min(freeJavaMemory, Integer.MAX_VALUE), output);
			// dann die Belegung der Datenbank
			SerialCodec.writeVarInt(entries, output);
			SerialCodec.writeVarInt(dataUsed, output);
			SerialCodec.writeVarInt(dataFree, output);
			// schreibe die lokale Zeit
			SerialCodec.writeVarLong(currentTime, output);
			// schreibe die Softwareversion
			final String buildName = "2.6.128/" + ((PropertiesStore) this.session.propProxyDelegate).getProperty("Version", null) + "/" + ((PropertiesStore) this.session.propProxyDelegate).getProperty("Build", null);
			// The build string has the form "2.6.128/<Version>/<Build>". A missing property is
			// added to the string as "null".
			SerialCodec.writeString(buildName, output);
			// Geraete-Info
			this.writeDeviceBuild(output);
			// Geräte-Kennung
			this.writeClientInfo(output);
			// the feature codes that the device supports (ClientMainActivity.getSupportedFeatureCodes)
			final List<Byte> features = ClientProxy.getInstance().host.featureCodes;
			final int[] featureCodes = new int[features.size()];
			for (int i = 0; i < featureCodes.length; i++)
			{
				featureCodes[i] = features.get(i);
			}
			SerialCodec.writeIntArray(featureCodes, output);
			output.writeByte(13);
		}
		catch (Exception e)
		{
			throw new AppException((short) 132, output, e, (byte) 3);
		}
	}

	// schreibe die Container-Datensätze des angegebenen Typs
	public final int writeRecords(final DataOutput output, final int recordType, final int freeSpace)
	{
		int byteUsed = 0;
		try
		{
			// hole die aktuellen Daten
			final Object[] movees = this.dataStore.getRecordArray(recordType);
			// sind überhaupt Daten enthalten
			if (movees != null)
			{
				for (int i = 0; i < movees.length; i++)
				{
					// noch Platz?
					if (this.isOverBudget(byteUsed, freeSpace))
					{
						// Setting the result to the full limit (524288) makes the caller's
						// freeSpace drop to zero or below. That skips every later writer and marks
						// the upload as truncated.
						byteUsed = 524288;
						break;
					}
					final NamePair nipple = (NamePair) movees[i];
					final DataContainerDao database = this.dataStore.getStoreInfo(nipple.name);
					if (database != null)
					{
						// lade den enthaltenen Datensatz
						final MelVar synevelCont = database.loadContainer(nipple.value);
						if (synevelCont != null)
						{
							// starte den Record
							output.writeByte(46);
							// Container, Name, Typ und Nutzdaten schreiben
							SerialCodec.writeString(nipple.name, output);
							SerialCodec.writeString(synevelCont.name, output);
							SerialCodec.writeVarInt(synevelCont.kind, output);
							SerialCodec.writeByteArray(synevelCont.payload, output);
							// geschätzte Größe erhöhen
							byteUsed += 20 + synevelCont.payload.length;
							// beende den Record
							output.writeByte(47);
							((SyncManager) this.stats).downloadCount++;
							this.recordCount++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Datensätze können nicht geschrieben werden
			throw new AppException((short) 137, output, e, (byte) 3);
		}
		return byteUsed;
	}

	// schreibe die gespeicherten Fehler-Records; bei einem Fehler wird stattdessen ein Fehler-Record für diesen Fehler geschrieben
	public final int writeEntries(final DataOutput output, final int freeSpace)
	{
		int wiLen = 0;
		try
		{
			// Reads at most 500 stored error records. Each one is serialized into its own buffer
			// first, so its exact byte length can be added to wiLen.
			for (final ErrorRecord record : ((ErrorLogStore) this.dataStore.getStoreRoot()).listRecentErrors(500))
			{
				// Platz voll, aber Records mit gleichem Zeitstempel noch mitnehmen
				if (this.isOverBudget(wiLen, freeSpace) && this.lastRecordId != record.timestamp)
				{
					wiLen = 524288;
					break;
				}
				final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				final DataOutputStream recordOut = new DataOutputStream(baos);
				// als Paket serialisieren
				record.write(recordOut);
				final byte[] buffer = baos.toByteArray();
				// Paketgröße
				wiLen += buffer.length;
				output.write(buffer);
				// letzten Zeitstempel merken (wird nach dem Upload gelöscht)
				this.lastRecordId = record.timestamp;
				((SyncManager) this.stats).pendingCount++;
				this.recordCount++;
				recordOut.close();
			}
		}
		catch (final Exception e)
		{
			// If reading or writing the stored errors fails, one synthetic error record (code 135)
			// describing that failure is written in their place. A failure while writing it is
			// swallowed, so the upload is still built.
			try
			{
				// Both trace arrays stay all null. The record still needs exactly 16 strings per
				// trace so that its layout matches a stored error record.
				final String[] errTrace = new String[16];
				final String[] excTrace = new String[16];
				// Zeitstempel
				final long currentTime = System.currentTimeMillis();
				final String errName = e.toString();
				final String errText = e.getMessage();
				// starte den Record
				output.writeByte(20);
				// Zeitstempel und Fehlerkennung
				SerialCodec.writeVarLong(currentTime, output);
				SerialCodec.writeVarInt(135, output);
				// Fehlermeldung und Fehlername
				SerialCodec.writeString(errText, output);
				SerialCodec.writeString(errName, output);
				output.writeByte(3);
				SerialCodec.writeVarInt(0, output);
				SerialCodec.writeVarLong(0L, output);
				SerialCodec.writeVarLong(0L, output);
				// schreibe die (leeren) Einzelzeilen
				for (int i = 0; i < 16; i++)
				{
					SerialCodec.writeString(errTrace[i], output);
				}
				for (int i = 0; i < 16; i++)
				{
					SerialCodec.writeString(excTrace[i], output);
				}
				output.writeByte(21);
				((SyncManager) this.stats).pendingCount++;
				this.recordCount++;
			}
			catch (Exception ex)
			{
				// im Notfall nichts tun
			}
		}
		return wiLen;
	}

	// schreibe die Stammdaten-Quittungen
	public final int writeAcks(final DataOutput output) throws IOException
	{
		int freeSpace = 0;
		try
		{
			if (this.masterdataStore != null)
			{
				// With a full sync, readAcks gets false. In that case the 66/67 block is written
				// even when the list is empty, so an empty list is still sent.
				this.pendingAcks = this.masterdataStore.readAcks(!this.fullSync);
				final int infoCount = this.pendingAcks.length;
				if (infoCount > 0 || this.fullSync)
				{
					output.writeByte(66);
					// Anzahl
					SerialCodec.writeVarInt(infoCount, output);
					for (int i = 0; i < infoCount; i++)
					{
						final MasterdataAck ackRef = this.pendingAcks[i];
						// Pool
						SerialCodec.writeVarLong(ackRef.poolId, output);
						// Poolgruppe
						SerialCodec.writeString(ackRef.poolGroup, output);
						// Zeitstempel
						SerialCodec.writeVarLong(ackRef.timestamp, output);
						SerialCodec.writeVarLong(ackRef.ackTimestamp, output);
					}
					output.writeByte(67);
				}
				// geschätzte Größe
				freeSpace = this.pendingAcks.length * 50;
			}
		}
		catch (Exception e)
		{
			throw new AppException((short) 136, this, e, (byte) 3);
		}
		return freeSpace;
	}

	// schreibe die Pool-Datensätze
	public final int writeHistory(final DataOutput output, final int freeSpace) throws IOException
	{
		int byteUsed = 0;
		try
		{
			if (this.masterdataStore != null)
			{
				final PoolRecord[] rowList = this.dataStore.getStoreMetrics().readRecentUpdates(10);
				for (int i = 0; i < rowList.length; i++)
				{
					// noch Platz?
					if (this.isOverBudget(byteUsed, freeSpace))
					{
						byteUsed = 524288;
						break;
					}
					final PoolRecord row = rowList[i];
					output.writeByte(84);
					// ohne Nutzdaten ungültig
					if (row.payload == null)
					{
						throw new IllegalStateException();
					}
					SerialCodec.writeVarLong(row.id, output);
					// Poolgruppe
					SerialCodec.writeString(row.poolGroup, output);
					// Zeitstempel
					SerialCodec.writeVarLong(row.timestamp, output);
					// Nutzdaten
					SerialCodec.writeByteArray(row.payload, output);
					// beende den Record
					output.writeByte(85);
					byteUsed += 32 + row.payload.length;
					((SyncManager) this.stats).errorCount++;
					this.recordCount++;
				}
			}
		}
		catch (Exception e)
		{
			throw new AppException((short) 136, this, e, (byte) 3);
		}
		return byteUsed;
	}

	// schreibe alle MelVars nach ihrem Namen aufsteigend sortiert
	public final int writeSortedEntries(final DataOutput output)
	{
		try
		{
			final Hashtable rowTable = this.datManager.bindings;
			final int rowCount = rowTable.size();
			// lese alle Einträge aus
			final MelVar[] sortTable = new MelVar[rowCount];
			final Enumeration keyEnum = rowTable.elements();
			for (int i = 0; i < rowCount; i++)
			{
				sortTable[i] = (MelVar) keyEnum.nextElement();
			}
			// sortiere (aufsteigend)
			ValueUtils.sortArray(sortTable, 0, rowCount - 1, null);
			for (int i = 0; i < rowCount; i++)
			{
				final MelVar melvar = sortTable[i];
				// starte den Record
				output.writeByte(50);
				// Name, Typ und Nutzdaten
				SerialCodec.writeString(melvar.name, output);
				SerialCodec.writeVarInt(melvar.kind, output);
				SerialCodec.writeByteArray(melvar.payload, output);
				int wiLen = melvar.payload.length;
				// beende den Record
				output.writeByte(51);
				((SyncManager) this.stats).downloadCount++;
			}
		}
		catch (Exception e)
		{
			throw new AppException((short) 138, this.datManager, e, (byte) 3);
		}
		return 0;
	}

	// schreibe die Texte je Kennung aus der Tabelle
	public final int writeKeyedStrings(final DataOutput output)
	{
		try
		{
			final Hashtable strHash = this.datManager.tokens;
			final Enumeration enuenum = strHash.keys();
			while (enuenum.hasMoreElements())
			{
				final Long roleId = (Long) enuenum.nextElement();
				final Enumeration posti = ((Vector) strHash.get(roleId)).elements();
				while (posti.hasMoreElements())
				{
					final String wiTitle = (String) posti.nextElement();
					// starte den Record
					output.writeByte(74);
					// Kennung und Text
					SerialCodec.writeVarLong(roleId, output);
					SerialCodec.writeString(wiTitle, output);
					// beende den Record
					output.writeByte(75);
					((SyncManager) this.stats).deleteCount++;
				}
			}
		}
		catch (Exception e)
		{
			throw new AppException((short) 141, this.datManager, e, (byte) 3);
		}
		return 0;
	}

	// schreibe die Synevel-Datensätze (ReplySets) mit ihren gültigen Einträgen
	public final int writeRecordGroups(final DataOutput output, final int recType, final int freeSpace) throws IOException
	{
		int byteUsed = 0;
		try
		{
			final Object[] sheeps = this.dataStore.getRecordSet(recType);
			if (sheeps != null)
			{
				for (int i = 0, len = sheeps.length; i < len; i++)
				{
					// noch Platz?
					if (this.isOverBudget(byteUsed, freeSpace))
					{
						byteUsed = 524288;
						break;
					}
					// öffnen
					final ReplyDataAccessDB reply = this.dataStore.getRecordFor(sheeps[i]);
					final DataAccessManager zerwuddler = new DataAccessManager(this.session, reply);
					ReplySet replySet = null;
					// Daten laden
					try
					{
						zerwuddler.ensureLoaded(false);
						if (zerwuddler.replyBatch != null)
						{
							replySet = zerwuddler.replyBatch.synevel;
						}
					}
					catch (Exception e)
					{
						throw new AppException((short) 247, zerwuddler.replyBatch, e, (byte) 3, new Integer(zerwuddler.muid));
					}
					// ohne geladene Daten überspringen
					if (replySet == null)
					{
						zerwuddler.dispose();
						continue;
					}
					try
					{
						// starte den RecordSet
						output.writeByte(4);
						// schreibe den Info-Record des Movelets (und merke mir die Bytemenge der Daten)
						byteUsed += replySet.writeHeader(output);
						final Reply[] movees = zerwuddler.processReplies();
						for (int j = 0, len2 = movees.length; j < len2; j++)
						{
							final Reply note = movees[j];
							// Only valid replies are sent. Invalid ones are left out without being
							// counted.
							if (note.isValid())
							{
								// starte den Eintrag
								output.writeByte(32);
								byteUsed += note.writeTo(output);
								// beende den Eintrag
								output.writeByte(33);
							}
						}
						// beende den RecordSet
						output.writeByte(5);
						((SyncManager) this.stats).uploadCount++;
						this.recordCount++;
					}
					catch (Exception e)
					{
						throw new AppException((short) 139, reply + "/" + zerwuddler + "/" + replySet, e, (byte) 3);
					}
					finally
					{
						zerwuddler.dispose();
					}
				}
			}
		}
		catch (Exception e)
		{
			throw new AppException((short) 139, output, e, (byte) 3);
		}
		return byteUsed;
	}

	// teste, ob der Platz oder die maximale Anzahl an Datensätzen erreicht ist
	public final boolean isOverBudget(final int byteUsed, final int freeSpace)
	{
		// Counts records across the whole payload, not per method. The check uses ==, so it only
		// stops at exactly 250 because every writer checks before adding each record.
		return this.recordCount == 250 || byteUsed > freeSpace;
	}

	// schreibe System, Version und Build des Gerätes
	public final void writeDeviceBuild(final DataOutput output) throws IOException
	{
		final StringBuffer buildCont = new StringBuffer();
		final String deviceMake = "Android";
		final String deviceVersion = Build.VERSION.RELEASE;
		final String deviceBuild = Build.DISPLAY;
		// leere Angaben werden als "-" geschrieben
		buildCont.append(StringUtils2.isEmpty(deviceMake) ? "-" : deviceMake);
		buildCont.append(" ");
		buildCont.append(StringUtils2.isEmpty(deviceVersion) ? "-" : deviceVersion);
		buildCont.append("/");
		buildCont.append(StringUtils2.isEmpty(deviceBuild) ? "-" : deviceBuild);
		SerialCodec.writeString(buildCont.toString(), output);
	}

	// schreibe Gerätename und Prozessorarchitektur
	public final void writeClientInfo(final DataOutput output) throws IOException
	{
		final StringBuffer varString = new StringBuffer();
		final String deviceName = ((DeviceInfo) ((AppContext) this.platform).libraryInfo).getDeviceName();
		final String processorArch = ((DeviceInfo) ((AppContext) this.platform).libraryInfo).getArchitecture();
		// leere Angaben werden als "-" geschrieben
		varString.append(StringUtils2.isEmpty(deviceName) ? "-" : deviceName);
		varString.append("/");
		varString.append(StringUtils2.isEmpty(processorArch) ? "-" : processorArch);
		SerialCodec.writeString(varString.toString(), output);
	}

	// Die Methode führt alle Kommandos aus, die nach dem erfolgreichen Upload der Daten ausgeführt werden
	public void commitAcks() throws Exception
	{
		// gesendete Fehler löschen
		if (this.lastRecordId > 0L)
		{
			final ErrorLogStore database = (ErrorLogStore) this.dataStore.getStoreRoot();
			final String[] args = { String.valueOf(this.lastRecordId) };
			database.database.delete("Error", "errTime <= ?", args);
		}
		// gesendete Stammdaten-Quittungen übernehmen
		if (this.masterdataStore != null && this.pendingAcks != null)
		{
			final int resultCount = this.pendingAcks.length;
			for (int i = 0; i < resultCount; i++)
			{
				final MasterdataAck ackRow = this.pendingAcks[i];
				// Aktualisierung?
				if (ackRow.ackTimestamp != 0L)
				{
					final ContentValues values = new ContentValues();
					try
					{
						values.put("oldTimestamp", Long.valueOf(ackRow.ackTimestamp));
						values.put("newTimestamp", Long.valueOf(ackRow.ackTimestamp));
						values.put("needsAck", Boolean.FALSE);
						final String[] args = { String.valueOf(ackRow.poolId), ackRow.poolGroup };
						this.masterdataStore.database.update("MasterdataAck", values, "poolId = ? AND poolGroup = ?", args);
					}
					finally
					{
						values.clear();
					}
				}
				else
				{
					final String[] args = { String.valueOf(ackRow.poolId), ackRow.poolGroup };
					this.masterdataStore.database.delete("MasterdataAck", "poolId = ? AND poolGroup = ?", args);
				}
			}
			// Cleared so that calling this method again does not apply the same acks a second
			// time.
			this.pendingAcks = null;
		}
		if (this.ackQueue != null)
		{
			Record weak = null;
			// betrachte alle Datensätze
			for (final Enumeration errEnum = this.ackQueue.records.elements(); errEnum.hasMoreElements(); )
			{
				final Record record = (Record) errEnum.nextElement();
				// Datensatz ohne Wert merken
				if (record.value <= 0L)
				{
					weak = record;
				}
				record.valid = false;
			}
			// zuletzt gefundenen Datensatz ohne Wert entfernen
			if (weak != null)
			{
				this.ackQueue.records.remove(weak);
			}
		}
		// gelöschte Acks entfernen
		if (this.deletedAckIds != null)
		{
			for (int i = 0, len = this.deletedAckIds.size(); i < len; i++)
			{
				final Integer rmid = (Integer) this.deletedAckIds.get(i);
				this.dataStore.getStoreSettings().removeAck(rmid);
			}
		}
	}

	// true, wenn nicht alle Daten gesendet wurden und erneut synchronisiert werden muss
	public boolean isTruncated()
	{
		return this.truncated;
	}

	public byte[] getPayload()
	{
		return this.payload;
	}

	// schreibe den Header der Anfrage
	public final void writeHeader(final DataOutput output) throws IOException
	{
		output.writeByte(16);
		// Kennungen
		SerialCodec.writeVarLong(this.config.userId, output);
		SerialCodec.writeVarLong(this.config.secret, output);
		SerialCodec.writeVarInt(this.config.syncId, output);
		SerialCodec.writeVarInt(this.config.signatureStrokeWidth, output);
		SerialCodec.writeVarInt(this.config.defaultLanguageIndex, output);
		output.writeByte(11);
		// Synctyp
		output.writeByte((this.syncType | 0) & 0xff);
		output.writeByte(((NetworkMonitor) ((AppContext) this.platform).networkMonitor).getNetworkCategory() & 0xff);
		output.writeByte((((ScreenManager) this.session.screenManager).layoutMode | 0) & 0xff);
		// Sprachkennung
		SerialCodec.writeString(this.config.language, output);
		// angeforderte Runde
		SerialCodec.writeVarInt(this.round, output);
		// Timeout (in Sekunden)
		SerialCodec.writeVarInt(this.timeoutSeconds, output);
		final Vector moveList = this.session.synevelService.pathStack;
		// leere Liste wird als null geschrieben
		SerialCodec.writeIntVector(moveList.isEmpty() ? null : moveList, output);
	}

	@Override
	public String toString()
	{
		return "[datSPI=" + this.dataStore + ",datMan=" + this.datManager + ",syncType=" + this.syncType + ",isFullSync=" + this.fullSync + ",req=" + StringUtils2.toDebugString(this.requestedIds) + ",delAck=" + StringUtils2.vectorToString(this.deletedAckIds) + ",rcvAck=" + StringUtils2.toDebugString(this.extraEntries) + ",needsResync=" + this.truncated + "]";
	}
}
