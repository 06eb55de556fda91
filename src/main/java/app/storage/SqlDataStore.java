/*
 * Implements AbstractRecordStore over two SQLite databases: TS.db for runtime records and MD.db
 * for master data. The constructor only builds the table definitions. open2 must run before the
 * data methods, because it creates the helpers, opens both databases, builds the per-table access
 * objects and calls initStorage for the file-based caches. Most record methods run raw SQL against
 * tsDatabase, and items split over several rows are found by their row with chunk number 0. Backup
 * and restore copy database files and then rebind the access objects, sync and rollback empty
 * tables to reset state, and compact caches the space figures that the size getters return.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;

import crypto.BlockCipher;
import app.callback.ResultListener;
import app.client.EventSink;
import app.codec.SynevelPayload;
import app.codec.ReplySynevel;
import app.database2.ImportingDatabaseContext;
import app.database2.LineCollector;
import app.dispatch.AppConfig;
import app.dispatch.Dispatcher;
import app.dispatch.StartupDelegate;
import app.files3.ExternalStorage;
import app.files3.FileUtils;
import app.files.FileCopier;
import app.masterdata.Synevel;
import app.masterdata.ReplySet;
import app.model2.NamePair;
import app.service.RemoteService;
import app.service.SettingsStore;
import app.service.TokenSource;
import app.store.AbstractRecordStore;
import app.store.ContainerStore;
import app.store.RecordStoreAccess;
import app.util3.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class SqlDataStore extends AbstractRecordStore {
    /**
     * Used for database paths, shared preferences, storage directories and the caches built in
     * initStorage.
     */
    public final Context context;
    /**
     * Fixed base name. getDatabasePath2 appends a suffix to it, while backup and restore build the
     * file path from the helper's own name and group.
     */
    public final String dbName;
    /**
     * TS.db table definitions, passed to the TS DatabaseHelper in open2.
     */
    public final List<LineCollector> containerTables;
    /**
     * MD.db table definitions, passed to the MD DatabaseHelper in open2.
     */
    public final List<LineCollector> masterdataTables;

    /**
     * Null until open2 runs. close, backupDatabase and restoreDatabase work through these helpers.
     */
    public DatabaseHelper tsHelper, mdHelper;
    /**
     * setStoreOwner replaces tsDatabase and setStoreName replaces mdDatabase. The access objects
     * built on the previous handle are rebuilt in those same methods.
     */
    public SQLiteDatabase tsDatabase, mdDatabase;

    /**
     * Byte counts clamped to int, and all three stay 0 until compact runs. getUsedSpace returns
     * freeSpaceMin, getFreeSpace returns freeSpaceMax and getRecordCount returns usedSpace.
     */
    public int freeSpaceMin = 0;
    public int freeSpaceMax = 0;
    public int usedSpace = 0;

    /**
     * Null until open2 runs, then rebuilt on mdDatabase by setStoreName.
     */
    public MasterdataStore masterdataAccess = null;
    /**
     * Built on tsDatabase in open2 and rebuilt by setStoreOwner.
     */
    public ClientUpdateStore localVariableAccess = null;

    /**
     * Bound to tsDatabase in open2 and rebuilt by setStoreOwner, together with variableAccess.
     */
    public ErrorLogStore containerAccess;
    public SandboxIconStore variableAccess;
    /**
     * Created by initStorage only when it is still null. close casts it to DocumentStorage outside
     * its try block, so any object assigned here must be a DocumentStorage. open2 passes it to the
     * dispatcher as a ResultListener.
     */
    public RemoteService fileBackupHandler;
    /**
     * Replaced with a new WebAppCache on every initStorage call and cleared by sync.
     */
    public SettingsStore webappStore;
    /**
     * Created once by initStorage as a SandboxIconStore over the context, and reset by sync.
     */
    public TokenSource externalCache;

    /**
     * Handed to the DocumentStorage that initStorage creates.
     */
    public EventSink eventSink;
    public RecordStoreAccess callbacks;
    /**
     * open2 casts this to StartupDelegate whenever fileBackupHandler is also set.
     */
    public Dispatcher dispatcher;

    /**
     * Stores the dependencies and builds the table definitions, but opens no database. Throws
     * NullPointerException when platformconfig is null, and does not keep that argument otherwise.
     */
    public SqlDataStore(Context context, AppConfig platformconfig, BlockCipher aesForSettings,
                        Dispatcher dispatcher, EventSink eventSink, RecordStoreAccess callbacks) {
        super(aesForSettings);
        this.context = context;
        this.eventSink = eventSink;
        this.callbacks = callbacks;
        this.dispatcher = dispatcher;
        Objects.requireNonNull(platformconfig);
        this.dbName = "data_V16";

        // Each LineCollector pairs a table name with its CREATE statement, and addValue appends
        // further statements such as indexes. Tables whose key ends in a chunk number store one
        // logical item over several rows numbered from 0. Queries that count or list items filter
        // on chunk 0, so each item appears only once.
        containerTables = new ArrayList<LineCollector>();
        HashMap<Integer, String> aliases = new HashMap<Integer, String>();

        //############################################################################
        // Runtime storage tables (TS.db)
        //############################################################################
        LineCollector tableTS = new LineCollector("DataContainer", "CREATE TABLE IF NOT EXISTS DataContainer (containerName TEXT, namespace TEXT, uploadPrio INTEGER, creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum INTEGER, PRIMARY KEY(containerName, namespace, compressedDataChunkNum))");
        containerTables.add(tableTS);

        tableTS = new LineCollector("Error", "CREATE TABLE IF NOT EXISTS Error (errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, errData BLOB, PRIMARY KEY(errCode, errSynevelID, errTime, errMsgHash))");
        containerTables.add(tableTS);

        tableTS = new LineCollector("GlobalVariable", "CREATE TABLE IF NOT EXISTS GlobalVariable (variableName TEXT, namespace TEXT, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))");
        containerTables.add(tableTS);

        tableTS = new LineCollector("LocalVariable", "CREATE TABLE IF NOT EXISTS LocalVariable (variableName TEXT, namespace INTEGER, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))");
        containerTables.add(tableTS);

        // Synevel is keyed on synevelUID alone, so a second createRecord call with the same id
        // makes insertOrThrow throw.
        tableTS = new LineCollector("Synevel", "CREATE TABLE IF NOT EXISTS Synevel (synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB, ackTimestamp INTEGER)");
        containerTables.add(tableTS);

        tableTS = new LineCollector("Question", "CREATE TABLE IF NOT EXISTS Question (synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))");
        containerTables.add(tableTS);

        // Property holds one blob per propertyId. It is read by loadRecord and written by
        // writeRaw.
        tableTS = new LineCollector("Property", "CREATE TABLE IF NOT EXISTS Property (propertyId INTEGER PRIMARY KEY, value BLOB)");
        containerTables.add(tableTS);

        // ReplySynevel is keyed by (synevelUID, countNo). Its flag column selects rows for
        // getSize, getRecordInfo, getRecordSet and getRecordMeta, and uploadPrio orders
        // getRecordSet.
        tableTS = new LineCollector("ReplySynevel", "CREATE TABLE IF NOT EXISTS ReplySynevel (synevelUID INTEGER, countNo INTEGER, questionNum INTEGER, previousQuestionNum INTEGER, qCountNorm INTEGER, qCountAbs INTEGER, flag INTEGER, uploadPrio INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, countNo))");
        containerTables.add(tableTS);

        tableTS = new LineCollector("ReplyQuestion", "CREATE TABLE IF NOT EXISTS ReplyQuestion (synevelUID INTEGER, countNo INTEGER,  questionNum INTEGER, parameterValues TEXT, qCountNorm INTEGER, numItems INTEGER, data BLOB, dataChunkNum INTEGER, invalidationMask BLOB, compressedData BLOB, PRIMARY KEY(synevelUID, countNo, questionNum, parameterValues, dataChunkNum))");
        containerTables.add(tableTS);

        tableTS = new LineCollector("CustomIcons", "CREATE TABLE IF NOT EXISTS CustomIcons (customIconID INTEGER PRIMARY KEY, value BLOB)");
        containerTables.add(tableTS);

        tableTS = new LineCollector("MasterdataClientUpdate", "CREATE TABLE IF NOT EXISTS MasterdataClientUpdate (poolId INTEGER, key TEXT, changetime INTEGER, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(poolId, key, changeTime, dataChunkNum))");
        containerTables.add(tableTS);

        //#################
        // Master data tables
        //#################
        this.masterdataTables = new ArrayList<LineCollector>();

        // Each of these indexes leads with poolId and ends with dataChunkNum, so a lookup by pool
        // plus one group or filter column, limited to one chunk number, can be answered from the
        // index.
        LineCollector tableMD = new LineCollector("Masterdata", "CREATE TABLE IF NOT EXISTS Masterdata (poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
        tableMD.addValue("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
        masterdataTables.add(tableMD);

        tableMD = new LineCollector("MasterdataAck", "CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))");
        masterdataTables.add(tableMD);

        tableMD = new LineCollector("MasterdataInfo", "CREATE TABLE IF NOT EXISTS MasterdataInfo (infoId INTEGER, value TEXT, PRIMARY KEY(infoId))");
        masterdataTables.add(tableMD);
    }

    /**
     * Recursively sums the lengths of the files under path, clamping each file to
     * Integer.MAX_VALUE before adding it. A path that is not a directory, a plain file included,
     * yields 0. Example: a directory with files of 100 and 250 bytes and a subdirectory holding a
     * 50-byte file gives 400.
     */
    public final int directorySize(String path) {
        int finalsize = 0;
        File currentPath = new File(path);
        if(currentPath.isDirectory()) {
            File[] files = currentPath.listFiles();
            for(File full : files) {
                if(full.isDirectory())
                    finalsize += directorySize(full.getAbsolutePath());
                else
                    finalsize += (int)Math.min(full.length(), Integer.MAX_VALUE);
            }
        }
        return finalsize;
    }

    /**
     * The order matters. The stores need the open databases, initStorage follows them, and the
     * dispatcher registration comes last because initStorage is what creates fileBackupHandler
     * when none was set.
     */
    public void open2() {
        this.tsHelper = new DatabaseHelper(this.context, this.dbName, "TS.db", this.containerTables, 16);
        this.tsDatabase = tsHelper.getWritableDatabase();
        containerAccess = new ErrorLogStore(this.tsDatabase);
        variableAccess = new SandboxIconStore(this.tsDatabase);
        localVariableAccess = new ClientUpdateStore(this.tsDatabase);

        this.mdHelper = new DatabaseHelper(this.context, this.dbName, "MD.db", this.masterdataTables, 16);
        this.mdDatabase = this.mdHelper.getWritableDatabase();
        // case_sensitive_like is a per-connection SQLite setting, so it has to be issued again
        // after every reopen, as setStoreName does.
        this.mdDatabase.execSQL("PRAGMA case_sensitive_like = true");
        this.masterdataAccess = new MasterdataStore(this.mdDatabase);
        this.initStorage();
        // The handler is only queued when both objects exist. The dispatcher must be a
        // StartupDelegate and the handler a ResultListener, or these casts throw.
        if (fileBackupHandler != null && dispatcher != null) {
            ((StartupDelegate) dispatcher).addPending((ResultListener)fileBackupHandler, new int[] {5});
        }
    }

    @Override
    public byte[] loadRecord(int recordId) throws Exception {
        // Reads the Property row whose propertyId is recordId. writeRaw is the matching writer.
        return PropertyStore.readProperty(this.tsDatabase, recordId);
    }

    @Override
    public TokenSource getTokenSource() {
        return this.externalCache;
    }

    @Override
    public int getRecordCount() throws Exception {
        // Not a row count: returns the used-byte total that compact stored, which is 0 before the
        // first compact.
        return this.usedSpace;
    }

    @Override
    public SettingsStore getSettingsStore() {
        return webappStore;
    }

    @Override
    public DataContainerDao openStream(String stream_id) throws Exception {
        // getStoreInfo builds the same object for the same stream id.
        return new DataContainerDao(this.tsDatabase, stream_id);
    }

    @Override
    public VariableStore openFile(String fileName) throws Exception {
        return new VariableStore(this.tsDatabase, fileName);
    }

    @Override
    public VariableStore openRecordFile(int synevelId) throws Exception {
        // Same store type as openFile, but bound by the int synevel id instead of a name.
        // findStore and getRecordOwner build the same two variants.
        return new VariableStore(this.tsDatabase, synevelId);
    }

    @Override
    public SynevelStore createRecord(Synevel synevel) throws Exception {
        // Field-to-column mapping: muid to synevelUID, header to filterValue, packed to
        // compressedData and serial to ackTimestamp. insertOrThrow throws SQLException on a
        // duplicate key, so no SynevelStore is returned in that case. The finally block empties
        // the ContentValues on both paths.
        SQLiteDatabase database = this.tsDatabase;
        ContentValues synevelBlock = new ContentValues();
        try {
            synevelBlock.put("synevelUID", synevel.muid);
            synevelBlock.put("synevelCount", synevel.count);
            synevelBlock.put("filterValue", synevel.header);
            synevelBlock.put("flag", synevel.flags);
            synevelBlock.put("compressedData", synevel.packed);
            synevelBlock.put("ackTimestamp", synevel.serial);
            database.insertOrThrow("Synevel", null, synevelBlock);
            return new SynevelStore(database, synevel);
        } finally {
            synevelBlock.clear();
        }
    }

    @Override
    public ReplyDataAccessDB createFilter(ReplySet replySet) throws Exception {
        SQLiteDatabase db = this.tsDatabase;
        // The accessor is built from muid and mcnt before the row exists. Its synevel field is
        // then filled so the row below is written from the same ReplySynevel. seq goes into
        // uploadPrio and cipherText into compressedData. A duplicate (synevelUID, countNo) throws
        // from insertOrThrow, and the filter is then not returned.
        ReplyDataAccessDB filter = new ReplyDataAccessDB(db, replySet.muid, replySet.mcnt);
        filter.synevel = new ReplySynevel(replySet);

        ContentValues replyblock = new ContentValues();
        try {
            replyblock.put("synevelUID", filter.synevel.muid);
            replyblock.put("countNo", filter.synevel.mcnt);
            replyblock.put("questionNum", filter.synevel.qnum);
            replyblock.put("previousQuestionNum", filter.synevel.pnum);
            replyblock.put("qCountNorm", filter.synevel.qctn);
            replyblock.put("qCountAbs", filter.synevel.qcta);
            replyblock.put("flag", filter.synevel.flags);
            replyblock.put("uploadPrio", filter.synevel.seq);
            replyblock.put("compressedData", filter.synevel.cipherText);
            db.insertOrThrow("ReplySynevel", null, replyblock);
        }
        finally {
            replyblock.clear();
        }
        return filter;
    }

    @Override
    public Object[] getRecordArray(int mode) throws Exception {
        Cursor referenceIDs;
        // The sign of mode selects positive, negative or zero upload priorities. Example: mode 3
        // returns the positive-priority containers, highest priority first and oldest first among
        // equal priorities. Mode 0 orders by creation time alone. Only chunk-0 rows are read, so
        // each container appears once.
        if (mode > 0)
            referenceIDs = this.tsDatabase.rawQuery("SELECT containerName, namespace FROM DataContainer WHERE compressedDataChunkNum = 0 AND uploadPrio > 0 ORDER BY uploadPrio DESC, creationTimestamp ASC", new String[] {});
            else if (mode < 0)
                referenceIDs = this.tsDatabase.rawQuery("SELECT containerName, namespace FROM DataContainer WHERE compressedDataChunkNum = 0 AND uploadPrio < 0 ORDER BY uploadPrio DESC, creationTimestamp ASC", new String[] {});
            else
                referenceIDs = this.tsDatabase.rawQuery("SELECT containerName, namespace FROM DataContainer WHERE compressedDataChunkNum = 0 AND uploadPrio = 0 ORDER BY creationTimestamp ASC", new String[] {});
        
            ArrayList<NamePair> referenceIDVector = new ArrayList<NamePair>();
        try {
            while (referenceIDs.moveToNext()) {
                    String containerName = referenceIDs.getString(0);
                    String namespace = referenceIDs.getString(1);
                    // NamePair takes the namespace first and the container name second, which is
                    // the reverse of the column order.
                    referenceIDVector.add(new NamePair(namespace, containerName));
            }
                return referenceIDVector.toArray();
        } finally {
            referenceIDs.close();
        }
    }

    @Override
    public String[] getRecordNames() throws Exception {
        // Lists each namespace that has at least one GlobalVariable row, once, with no defined
        // order.
        Cursor globalVars = this.tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
        ArrayList<String> vector = new ArrayList<String>();
        try {
            while (globalVars.moveToNext()) {
                vector.add(globalVars.getString(0));
            }
            return vector.toArray(new String[0]);
        } finally {
            globalVars.close();
        }
    }

    @Override
    public Hashtable getHeaders() throws Exception {
        // Maps synevelUID to ackTimestamp as Integer to Long. Because synevelUID is the primary
        // key, no entry is overwritten.
        Cursor results = this.tsDatabase.rawQuery("SELECT synevelUID, ackTimestamp FROM Synevel", null);
        Hashtable map = new Hashtable();
        try {
            while (results.moveToNext()) {
                map.put(new Integer(results.getInt(0)), new Long(results.getLong(1)));
            }
        } finally {
            results.close();
        }
        return map;
    }

    @Override
    public int[] decodeIndexes(byte[] header) throws Exception {
        Cursor results = this.tsDatabase.rawQuery("SELECT synevelUID, filterValue FROM Synevel", null);
        ArrayList<Integer> vector = new ArrayList<Integer>();
        // An empty header matches every synevel. Otherwise a synevel matches when its stored
        // filter is empty or matches the header.
        boolean empty = StringUtils2.isEmpty(header);
        try {
            while (results.moveToNext()) {
                if (empty) vector.add(results.getInt(0));
                else {
                    byte[] b = results.getBlob(1);
                    if (StringUtils2.isEmpty(b) || StringUtils2.matches(b, header))
                        vector.add(results.getInt(0));
                }
            }
            // Copies the matches into an int array in the order the query returned them.
            int[] result = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++)
                result[i] = vector.get(i).intValue();
            return result;
        } finally {
            results.close();
        }
    }

    @Override
    public void open() throws Exception {
        // Despite the name, nothing is opened: it refreshes SQLite query-planner statistics for
        // TS.db, which open2 must already have opened.
        this.tsDatabase.execSQL("ANALYZE");
    }

    @Override
    public void flush() throws Exception {
        // Refreshes query-planner statistics for MD.db only.
        this.mdDatabase.execSQL("ANALYZE");
    }

    @Override
    public void compact() throws Exception {
        // The internal directory is measured as the TS side and the app's external directory as
        // the MD side.
        int tsFree = this.availableSpace(StringUtils2.getInternalDir(this.context).getAbsolutePath());
        int tsUsed = this.directorySize(StringUtils2.getInternalDir(this.context).getAbsolutePath());
        int mdFree = 0;
        int mdUsed = 0;
        try {
            int externalFree = this.availableSpace(ExternalStorage.getAppExternalDir(this.context).getAbsolutePath());
            mdUsed = this.directorySize(ExternalStorage.getAppExternalDir(this.context).getAbsolutePath());
            mdFree = externalFree;
        } catch (Exception ex) {}
        this.freeSpaceMin = Math.min(tsFree, mdFree);
        this.freeSpaceMax = Math.max(tsFree, mdFree);
        this.usedSpace = tsUsed+mdUsed;
    }

    @Override
    public void renameStore(String backupFileName) throws Exception {
        // Copies the MD database file to backupFileName. The open database and its handle are left
        // unchanged.
        this.backupDatabase(this.mdHelper, backupFileName);
    }

    @Override
    public void setStoreName(String backupFileName) throws Exception {
        this.mdDatabase = this.restoreDatabase(this.mdHelper, backupFileName);
        this.mdDatabase.execSQL("PRAGMA case_sensitive_like = true");
        this.masterdataAccess = new MasterdataStore(this.mdDatabase);
    }

    @Override
    public void deleteStore(String backupFileName) throws Exception {
        // Copies the TS database file to backupFileName. Nothing is deleted.
        this.backupDatabase(this.tsHelper, backupFileName);
    }

    @Override
    public void setStoreOwner(String backupFileName) throws Exception {
        // Overwrites TS.db from the backup and reopens it, then rebuilds the three TS-bound stores
        // on the returned handle.
        this.tsDatabase = this.restoreDatabase(this.tsHelper, backupFileName);
        this.containerAccess = new ErrorLogStore(this.tsDatabase);
        this.variableAccess = new SandboxIconStore(this.tsDatabase);
        this.localVariableAccess = new ClientUpdateStore(this.tsDatabase);
    }

    @Override
    public void close() {
        if (this.tsDatabase != null && this.tsHelper != null) {
            try {
                // endTransaction throws when no transaction is open, and that exception is ignored
                // so close can continue. An open transaction ended here was never marked
                // successful, so its changes are rolled back.
                this.tsDatabase.endTransaction();
            } catch (Exception ex) {}

            this.tsHelper.close();
        }

        if (this.mdDatabase != null && this.mdHelper != null) {
            this.mdHelper.close();
        }
        
        if (fileBackupHandler != null) {
            // This cast runs outside the try block, and only the unregister call is guarded.
            DocumentStorage documentStorage = (DocumentStorage) fileBackupHandler;
            try {
                documentStorage.context.unregisterReceiver(documentStorage.mediaReceiver);
            } catch (Exception ex) {}
        }
    }

    @Override
    public int getSize() throws Exception {
        // Counts ReplySynevel rows with flag 1. -1 is returned only when the cursor has no first
        // row.
        Cursor results = this.tsDatabase.rawQuery("SELECT COUNT(*) FROM ReplySynevel WHERE flag = 1", null);
        try {
            return results.moveToFirst() ? results.getInt(0) : -1;
        } finally {
            results.close();
        }
    }

    @Override
    public void writeRaw(int recordId, byte[] newRecord) throws Exception {
        SQLiteDatabase database = this.tsDatabase;
        // A two-step upsert: whether readProperty returns null decides between inserting a new row
        // and updating the existing one.
        byte[] oldRecord = PropertyStore.readProperty(database, recordId);
        
        // Zu erwartende Eintraege sind nicht vorhanden, neue Zeile in Tabelle setzen
        if (oldRecord == null) {
            ContentValues newValues = new ContentValues();
            try {
                newValues.put("propertyId", recordId);
                newValues.put("value", newRecord);
                database.insertOrThrow("Property", null, newValues);
            } finally {
                newValues.clear();
            }
        }
        // Property bereits vorhanden
        else {
            ContentValues updateValues = new ContentValues();
            try {
                updateValues.put("value", newRecord);
                database.update("Property", updateValues, "propertyId = ?", new String[] {String.valueOf(recordId)});
            } finally {
                updateValues.clear();
            }
        }
    }

    @Override
    public int getVersion() throws Exception {
        // Counts stored containers by counting their chunk-0 rows, so a container split over
        // several chunks is counted once.
        Cursor results = this.tsDatabase.rawQuery("SELECT COUNT(*) FROM DataContainer WHERE compressedDataChunkNum = 0", null);
        try {
            return results.moveToFirst() ? results.getInt(0) : -1;
        } finally {
            results.close();
        }
    }

    @Override
    public void createStore(String prefixName) throws Exception {
        // Removes every chunk of every GlobalVariable row in the namespace prefixName.
        this.tsDatabase.delete("GlobalVariable", "namespace = ?", new String[] {prefixName});
    }

    @Override
    public void deleteRecord(int id) throws Exception {
        // namespace is an INTEGER column here, so SQLite applies numeric affinity to the bound
        // text and "7" matches the stored 7.
        this.tsDatabase.delete("LocalVariable", "namespace=?", new String[] {String.valueOf(id)});
    }

    @Override
    public void touchRecord(int synevelId) throws Exception {
        // Removes the synevel and all of its question chunks in two separate statements. Callers
        // that need both deletes to succeed or fail together must wrap the call in
        // beginTransaction and commitTransaction.
        this.tsDatabase.delete("Synevel", "synevelUID = ?", new String[] {String.valueOf(synevelId)});
        this.tsDatabase.delete("Question", "synevelUID = ?", new String[] {String.valueOf(synevelId)});
    }

    @Override
    public void moveRecord(int synevelId, int countNo) throws Exception {
        // Removes one reply, its ReplySynevel row and every ReplyQuestion row for the same
        // (synevelUID, countNo).
        this.tsDatabase.delete("ReplySynevel", "synevelUID = ? AND countNo = ?", new String[] {String.valueOf(synevelId), String.valueOf(countNo)});
        this.tsDatabase.delete("ReplyQuestion", "synevelUID = ? AND countNo = ?", new String[] {String.valueOf(synevelId), String.valueOf(countNo)});
    }

    @Override
    public DataContainerDao getStoreInfo(String stream_id) throws Exception {
        return new DataContainerDao(this.tsDatabase, stream_id);
    }

    @Override
    public Object[] getRecordInfo(int synevelId) throws Exception {
        // The array is sized from getCount before iterating, so each row with flag 1 fills exactly
        // one slot.
        Cursor rows = this.tsDatabase.rawQuery("SELECT synevelUID, countNo FROM ReplySynevel WHERE synevelUID = ? AND flag = 1", new String[] {String.valueOf(synevelId)});
        try {
            Object[] ids = new Object[rows.getCount()];
            int pos = 0;
            while (rows.moveToNext()) {
                ids[pos] = ReplyDataAccessDB.readIds(rows);
                pos++;
            }
            return ids;
        } finally {
            rows.close();
        }
    }

    @Override
    public Object[] getRecordSet(int mode) throws Exception {
        // Same sign rule as getRecordArray. The positive and negative branches order by uploadPrio
        // descending, while the zero branch applies no ordering.
        Cursor rows = this.tsDatabase.rawQuery(mode > 0? "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio > 0 ORDER BY uploadPrio DESC" : mode < 0? "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio < 0 ORDER BY uploadPrio DESC" : "SELECT synevelUID, countNo FROM ReplySynevel WHERE flag = 1 AND uploadPrio = 0", null);
        try {
            Object[] ids = new Object[rows.getCount()];
            int pos = 0;
            while (rows.moveToNext()) {
                ids[pos] = ReplyDataAccessDB.readIds(rows);
                pos++;
            }
            return ids;
        } finally {
            rows.close();
        }
    }

    @Override
    public VariableStore findStore(String prefixName) throws Exception {
        return new VariableStore(this.tsDatabase, prefixName);
    }

    @Override
    public VariableStore getRecordOwner(int id) throws Exception {
        return new VariableStore(this.tsDatabase, id);
    }

    @Override
    public SynevelStore getRecordLinks(int synevelId) throws Exception {
        SQLiteDatabase database = this.tsDatabase;
        // Returns null when no Synevel row has this id.
        Cursor result = database.rawQuery("SELECT * FROM Synevel WHERE synevelUID = ?", new String[] {String.valueOf(synevelId)});
        try {
            if (result.moveToFirst()) {
                // Column indexes follow the column order in the Synevel CREATE TABLE (synevelUID,
                // synevelCount, filterValue, flag, compressedData, ackTimestamp), because the
                // query uses SELECT *.
                short synevelCount = result.getShort(1);
                byte[] filterValue = result.getBlob(2);
                // The flag is read as a short and narrowed to a byte, which keeps only the low 8
                // bits, so a stored 300 becomes 44.
                byte flags = (byte)result.getShort(3);
                byte[] payload = result.getBlob(4);
                long serial = result.getLong(5);
                SynevelPayload source = new SynevelPayload(
                        synevelId, synevelCount, filterValue, flags, payload, serial);
                return new SynevelStore(database, source);
            }
            return null;
        } finally {
            result.close();
        }
    }

    /**
     * Ends the transaction opened by beginTransaction(), marking it successful so its changes are kept.
     * releaseMemory then frees SQLite caches whether or not the commit succeeded.
     */
    @Override
    public void commitTransaction() throws Exception {
        try {
            this.tsDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            this.tsDatabase.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }

    @Override
    public ReplyDataAccessDB getRecordMeta(int synevelId) throws Exception {
        SQLiteDatabase db = this.tsDatabase;

        // Returns null when the synevel has no ReplySynevel row with flag 0.
        Cursor result = db.rawQuery("SELECT * FROM ReplySynevel WHERE synevelUid= ? AND flag = 0", new String[] {String.valueOf(synevelId)});
        try {
            if (result.moveToFirst()) {
                // Column 1 is countNo, by the column order of the ReplySynevel table. Only the
                // first row with flag = 0 is used.
                int counter = result.getInt(1);
                return new ReplyDataAccessDB(db, synevelId, counter);
            }
        } finally {
            result.close();
        }
        return null;
    }

    @Override
    public void rollbackTransaction() throws Exception {
        // Ends the transaction without marking it successful, so SQLite rolls back everything
        // since beginTransaction().
        this.tsDatabase.endTransaction();
    }

    @Override
    public ReplyDataAccessDB getRecordFor(Object identifier) throws Exception {
        // Builds the accessor from an identifier object without querying the table.
        return new ReplyDataAccessDB(tsDatabase, identifier);
    }

    @Override
    public void beginTransaction() throws Exception {
        // Opens a transaction on tsDatabase. It must be closed with commitTransaction to keep the changes
        // or rollbackTransaction to drop them.
        this.tsDatabase.beginTransaction();
    }

    @Override
    public SandboxIconStore getStoreStats() {
        return this.variableAccess;
    }

    @Override
    public void rollback() throws Exception {
        // sync leaves Property, Error and CustomIcons in place, so they are emptied here to
        // complete a full reset of TS.db.
        sync();
        // Delete all that is not deleted by previous method
        this.tsDatabase.execSQL("DELETE FROM Property");
        this.tsDatabase.execSQL("DELETE FROM Error");
        this.tsDatabase.execSQL("DELETE FROM CustomIcons");
    }

    @Override
    public String getStoreName() throws Exception {
        // Returns the external app directory path, the same directory compact measures as the MD
        // side.
        return ExternalStorage.getAppExternalDir(this.context).getAbsolutePath();
    }

    @Override
    public RemoteService getStoreOptions() {
        return this.fileBackupHandler;
    }

    @Override
    public void sync() throws Exception {
        // TS.db keeps Property, Error and CustomIcons, and every MD table is emptied. These
        // statements are not wrapped in a transaction, so if one fails, the tables before it stay
        // emptied.
        this.tsDatabase.execSQL("DELETE FROM ReplySynevel");
        this.tsDatabase.execSQL("DELETE FROM ReplyQuestion");
        this.tsDatabase.execSQL("DELETE FROM Synevel");
        this.tsDatabase.execSQL("DELETE FROM Question");
        this.tsDatabase.execSQL("DELETE FROM GlobalVariable");
        this.tsDatabase.execSQL("DELETE FROM LocalVariable");
        this.tsDatabase.execSQL("DELETE FROM DataContainer");
        this.tsDatabase.execSQL("DELETE FROM MasterdataClientUpdate");
        this.mdDatabase.execSQL("DELETE FROM Masterdata");
        this.mdDatabase.execSQL("DELETE FROM MasterdataAck");
        this.mdDatabase.execSQL("DELETE FROM MasterdataInfo");
        String[] markers = ExternalStorage.markers;
        // Removes the stored external-storage key. commit writes it synchronously before the file
        // caches below are cleared.
        SharedPreferences sharedPrefs = this.context.getSharedPreferences("SharedPreferenceExternalStorage", android.content.Context.MODE_PRIVATE);
        if (sharedPrefs.contains("KeyExternalStorage")) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove("KeyExternalStorage");
            editor.commit();
        }
        // Clears the docdata and webapps directories under the external app directory, then resets
        // or reinitialises the three delegates that exist.
        clearLegacyCache();
        if (this.externalCache != null) {
            this.externalCache.reset();
        }
        if (this.fileBackupHandler != null) {
            this.fileBackupHandler.init();
        }
        if (this.webappStore != null) {
            this.webappStore.clear();
        }
        // externalCache and fileBackupHandler survive here because they are non-null, while
        // webappStore is always recreated.
        this.initStorage();
    }

    @Override
    public ContainerStore getStoreRoot() throws Exception {
        return this.containerAccess;
    }

    public final void backupDatabase(DatabaseHelper db, String backupFileName) throws Exception {
        // The path is resolved through ImportingDatabaseContext from the helper's name plus group.
        // Missing parent directories are created before the copy, and the result is logged under
        // the helper's tag.
        File database = new ImportingDatabaseContext(this.context).getDatabasePath(db.name + db.group);
        File backupFile = new File(backupFileName);

        // Zielverzeichnis ggf. anlegen und Datei in das Verzeichnis kopieren
        backupFile.getParentFile().mkdirs();
        FileUtils.copyFile(database, backupFile);
        Log.i(db.tag, "Database backup successful: "+backupFile);
    }

    @Override
    public MasterdataStore getStoreStatus() {
        return this.masterdataAccess;
    }

    @Override
    public ClientUpdateStore getStoreMetrics() {
        return this.localVariableAccess;
    }

    public final void initStorage() {
        // On first run, leftover external caches are cleared before the delegates are created.
        if (ExternalStorage.checkFirstRun(this.context) == true) {
            this.clearLegacyCache();
        }
        try {
            if (this.externalCache == null) {
                this.externalCache = new SandboxIconStore(this.context);
            }
            // The web app cache lives in external storage when that is enabled, and in the
            // internal directory otherwise.
            File cacheRoot = ExternalStorage.isExternalStorageEnabled(this.context)? ExternalStorage.getAppExternalDir(this.context): StringUtils2.getInternalDir(this.context);
            if (this.fileBackupHandler == null) {
                this.fileBackupHandler = new DocumentStorage(this.context, this.context.getFilesDir(), this.eventSink);
            }
            this.webappStore = new WebAppCache(this.context, cacheRoot);
        } catch (Exception ex) {
            this.fileBackupHandler = null;
            this.webappStore = null;
            this.externalCache = null;
            throw new RuntimeException("DocumentDataaccess / WebappsDataaccces could not be initialized: " + ex);
        }
    }
    
    /**
     * Clears docdata and webapps only when the external directory path contains the app's package
     * name, which keeps other directories untouched. Any failure is ignored.
     */
    public final void clearLegacyCache() {
        try {
            File cacheRoot = ExternalStorage.getAppExternalDir(this.context);
            if (cacheRoot != null && cacheRoot.getAbsolutePath().contains(this.context.getPackageName())) {
                String externalCacheRoot = cacheRoot.getAbsolutePath();
                FileUtils.clearDirectory(new File(externalCacheRoot, "docdata"));
                FileUtils.clearDirectory(new File(externalCacheRoot, "webapps"));
            }
        } catch (Exception ex) {}
    }

    @Override
    public int getFreeSpace() throws Exception {
        return this.freeSpaceMax;
    }

    /**
     * Copies the backup over the live database file at the same path that backupDatabase reads,
     * then obtains a writable handle through the helper. Callers must rebuild every object bound
     * to the old handle.
     */
    public final SQLiteDatabase restoreDatabase(DatabaseHelper db, String backupFileName) throws Exception {
        // Datenbank ermitteln
        File database = new ImportingDatabaseContext(this.context).getDatabasePath(db.name + db.group);
        File backupFile = new File(backupFileName);

        // Recovery-Datei kopieren
        database.getParentFile().mkdirs();
        FileUtils.copyFile(backupFile, database);
        Log.i(db.tag, "Database restore successful: " + backupFile);

        SQLiteDatabase result = db.getWritableDatabase();

        return result;
    }

    @Override
    public int getUsedSpace() throws Exception {
        // Returns freeSpaceMin from compact, which is 0 before compact runs or when the external
        // side could not be measured.
        return this.freeSpaceMin;
    }

    /**
     * Resolves the path through the app's own Context rather than the ImportingDatabaseContext
     * that backup and restore use. The value is typed Object, but getDatabasePath yields a File.
     */
    public Object getDatabasePath2(String appVersionSuffix) throws Exception {
        // Use context of current app to generate valid path
        return this.context.getDatabasePath(this.dbName + appVersionSuffix);
    }

    @Override
    public RecordStoreAccess getStoreSettings() {
        return this.callbacks;
    }

    /**
     * blocks holds the available block count and availableBlocks holds the block size, so their
     * product is the free byte count. Example: 1,000 blocks of 4,096 bytes give 4,096,000.
     * 1,000,000 blocks of 4,096 bytes exceed the int range and are clamped to 2,147,483,647, and a
     * non-positive product yields 0.
     */
    public final int availableSpace(String path) {
        StatFs stat = new StatFs(path);
        long blocks, availableBlocks;

        blocks = stat.getAvailableBlocksLong();
        availableBlocks = stat.getBlockSizeLong();
        blocks *= availableBlocks;
        return blocks > 0? (int) Math.min(blocks, Integer.MAX_VALUE) : 0;
    }

    @Override
    public boolean isOpen() {
        // Returns a fixed value whatever the database state. isReadOnly and isLocked below do the
        // same with true.
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }
}
