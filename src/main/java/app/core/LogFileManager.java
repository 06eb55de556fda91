/*
 * Selects a "logs" directory, creating it if needed: under the app's external directory when
 * external storage is enabled, otherwise under the internal files directory. It then finds or
 * creates named files inside that directory. The constructor sets logDir once, and getLogFile
 * builds every path from it. The shared formats produce a date followed by ".log" for daily file
 * names, and full timestamps with a zone offset.
 */
package app.core;

import android.content.Context;

import app.files3.ExternalStorage;
import app.logfiles.SecureStore;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LogFileManager implements SecureStore {
    public static final byte[] logMarker = {0, 1};
    /**
     * SimpleDateFormat instances are not thread-safe, so these shared statics need outside locking
     * if used from several threads at once.
     */
    public static final DateFormat dailyFileFormat = new SimpleDateFormat("yyyy-MM-dd'.log'");
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    public File logDir = null;

    public LogFileManager(Context context) {
        try {
            // getFileStreamPath("") resolves to the app's internal files directory itself.
            File fileStreamPath = ExternalStorage.isExternalStorageEnabled(context) ? ExternalStorage.getAppExternalDir(context) : context.getFileStreamPath("");
            this.logDir = new File(fileStreamPath, "logs");
            if (!this.logDir.exists()) {
                this.logDir.mkdir();
            }
        } catch (Exception unused) {
            File file = this.logDir;
            if (file != null) {
                file = null;
            }
            this.logDir = file;
        }
    }

    /**
     * With create set, a missing file is created empty. Null is returned only when the file still
     * does not exist afterwards, and errors from createNewFile propagate.
     */
    public final File getLogFile(String name, boolean create) throws Exception {
        File file = new File(this.logDir, name);
        if (create && !file.exists()) {
            file.createNewFile();
        }
        if (!file.exists()) {
            return null;
        }
        return file;
    }
}
