/*
 * Holds a database context, an app config, a block cipher and a callback, and provides helpers
 * around the app's database files. It deletes a single file, creates the storage implementation
 * that matches a numeric storage type, and works out the database version from file names in the
 * files directory. createDbTask passes the stored context, config and cipher to each
 * implementation and fills the remaining constructor arguments with null.
 */
package app.core;




import crypto.BlockCipher;
import app.callback.Callback;
import app.dispatch.Dispatcher;
import app.files3.FileUtils;
import app.storage.SqlDataStore;
import app.util3.StringUtils2;

import app.database.SqlDataAccess;
import app.storage2.SqliteStorage;
import app.client.ClientProxy;

import java.io.File;

public class DbFileHandler implements app.task.TaskContext {
    public final app.database2.ImportingDatabaseContext context;
    public final app.dispatch.AppConfig dispatcher;
    public final crypto.BlockCipher cipher;
    public final app.callback.Callback callback;

    public DbFileHandler(app.database2.ImportingDatabaseContext databaseContext, app.dispatch.AppConfig dispatcher,
                         crypto.BlockCipher cipher,
                         app.callback.Callback callback) {
        this.context = databaseContext;
        this.dispatcher = dispatcher;
        this.cipher = cipher;
        this.callback = callback;
    }

    /**
     * The argument must be a File or null; another type throws ClassCastException. Null, missing
     * files and directories are ignored. Delete failures are rethrown unchecked.
     */
    public void deleteFile(Object o) {
        File file = (File) o;
        if (file != null && file.isFile()) {
            try {
                FileUtils.deletePath(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Types 14, 15 and 16 each map to one implementation, and any other value yields null. Type 16
     * also receives the host of the shared ClientProxy instance.
     */
    public app.service.Constants createDbTask(short storageType) {
        switch (storageType) {
            case 14:
                return new SqlDataAccess(context, dispatcher, cipher, null, null);
            case 15:
                return new SqliteStorage(context, dispatcher, cipher, null, null);
            case 16:
                ClientProxy clientProxy = ClientProxy.getInstance();
                return new SqlDataStore(context, dispatcher, cipher, null, null, clientProxy.host);
            default:
                return null;
        }
    }

    /**
     * Returns 16 when the files directory is unusable or no versioned file is found, and -1 when a
     * plain "dataTS.db" is present. The "dataTS.db" check runs as a full pass before the versioned
     * scan, so it wins regardless of listing order.
     */
    public short findDbVersion(short storageType) {
        File filesDir = this.context.getFilesDir();
        if (filesDir == null || !filesDir.exists() || !filesDir.isDirectory()) {
            return (short) 16;
        }
        File[] listFiles = filesDir.listFiles();
        // a plain dataTS.db file is reported as version -1
        for (File file : listFiles) {
            if (StringUtils2.isEqual(file.getName(), "dataTS.db")) {
                return (short) -1;
            }
        }
        for (File file2 : listFiles) {
            String name = file2.getName();
            // The first matching file in listing order decides the version.
            if (name.endsWith("TS.db") && name.contains("_V")) {
                try {
                    // The version is the text from index 6 up to "TS.db". For example,
                    // "data_V12TS.db" gives substring(6, 8) = "12". Text that is not numeric or is
                    // outside the short range becomes an IllegalStateException.
                    return Short.valueOf(name.substring(6, name.indexOf("TS.db"))).shortValue();
                } catch (Exception e) {
                    throw new IllegalStateException("Error on parsing DB file version: " + e);
                }
            }
        }
        return (short) 16;
    }
}
