/*
 * Implements the abstract storage on two SQLite databases: a transaction database for replies,
 * variables, errors, properties and icons, and a masterdata database with its filter indexes. The
 * constructor only records the schema; openDatabases must run next to open both files, build the
 * helper objects that wrap each handle and create the file-backed storages, and close releases
 * them. Most other methods run one query or insert on the transaction handle or hand out a wrapper
 * bound to it, so they need openDatabases first. flush begins a transaction on that handle and
 * open commits it.
 */
package app.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.callback.ResultListener;
import app.client.EventSink;
import crypto.BlockCipher;
import app.database2.LineCollector;
import app.dispatch.AppConfig;
import app.dispatch.Dispatcher;
import app.dispatch.StartupDelegate;
import app.files3.ExternalStorage;
import app.files3.FileUtils;
import app.synevel.Synevel;
import app.synevel.ReplySet;
import entries.DataRecord;
import entries.SegmentRecord;
import app.service.RemoteService;
import app.service.SettingsStore;
import app.service.TokenSource;
import app.storage3.AbstractStorage;
import app.storage3.RecordAccess;
import app.storage3.TargetLogHandle;
import app.util3.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/*
* SQLite backed storage using a transaction database (TS.db) and a masterdata database (MD.db)
*/
public class SqliteStorage extends AbstractStorage {
    /**
     * Built from the schema version as "data_V15" and put in front of database file names in
     * getDatabasePath.
     */
    public final String namePrefix;
    public final Context context;
    /**
     * Each LineCollector pairs a table name with its CREATE statement plus any index statements
     * added through addValue, and each list goes to the helper that opens the matching database.
     */
    public final List<LineCollector> tsTables;
    public final List<LineCollector> mdTables;

    public DatabaseHelper tsHelper;
    public SQLiteDatabase tsDatabase;
    public ErrorStorage errorStorage;
    public CustomIconAccess customIconAccess;

    public DatabaseHelper mdHelper;
    public SQLiteDatabase mdDatabase;
    /**
     * This and propertyAccess stay null until openDatabases builds them on the opened handles.
     */
    public MasterdataAckMigration masterdataAccess = null;
    public DatabaseAccess propertyAccess = null;
    /**
     * The three file-backed storages are created in openDatabases; a failure while creating them
     * resets all three to null.
     */
    public TokenSource documentDataAccess;
    public RemoteService webappsDataAccess;
    public SettingsStore fileDataAccess;

    public EventSink callbackSink;
    public Dispatcher listener;

    /**
     * Only defines the table and index statements; no database is opened until openDatabases runs.
     * callbackSink and listener come from the event sink and dispatcher arguments; the pending
     * registration at the end of openDatabases is skipped when no dispatcher was given.
     */
    public SqliteStorage(Context context, AppConfig environment, BlockCipher database, Dispatcher appStorage, EventSink appEvents) {
        super(database);
        this.context = context;
        // The same version 15 is passed to both database helpers in openDatabases.
        byte currentVersion = 15;
        this.callbackSink = appEvents;
        this.listener = appStorage;
        // Only checked here; a null environment throws NullPointerException.
        Objects.requireNonNull(environment);
        this.namePrefix = "data_V" + currentVersion;

        this.tsTables = new ArrayList();
        new HashMap();
        // The chunk number is part of the primary key, so one container name and namespace can
        // span several rows, one per chunk; the variable, Question and ReplyQuestion tables use
        // the same scheme.
        this.tsTables.add(new LineCollector("DataContainer", "CREATE TABLE IF NOT EXISTS DataContainer (containerName TEXT, namespace TEXT, uploadPrio INTEGER, creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum INTEGER, PRIMARY KEY(containerName, namespace, compressedDataChunkNum))"));
        this.tsTables.add(new LineCollector("Error", "CREATE TABLE IF NOT EXISTS Error (errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, errData BLOB, PRIMARY KEY(errCode, errSynevelID, errTime, errMsgHash))"));
        this.tsTables.add(new LineCollector("GlobalVariable", "CREATE TABLE IF NOT EXISTS GlobalVariable (variableName TEXT, namespace TEXT, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
        this.tsTables.add(new LineCollector("LocalVariable", "CREATE TABLE IF NOT EXISTS LocalVariable (variableName TEXT, namespace INTEGER, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
        this.tsTables.add(new LineCollector("Synevel", "CREATE TABLE IF NOT EXISTS Synevel (synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB, ackTimestamp INTEGER)"));
        this.tsTables.add(new LineCollector("Question", "CREATE TABLE IF NOT EXISTS Question (synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))"));
        // Property keeps one blob per numeric ID; storeBytes and readBytes go through this table.
        this.tsTables.add(new LineCollector("Property", "CREATE TABLE IF NOT EXISTS Property (propertyId INTEGER PRIMARY KEY, value BLOB)"));
        this.tsTables.add(new LineCollector("ReplySynevel", "CREATE TABLE IF NOT EXISTS ReplySynevel (synevelUID INTEGER, countNo INTEGER, questionNum INTEGER, previousQuestionNum INTEGER, qCountNorm INTEGER, qCountAbs INTEGER, flag INTEGER, uploadPrio INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, countNo))"));
        this.tsTables.add(new LineCollector("ReplyQuestion", "CREATE TABLE IF NOT EXISTS ReplyQuestion (synevelUID INTEGER, countNo INTEGER,  questionNum INTEGER, parameterValues TEXT, qCountNorm INTEGER, numItems INTEGER, data BLOB, dataChunkNum INTEGER, invalidationMask BLOB, compressedData BLOB, PRIMARY KEY(synevelUID, countNo, questionNum, parameterValues, dataChunkNum))"));
        // This is the table read and written by CustomIconAccess.
        this.tsTables.add(new LineCollector("CustomIcons", "CREATE TABLE IF NOT EXISTS CustomIcons (customIconID INTEGER PRIMARY KEY, value BLOB)"));
        this.tsTables.add(new LineCollector("MasterdataClientUpdate", "CREATE TABLE IF NOT EXISTS MasterdataClientUpdate (poolId INTEGER, key TEXT, changetime INTEGER, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(poolId, key, changeTime, dataChunkNum))"));
        this.mdTables = new ArrayList();
        // Rows are keyed by key, pool and chunk number, so one record may occupy several numbered
        // chunk rows.
        LineCollector md = new LineCollector("Masterdata", "CREATE TABLE IF NOT EXISTS Masterdata (poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))");
        // Each index leads with poolId, then one group or filter column, then dataChunkNum, so
        // lookups that fix a pool and one of these columns can use an index.
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
        md.addValue("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
        this.mdTables.add(md);
        this.mdTables.add(new LineCollector("MasterdataAck", "CREATE TABLE IF NOT EXISTS MasterdataAck (poolId INTEGER, poolGroup TEXT, oldTimestamp INTEGER, newTimestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))"));
        this.mdTables.add(new LineCollector("MasterdataInfo", "CREATE TABLE IF NOT EXISTS MasterdataInfo (infoId INTEGER, value TEXT, PRIMARY KEY(infoId))"));
    }

    /**
     * Returns synevelUIDs from the Synevel table in cursor order. When StringUtils2.isEmpty
     * reports keyFilter empty, every ID is returned without reading filters; otherwise a row is
     * kept if its stored filterValue is empty or StringUtils2.matches it against keyFilter. An
     * empty table gives a zero-length array.
     */
    @Override
    public int[] decodeInts(byte[] keyFilter) throws Exception {
        String sql = "SELECT synevelUID, filterValue FROM Synevel";
        SQLiteDatabase sqlDatabase = this.tsDatabase;
        Cursor c = sqlDatabase.rawQuery(sql, null);
        ArrayList cache = new ArrayList();
        // Evaluated once before the loop, since the filter argument is the same for every row.
        boolean removable = StringUtils2.isEmpty(keyFilter);
        try {
            boolean hasMoreEntries = c.moveToNext();
            while (hasMoreEntries) {
                if (removable) {
                    cache.add(c.getInt(0));
                } else {
                    byte[] filter = c.getBlob(1);
                    if (StringUtils2.isEmpty(filter) || StringUtils2.matches(filter, keyFilter)) {
                        cache.add(c.getInt(0));
                    }
                }

                hasMoreEntries = c.moveToNext();
            }

            int[] matches = new int[cache.size()];

            for (int i = 0; i < cache.size(); ++i) {
                matches[i] = (Integer) cache.get(i);
            }

            return matches;
        } finally {
            c.close();
        }
    }

    /**
     * Writes one Property row: a null result from readProperty means insert, anything else means
     * update, so a key that already has a value is overwritten in place rather than inserted a
     * second time.
     */
    @Override
    public void storeBytes(int keyNumeric, byte[] keyData) throws Exception {
        SQLiteDatabase sqlDatabase = this.tsDatabase;
        byte[] existingValue = PropertyReader.readProperty(sqlDatabase, keyNumeric);
        ContentValues values;
        if (existingValue == null) {
            values = new ContentValues();

            try {
                values.put("propertyId", keyNumeric);
                values.put("value", keyData);
                sqlDatabase.insertOrThrow("Property", null, values);
            } finally {
                values.clear();
            }
        } else {
            values = new ContentValues();

            try {
                values.put("value", keyData);
                sqlDatabase.update("Property", values, "propertyId = ?", new String[]{String.valueOf(keyNumeric)});
            } finally {
                values.clear();
            }
        }
    }

    /**
     * Marks the transaction begun by flush as successful and ends it, committing the writes made
     * since; endTransaction sits in finally so the transaction is closed even if marking fails,
     * and releaseMemory then asks SQLite to free cache memory. Needs a transaction begun on the
     * same thread, as Android binds transactions to the calling thread.
     */
    @Override
    public void open() throws Exception {
        try {
            this.tsDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            throw ex;
        } finally {
            this.tsDatabase.endTransaction();
            SQLiteDatabase.releaseMemory();
        }

    }

    /**
     * Starts an exclusive transaction on the transaction database; writes made until open are
     * committed together there, or rolled back if close ends the transaction first.
     */
    @Override
    public void flush() throws Exception {
        SQLiteDatabase sqlDatabase = this.tsDatabase;
        sqlDatabase.beginTransaction();
    }

    /**
     * Resolves a database name with the version prefix, e.g. "TS.db" gives
     * context.getDatabasePath("data_V15TS.db").
     */
    public Object getDatabasePath(String databaseName) throws Exception {
        return this.context.getDatabasePath(this.namePrefix + databaseName);
    }

    /**
     * Opens the transaction database and builds its three wrappers, then the masterdata database
     * and its wrapper, so the getters backed by these objects return non-null only after this
     * runs.
     */
    public void openDatabases() {
        this.tsHelper = new DatabaseHelper(this.context, this.namePrefix, "TS.db", this.tsTables, 15);

        SQLiteDatabase tsDb = this.tsHelper.getWritableDatabase();
        this.tsDatabase = tsDb;
        this.errorStorage = new ErrorStorage(this.tsDatabase);
        this.customIconAccess = new CustomIconAccess(this.tsDatabase);
        this.propertyAccess = new DatabaseAccess(this.tsDatabase);

        this.mdHelper = new DatabaseHelper(this.context, this.namePrefix, "MD.db", this.mdTables, 15);
        SQLiteDatabase mdDb = this.mdHelper.getWritableDatabase();
        this.mdDatabase = mdDb;
        this.mdDatabase.execSQL("PRAGMA case_sensitive_like = true");
        this.masterdataAccess = new MasterdataAckMigration(this.mdDatabase);

        Context ctx = this.context;
        // On a first run, clears the docdata and webapps folders under the external app directory,
        // only when that path contains this package's name; any exception is swallowed so the
        // clearing cannot stop startup.
        if (ExternalStorage.checkFirstRun(ctx)) {
            try {
                File dir = ExternalStorage.getAppExternalDir(ctx);
                if (dir != null && dir.getAbsolutePath().contains(ctx.getPackageName())) {
                    FileUtils.clearDirectory(new File(dir, "docdata"));
                    FileUtils.clearDirectory(new File(dir, "webapps"));
                }
            } catch (Exception ignored) {

            }
        }

        try {
            // documentDataAccess and webappsDataAccess are built only if still null, so objects
            // set before this call are kept, while fileDataAccess is always replaced.
            if (this.documentDataAccess == null) {
                this.documentDataAccess = new SandboxStorage(this.context);
            }

            // The web app storage root is the external app directory when external storage is
            // enabled, otherwise the internal directory from StringUtils2.
            File rootDir = ExternalStorage.isExternalStorageEnabled(ctx) ? ExternalStorage.getAppExternalDir(ctx) : StringUtils2.getInternalStorageDir(ctx);
            if (this.webappsDataAccess == null) {
                this.webappsDataAccess = new DocumentStorage(ctx, ctx.getFilesDir(), this.callbackSink);
            }

            this.fileDataAccess = new WebAppStorage(this.context, rootDir);
        } catch (Exception ex) {
            this.webappsDataAccess = null;
            this.fileDataAccess = null;
            this.documentDataAccess = null;
            throw new RuntimeException("DocumentDataaccess / WebappsDataaccces could not be initialized: " + ex.getMessage());
        }

        // Registers the web apps storage as pending with the dispatcher under code 5; the casts
        // require the dispatcher to be a StartupDelegate and the storage a ResultListener,
        // otherwise ClassCastException is thrown.
        if (this.webappsDataAccess != null && this.listener != null) {
            ResultListener app = (ResultListener) this.webappsDataAccess;
            StartupDelegate delegate = (StartupDelegate) this.listener;
            delegate.addPending(app, new int[]{5});
        }

    }

    /**
     * Ends any open transaction without marking it successful, which rolls it back, before closing
     * the transaction helper; an exception from endTransaction, as when no transaction is open, is
     * ignored. Then closes the masterdata helper and unregisters the web apps storage's media
     * receiver, ignoring errors such as a receiver that was never registered.
     */
    @Override
    public void close() {
        boolean has = this.tsDatabase != null;
        if (has && this.tsHelper != null) {
            try {
                this.tsDatabase.endTransaction();
            } catch (Exception ignored) {

            }

            this.tsHelper.close();
        }

        if (this.mdDatabase != null && this.mdHelper != null) {
            this.mdHelper.close();
        }

        if (this.webappsDataAccess != null) {
            DocumentStorage docAccess = (DocumentStorage) this.webappsDataAccess;
            try {
                docAccess.context.unregisterReceiver(docAccess.mediaReceiver);
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Builds one loader per ReplySynevel row from columns 0 and 1, which SELECT * returns as
     * synevelUID and countNo in table order; the array is sized from getCount before iterating, so
     * every slot is filled.
     */
    @Override
    public ReplySynevelLoader[] listEntries() throws Exception {
        SQLiteDatabase database = this.tsDatabase;
        Cursor replySynevel = database.rawQuery("SELECT * FROM ReplySynevel", null);
        ReplySynevelLoader[] accessors;
        try {
            int index = 0;
            accessors = new ReplySynevelLoader[replySynevel.getCount()];
            while (replySynevel.moveToNext()) {
                int synevelId = replySynevel.getInt(0);
                int partNum = replySynevel.getInt(1);
                ReplySynevelLoader accessor = new ReplySynevelLoader(database, synevelId, partNum);
                accessors[index++] = accessor;
            }
        } finally {
            replySynevel.close();
        }

        return accessors;
    }

    /**
     * Returns a new wrapper on the transaction handle; no query runs here, so a missing name is
     * not detected at this point. The other open methods that take a name or number work the same
     * way.
     */
    @Override
    public NamedDataAccess openNamedEntry(String tableName) throws Exception {
        return new NamedDataAccess(this.tsDatabase, tableName);
    }

    @Override
    public VariableStorage openNamedFile(String name) throws Exception {
        return new VariableStorage(this.tsDatabase, name);
    }

    @Override
    public VariableStorage openFile(int keyNumeric) throws Exception {
        return new VariableStorage(this.tsDatabase, keyNumeric);
    }

    /**
     * Loads one Synevel row by ID and wraps it, or returns null when no row exists; columns 1 to 5
     * are synevelCount, filterValue, flag, compressedData and ackTimestamp in table order.
     */
    @Override
    public RecordAccess openStream(int synevelUID) throws Exception {
        MasterdataStorage entryAccess = null;
        SQLiteDatabase sqlDatabase = this.tsDatabase;
        Cursor sqlCursor = sqlDatabase.rawQuery("SELECT * FROM Synevel WHERE synevelUID = ?", new String[]{String.valueOf(synevelUID)});

        try {
            if (sqlCursor.moveToFirst()) {
                short count = sqlCursor.getShort(1);
                byte[] salt = sqlCursor.getBlob(2);
                short flags = sqlCursor.getShort(3);
                byte[] data = sqlCursor.getBlob(4);
                long stamp = sqlCursor.getLong(5);
                // The cast keeps only the low eight bits, e.g. a stored flag of 300 becomes 44.
                byte flagsByte = (byte) flags;
                DataRecord entry = new DataRecord(synevelUID, count, salt, flagsByte, data, stamp);
                entryAccess = new MasterdataStorage(sqlDatabase, entry);
            }
        } finally {
            sqlCursor.close();
        }
        return entryAccess;
    }

    /**
     * These getters return the objects built in openDatabases, or null before it has run; getInfo
     * returns this storage itself.
     */
    @Override
    public CustomIconAccess getStatus() {
        return this.customIconAccess;
    }

    @Override
    public RemoteService getHeader() {
        return this.webappsDataAccess;
    }

    @Override
    public TargetLogHandle getIndex() throws Exception {
        return this.errorStorage;
    }

    @Override
    public DatabaseAccess getMeta() {
        return this.propertyAccess;
    }

    @Override
    public MasterdataAckMigration getRoot() {
        return this.masterdataAccess;
    }

    /**
     * Reads a Property blob through PropertyReader, the same lookup storeBytes uses to choose
     * insert or update.
     */
    @Override
    public byte[] readBytes(int keyNumeric) throws Exception {
        SQLiteDatabase sqlDatabase = this.tsDatabase;
        return PropertyReader.readProperty(sqlDatabase, keyNumeric);

    }

    @Override
    public TokenSource getCounters() {
        return this.documentDataAccess;
    }

    @Override
    public SettingsStore getLinks() {
        return this.fileDataAccess;
    }

    @Override
    public SqliteStorage getInfo() {
        return this;
    }

    @Override
    public NamedDataAccess openNamedStream(String tableName) throws Exception {
        return new NamedDataAccess(this.tsDatabase, tableName);
    }

    @Override
    public VariableStorage openNamedFileEntry(String name) throws Exception {
        return new VariableStorage(this.tsDatabase, name);
    }

    @Override
    public VariableStorage openIndexedFile(int keyNumeric) throws Exception {
        return new VariableStorage(this.tsDatabase, keyNumeric);
    }

    /**
     * Inserts a new Synevel row from the entry and returns a wrapper over it; synevelUID is the
     * primary key, so insertOrThrow throws for an ID that already exists and this method never
     * updates an entry.
     */
    @Override
    public RecordAccess openByKey(Synevel entry) throws Exception {
        SQLiteDatabase database = this.tsDatabase;
        ContentValues values = new ContentValues();
        try {
            values.put("synevelUID", Integer.valueOf(entry.muid));
            values.put("synevelCount", Integer.valueOf(entry.count));
            values.put("filterValue", entry.salt);
            values.put("flag", entry.flags);
            values.put("compressedData", entry.data);
            values.put("ackTimestamp", entry.stamp);
            database.insertOrThrow("Synevel", null, values);
            return new MasterdataStorage(database, entry);
        } finally {
            values.clear();
        }
    }

    @Override
    public ReplySynevelLoader findEntry(ReplySet synevel) throws Exception {
        SQLiteDatabase database = this.tsDatabase;
        // The loader is bound to the reply set's UID and count before the row is written; if the
        // insert throws, the loader is discarded.
        ReplySynevelLoader accessor = new ReplySynevelLoader(database, synevel.muid, synevel.mcnt);
        accessor.reply = new SegmentRecord(synevel);
        ContentValues values = new ContentValues();

        try {
            values.put("synevelUID", accessor.reply.muid);
            values.put("countNo", accessor.reply.mcnt);
            values.put("questionNum", accessor.reply.qnum);
            values.put("previousQuestionNum", accessor.reply.pnum);
            values.put("qCountNorm", accessor.reply.qctn);
            values.put("qCountAbs", accessor.reply.qcta);
            values.put("flag", accessor.reply.flag);
            // The nnum field is stored in the uploadPrio column.
            values.put("uploadPrio", accessor.reply.nnum);
            values.put("compressedData", accessor.reply.payload);
            // Throws for a second reply with the same synevelUID and countNo, the table's primary
            // key.
            database.insertOrThrow("ReplySynevel", null, values);
        } finally {
            values.clear();
        }

        return accessor;
    }

    /**
     * Returns each distinct namespace in DataContainer once; an empty table gives an empty array.
     */
    @Override
    public String[] listNames() throws Exception {
        Cursor query = this.tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM DataContainer", null);
        ArrayList values = new ArrayList();

        try {
            while (query.moveToNext()) {
                String value = query.getString(0);
                values.add(value);
            }

            return (String[]) values.toArray(new String[0]);
        } finally {
            query.close();
        }
    }

    /**
     * Works like listNames, but over the namespaces of GlobalVariable.
     */
    @Override
    public String[] listKeys() throws Exception {
        Cursor query = this.tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
        ArrayList values = new ArrayList();
        try {
            while (query.moveToNext()) {
                String value = query.getString(0);
                values.add(value);
            }
            return (String[]) values.toArray(new String[0]);
        } finally {
            query.close();
        }
    }

    /**
     * Reads the distinct LocalVariable namespaces, an INTEGER column, as ints; the array is sized
     * from the cursor's row count so every slot is filled.
     */
    @Override
    public int[] listSizes() throws Exception {
        Cursor query = this.tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM LocalVariable", null);
        try {
            int[] values = new int[query.getCount()];
            int index = 0;
            while (query.moveToNext()) {
                values[index] = query.getInt(0);
                index++;
            }
            return values;
        } finally {
            query.close();
        }
    }
}
