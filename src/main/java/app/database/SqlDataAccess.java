/*
 * Defines the SQLite schemas of two database files, TS.db and MD.db, opens them and answers
 * lookups against the TS database. The constructor only builds the lists of table definitions.
 * openDatabases must run before any query method, because it assigns tsDatabase and the helpers,
 * wraps the TS database in the session and custom-icon objects, and prepares the document and
 * webapp stores. Each query method reads rows with raw SQL, closes its cursor in a finally block
 * and returns either an array, a wrapper bound to tsDatabase, or null when a single looked-up row
 * is missing. release closes the helpers and unregisters the document store's receiver.
 */
package app.database;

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
import app.model.SynevelMeta;
import app.resource.DbSession;
import app.resource.DbStore;
import app.resource.ResourceReader;
import app.service.RemoteService;
import app.service.TokenSource;
import app.util3.StringUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class SqlDataAccess extends ResourceReader {
    /**
     * Used to locate database files and the external directories and to build the document and
     * webapp stores.
     */
    public final Context context;

    /**
     * Prefix joined to a file name; getDbFile appends its suffix directly, so suffix TS.db gives
     * the name data_V14TS.db.
     */
    public final String dbNamePrefix;

    /**
     * Each LineCollector holds a table name and its CREATE statement, plus any statements added
     * with addValue; openDatabases hands tsTables to the TS.db helper and mdTables to the MD.db
     * helper.
     */
    public final List<LineCollector> tsTables;
    public final List<LineCollector> mdTables;

    /**
     * These fields stay null until openDatabases assigns them, except dataListener and
     * dataCallback, which the constructor sets.
     */
    public CustomIconQuery customIconStore;
    public EventSink dataListener;
    public DbSessionAdapter metaStore;
    public SQLiteDatabase mdDatabase;
    public AppDatabaseHelper mdHelper;
    public Dispatcher dataCallback;
    public SQLiteDatabase tsDatabase;
    public AppDatabaseHelper tsHelper;
    public RemoteService fileDataStore;
    public TokenSource webappStore;

    public SqlDataAccess(Context context, AppConfig config, BlockCipher cipher, Dispatcher dispatcher, EventSink sink) {
        super(cipher);
        this.context = context;
        dataListener = sink;
        dataCallback = dispatcher;
        // config is only checked here; a null config throws NullPointerException before any table
        // is defined.
        Objects.requireNonNull(config);
        dbNamePrefix = "data_V14";
        // TS.db tables whose primary key includes a chunk number (DataContainer, GlobalVariable,
        // LocalVariable, Question, ReplyQuestion) allow several rows per name or key that differ
        // only by that number. GlobalVariable keeps a TEXT namespace while LocalVariable keeps an
        // INTEGER one, which is why listPaths returns strings and getOffsets returns ints.
        tsTables = new ArrayList<>();
        new HashMap<>();

        // Tables of TS.db
        ((ArrayList) tsTables).add(new LineCollector("DataContainer", "CREATE TABLE IF NOT EXISTS DataContainer "
                + "(containerName TEXT, namespace TEXT, uploadPrio INTEGER, creationTimestamp INTEGER, compressedData BLOB, compressedDataChunkNum INTEGER, PRIMARY KEY(containerName, namespace, compressedDataChunkNum))"));
        ((ArrayList) tsTables).add(new LineCollector("Error", "CREATE TABLE IF NOT EXISTS Error "
                + "(errCode INTEGER, errSeverity INTEGER, errSynevelID INTEGER, errTime INTEGER, errMsg TEXT, errMsgHash INTEGER, errData BLOB, "
                + "PRIMARY KEY(errCode, errSynevelID, errTime, errMsgHash))"));
        ((ArrayList) tsTables).add(new LineCollector("GlobalVariable", "CREATE TABLE IF NOT EXISTS GlobalVariable "
                + "(variableName TEXT, namespace TEXT, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
        ((ArrayList) tsTables).add(new LineCollector("LocalVariable", "CREATE TABLE IF NOT EXISTS LocalVariable "
                + "(variableName TEXT, namespace INTEGER, data BLOB, dataChunkNum INTEGER, PRIMARY KEY(variableName, namespace, dataChunkNum))"));
        ((ArrayList) tsTables).add(new LineCollector("Synevel", "CREATE TABLE IF NOT EXISTS Synevel "
                + "(synevelUID INTEGER PRIMARY KEY, synevelCount INTEGER, filterValue BLOB, flag INTEGER, compressedData BLOB)"));
        ((ArrayList) tsTables).add(new LineCollector("Question", "CREATE TABLE IF NOT EXISTS Question "
                + "(synevelUID INTEGER, questionNum INTEGER, numAnswers INTEGER, data BLOB, dataChunkNum INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, questionNum, dataChunkNum))"));
        ((ArrayList) tsTables).add(new LineCollector("Property", "CREATE TABLE IF NOT EXISTS Property "
                + "(propertyId INTEGER PRIMARY KEY, value BLOB)"));
        ((ArrayList) tsTables).add(new LineCollector("ReplySynevel", "CREATE TABLE IF NOT EXISTS ReplySynevel "
                + "(synevelUID INTEGER, countNo INTEGER, questionNum INTEGER, previousQuestionNum INTEGER, qCountNorm INTEGER, qCountAbs INTEGER, "
                + "flag INTEGER, uploadPrio INTEGER, compressedData BLOB, PRIMARY KEY(synevelUID, countNo))"));
        ((ArrayList) tsTables).add(new LineCollector("ReplyQuestion", "CREATE TABLE IF NOT EXISTS ReplyQuestion "
                + "(synevelUID INTEGER, countNo INTEGER,  questionNum INTEGER, parameterValues TEXT, qCountNorm INTEGER, numItems INTEGER, "
                + "data BLOB, dataChunkNum INTEGER, invalidationMask BLOB, compressedData BLOB, PRIMARY KEY(synevelUID, countNo, questionNum, parameterValues, dataChunkNum))"));
        ((ArrayList) tsTables).add(new LineCollector("CustomIcons", "CREATE TABLE IF NOT EXISTS CustomIcons "
                + "(customIconID INTEGER PRIMARY KEY, value BLOB)"));

        // MD.db holds Masterdata with its indexes, plus MasterdataAck keyed by pool and group and
        // MasterdataInfo keyed by infoId.
        mdTables = new ArrayList<>();
        // The primary key spells poolid while the column is poolId; SQLite identifiers are
        // case-insensitive, so both name the same column.
        LineCollector masterdata = new LineCollector("Masterdata", "CREATE TABLE IF NOT EXISTS Masterdata "
                + "(poolId INTEGER, poolGroup TEXT, key TEXT, filter1 TEXT, filter2 TEXT, filter3 TEXT, filter4 INTEGER, filter5 INTEGER, filter6 INTEGER, "
                + "description TEXT, encryptionAlgorithm INTEGER, encryptionIV BLOB, encryptionHMAC BLOB, "
                + "data BLOB, dataChunkNum INTEGER, totalNumDataChunks INTEGER, PRIMARY KEY(key, poolid, dataChunkNum))");
        // Each index starts with poolId and ends with dataChunkNum, serving lookups by pool plus
        // the group or one filter column; these statements ride on the Masterdata entry instead of
        // being separate list items.
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataGroup ON Masterdata (poolId, poolGroup, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF1 ON Masterdata (poolId, filter1, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF2 ON Masterdata (poolId, filter2, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF3 ON Masterdata (poolId, filter3, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF4 ON Masterdata (poolId, filter4, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF5 ON Masterdata (poolId, filter5, dataChunkNum)");
        masterdata.addValue("CREATE INDEX IF NOT EXISTS MasterdataF6 ON Masterdata (poolId, filter6, dataChunkNum)");
        ((ArrayList) mdTables).add(masterdata);
        ((ArrayList) mdTables).add(new LineCollector("MasterdataAck", "CREATE TABLE IF NOT EXISTS MasterdataAck "
                + "(poolId INTEGER, poolGroup TEXT, timestamp INTEGER, needsAck INTEGER, PRIMARY KEY(poolId, poolGroup))"));
        ((ArrayList) mdTables).add(new LineCollector("MasterdataInfo", "CREATE TABLE IF NOT EXISTS MasterdataInfo "
                + "(infoId INTEGER, value TEXT, PRIMARY KEY(infoId))"));
    }

    @Override
    public void release() {
        // Each helper is closed only when its database was opened as well, so calling release
        // before openDatabases does nothing here.
        if (tsDatabase != null && tsHelper != null) {
            tsHelper.close();
        }

        if (mdDatabase != null && mdHelper != null) {
            mdHelper.close();
        }

        // The cast matches the DocumentStorage that openDatabases creates. Any exception from
        // unregistering, such as the one Android raises for a receiver that is not registered, is
        // swallowed so release still finishes.
        if (fileDataStore != null) {
            DocumentStorage documentDataAccess = (DocumentStorage) fileDataStore;
            Objects.requireNonNull(documentDataAccess);
            try {
                documentDataAccess.context.unregisterReceiver(documentDataAccess.mediaReceiver);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Builds one reader per ReplySynevel row, relying on column 0 being synevelUID and column 1
     * countNo as in the CREATE statement order.
     */
    @Override
    public ReplyReader[] listFiles() throws Exception {
        SQLiteDatabase database = tsDatabase;
        Cursor cursor = database.rawQuery("SELECT * FROM ReplySynevel", null);
        try {
            // The array is sized by getCount and filled in cursor order, so an empty ReplySynevel
            // table gives an empty array. tsDatabase is null until openDatabases runs.
            ReplyReader[] readers = new ReplyReader[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                int current = index;

                int synevelUid = cursor.getInt(0);
                int countNo = cursor.getInt(1);
                readers[current] = new ReplyReader(database, synevelUid, countNo);

                index = current + 1;
            }

            return readers;
        } finally {
            cursor.close();
        }
    }

    @Override
    public NamespaceStore lookupNode(String namespace) throws Exception {
        // No query runs here; the store just pairs tsDatabase with the namespace, so an unknown
        // namespace still yields a store.
        return new NamespaceStore(tsDatabase, namespace);
    }

    @Override
    public VariableReader findFile(String namespace) throws Exception {
        // Both the string and the int overload build a VariableReader on tsDatabase without
        // reading any row.
        return new VariableReader(tsDatabase, namespace);
    }

    @Override
    public VariableReader getFile(int namespace) throws Exception {
        return new VariableReader(tsDatabase, namespace);
    }

    /**
     * Returns null when no Synevel row matches; column indexes 1 to 4 follow the table order
     * synevelCount, filterValue, flag, compressedData.
     */
    @Override
    public DbStore getEntry(int synevelUid) throws Exception {
        SQLiteDatabase database = tsDatabase;
        // The UID is bound as a string; SQLite's INTEGER affinity on synevelUID converts it for
        // the comparison, and since it is the primary key at most one row matches.
        Cursor cursor = database.rawQuery("SELECT * FROM Synevel WHERE synevelUID = ?", new String[]{String.valueOf(synevelUid)});
        try {
            if (cursor.moveToFirst()) {

                // synevelCount and flag are narrowed to short and byte, so stored values outside
                // those ranges wrap around.
                SynevelMeta synevelMeta = new SynevelMeta(synevelUid, cursor.getShort(1), cursor.getBlob(2), (byte) cursor.getShort(3), cursor.getBlob(4));
                return new VariableStore(database, synevelMeta);
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public CustomIconQuery getRoot() {
        // getRoot, getHeader and getInfo return fields set in openDatabases, so each gives null
        // before it runs; getHeader also gives null after initialization failed.
        return customIconStore;
    }

    @Override
    public RemoteService getHeader() {
        return fileDataStore;
    }

    @Override
    public DbSession getInfo() throws Exception {
        return metaStore;
    }

    @Override
    public byte[] loadBytes(int propertyId) throws Exception {
        // propertyId is the INTEGER PRIMARY KEY, so at most one row comes back; a missing property
        // yields null, not an empty array.
        Cursor cursor = tsDatabase.rawQuery("SELECT value FROM Property WHERE propertyId = ?", new String[]{String.valueOf(propertyId)});
        try {
            byte[] blob = null;
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(0);
            }

            return blob;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String[] listNames() throws Exception {
        // DISTINCT folds the chunk rows and all containers sharing a namespace into one entry
        // each; an empty table gives a zero-length array.
        Cursor cursor = tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM DataContainer", null);
        ArrayList arrayList = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }

            return (String[]) arrayList.toArray(new String[0]);
        } finally {
            cursor.close();
        }
    }

    @Override
    public String[] listPaths() throws Exception {
        // Same steps as listNames, but over the TEXT namespaces of GlobalVariable.
        Cursor cursor = tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM GlobalVariable", null);
        ArrayList arrayList = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }

            return (String[]) arrayList.toArray(new String[0]);
        } finally {
            cursor.close();
        }
    }

    @Override
    public int[] getOffsets() throws Exception {
        // Sizing by getCount is exact here because DISTINCT already leaves one row per integer
        // namespace.
        Cursor cursor = tsDatabase.rawQuery("SELECT DISTINCT(namespace) FROM LocalVariable", null);
        try {
            int[] namespaces = new int[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                namespaces[index] = cursor.getInt(0);

                index++;
            }

            return namespaces;
        } finally {
            cursor.close();
        }
    }

    /**
     * An empty filter returns every synevel UID; otherwise a synevel is included when its stored
     * filter is empty or matches the given one, so unfiltered movelets always pass.
     */
    @Override
    public int[] parseOffsets(byte[] filter) throws Exception {
        Cursor cursor = tsDatabase.rawQuery("SELECT synevelUID, filterValue FROM Synevel", null);
        ArrayList arrayList = new ArrayList();
        // Evaluated once before the loop; when true, no filterValue blob is read at all.
        boolean noFilter = StringUtils2.isEmpty(filter);
        try {
            while (cursor.moveToNext()) {
                if (noFilter) {
                    arrayList.add(Integer.valueOf(cursor.getInt(0)));
                } else {
                    byte[] blob = cursor.getBlob(1);
                    // Example: with a non-empty filter F and rows (3, empty blob) and (8, B), UID
                    // 3 is kept without calling matches, while 8 is kept only if matches(B, F) is
                    // true.
                    if (StringUtils2.isEmpty(blob) || StringUtils2.matches(blob, filter)) {
                        arrayList.add(Integer.valueOf(cursor.getInt(0)));
                    }
                }
            }
            // The list size sets the length because filtering can drop rows, so getCount would
            // overstate it.
            int[] synevelUids = new int[arrayList.size()];
            for (int index = 0; index < arrayList.size(); index++) {
                synevelUids[index] = (Integer) arrayList.get(index);
            }
            return synevelUids;
        } finally {
            cursor.close();
        }
    }

    public Object getDbFile(String suffix) throws Exception {
        // Returns the java.io.File that getDatabasePath gives for prefix plus suffix, typed as
        // Object; the file does not have to exist.
        return context.getDatabasePath(dbNamePrefix + suffix);
    }

    public void openDatabases() {
        final String tsFileName = "TS.db";
        // Both helpers get the same prefix, their own file name, their table list and version 14.
        tsHelper = new AppDatabaseHelper(context, dbNamePrefix, tsFileName, tsTables, 14);
        tsDatabase = tsHelper.getWritableDatabase();
        // The session adapter and custom-icon query wrap tsDatabase, so they can only be built
        // after it is opened.
        metaStore = new DbSessionAdapter(tsDatabase);
        customIconStore = new CustomIconQuery(tsDatabase);
        final String mdFileName = "MD.db";
        mdHelper = new AppDatabaseHelper(context, dbNamePrefix, mdFileName, mdTables, 14);
        mdDatabase = mdHelper.getWritableDatabase();
        // Clear document and webapp folders in the app's external directory
        if (ExternalStorage.checkFirstRun(context)) {
            try {
                File appExternalDir = ExternalStorage.getAppExternalDir(context);
                // Clearing happens only on first run and only when the external directory's path
                // contains the package name, which keeps deletion inside the app's own folder; any
                // failure is ignored so opening continues.
                if (appExternalDir != null && appExternalDir.getAbsolutePath().contains(context.getPackageName())) {
                    FileUtils.clearDirectory(new File(appExternalDir, "docdata"));
                    FileUtils.clearDirectory(new File(appExternalDir, "webapps"));
                }
            } catch (Exception e) {
            }
        }

        try {
            File file;
            // Each store is created only when still null, so instances from an earlier call are
            // kept.
            if (webappStore == null) {
                webappStore = new SandboxStorage(context);
            }
            // The base directory is the external app directory when external storage is enabled,
            // otherwise StringUtils2.getBaseDir; the document store is given getFilesDir in either
            // case.
            if (ExternalStorage.isExternalStorageEnabled(context)) {
                file = ExternalStorage.getAppExternalDir(context);
            } else {
                file = StringUtils2.getBaseDir(context);
            }
            if (fileDataStore == null) {
                fileDataStore = new DocumentStorage(context, context.getFilesDir(), dataListener);
            }
            // A missing or non-directory base aborts setup: the catch drops both stores, including
            // ones just created, and rethrows as RuntimeException, while the databases opened
            // above stay open.
            if (!file.exists()) {
                throw new FileNotFoundException("Base directory missing: " + file.getPath());
            }
            if (!file.isDirectory()) {
                throw new FileNotFoundException("Base directory not a directory: " + file.getPath());
            }
            File webappsDir = new File(file, "webapps");
            if (!webappsDir.exists()) {
                // mkdir creates just this one level, which is enough because the base was
                // confirmed to be a directory.
                webappsDir.mkdir();
            }

        } catch (Exception e) {
            fileDataStore = null;
            webappStore = null;
            throw new RuntimeException(new StringBuilder("DocumentDataaccess / WebappsDataaccces could not be initialized: ").append(e).toString());
        }
        // Registration is skipped when no dispatcher was supplied; the constructor sets
        // dataCallback from its dispatcher argument.
        if (fileDataStore != null && dataCallback != null) {
            // The casts require the store to be a ResultListener and the dispatcher a
            // StartupDelegate, otherwise ClassCastException is thrown; the listener is queued
            // through addPending together with the code 5.
            ResultListener resultHandler = (ResultListener) fileDataStore;
            ((StartupDelegate) dataCallback).addPending(resultHandler, new int[]{5});
        }
    }
}
