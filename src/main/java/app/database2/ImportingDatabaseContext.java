/*
 * Gives SQLite a database path in the app's internal files directory, adding ".db" when the name
 * lacks it. When that file does not exist yet, it first looks for a file of the same name in the
 * assets "db" folder. Failing that, it looks in an import directory at the root of external
 * storage. A matching import file is copied in and then deleted. Both openOrCreateDatabase
 * overrides open the path returned by getDatabasePath, so any copy happens before the database is
 * opened.
 */
package app.database2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import app.files3.FileUtils;
import app.util3.StringUtils2;
import callback.DbNames;
import app.format.FormatHelper;

public class ImportingDatabaseContext extends ContextWrapper {

    public ImportingDatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // Databases live in the files dir; a missing one is copied from the assets or the import dir
        String targetFilepath = FormatHelper.appendAll(new StringBuilder().append(getFilesDir().getAbsolutePath()), File.separator, name);
        // Example: the name "notes" resolves to "<filesDir>/notes.db", while "notes.db" is kept as
        // is.
        if (!targetFilepath.endsWith(".db")) {
            targetFilepath = DbNames.concat(targetFilepath, ".db");
        }

        File file = new File(targetFilepath);
        if (!file.exists()) {
            AssetManager am = getAssets();
            String dbAssetName = name;

            if (!name.endsWith(".db")) {
                dbAssetName = DbNames.concat(name, ".db");
            }

            // check in assets first
            try {
                // Lists only the entries directly under assets/db, which are compared by exact
                // name with the ".db" form of the requested name.
                String[] assets = am.list("db");

                for(int i = 0; i < assets.length; i++){
                    if(assets[i].equals(dbAssetName)){
                        FileUtils.copyAssetFile(am, "db/" + dbAssetName, targetFilepath);
                        // Returning here skips the import directory, so an asset copy takes
                        // precedence over an import file.
                        return file;
                    }
                }
            } catch (IOException e) {
                // An IOException from listing or copying is only printed, and the search goes on
                // to the import directory.
                e.printStackTrace();
            }

            // check in import dir
            try {
                String appPath = getBaseContext().getExternalFilesDir(null).getAbsolutePath();
                // Cuts the external files path at "/Android/data" to get the storage root, e.g.
                // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0"; if
                // the segment is absent, substring throws and the catch below ends the search.
                int androidIndex = appPath.indexOf(File.separator + "Android" + File.separator + "data");
                appPath = appPath.substring(0, androidIndex);

                File importDir = new File(appPath + File.separator + "ZenlaroDBImport");
                if (importDir.exists())
                {
                    for (File importFile : importDir.listFiles())
                    {
                        // Matching uses the requested name as passed in, not the ".db" form.
                        if (StringUtils2.matches(importFile.getName(), name))
                        {
                            File dbFile = new File(targetFilepath);
                            if (!dbFile.exists()) {
                                dbFile.createNewFile();
                            }
                            FileUtils.copyFile(importFile, new File(targetFilepath));
                            // Deleting the source means a later call cannot import the same file
                            // again; break stops at the first match.
                            importFile.delete();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        file.getAbsolutePath();
        // The file is returned whether or not it was found or copied, so opening it creates a new
        // empty database when no source matched.
        return file;
    }

    @Override @TargetApi(11)
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

        // Mode and errorHandler are not passed on; the database opens at the resolved path, so the
        // first open triggers the asset or import copy.
        SQLiteDatabase r = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);

        r.getPath();
        return r;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        SQLiteDatabase r = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        r.getPath();
        return r;
    }

}
