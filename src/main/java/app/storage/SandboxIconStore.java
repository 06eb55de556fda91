/*
 * Wraps one of two backends, chosen by the constructor used: a sandbox directory in the app's
 * private files area, or a database whose CustomIcons table maps icon ids to image bytes. reset
 * and getUser cast storage to File, while saveIcon and loadIcons cast it to SQLiteDatabase. Each
 * method therefore works only on an instance built by the matching constructor and otherwise
 * throws ClassCastException.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;

import java.io.File;
import java.util.Hashtable;

import app.files3.FileUtils;
import app.service.TokenSource;

public class SandboxIconStore implements TokenSource {
    // Either the sandbox directory (File) or the icon database (SQLiteDatabase)
    public final Object storage;

    public SandboxIconStore(SQLiteDatabase db) {
        this.storage = db;
    }

    public SandboxIconStore(Context context) {
        // getFileStreamPath with an empty name resolves to the app's private files directory,
        // where the sandbox folder is created once.
        File workDir = context.getFileStreamPath("");
        storage = new File(workDir, "sandbox");
        if (!((File)storage).exists())
            ((File)storage).mkdir();
    }


    @Override
    public void reset() throws Exception {
        File dir = (File) storage;
        FileUtils.clearDirectory(dir);
    }

    public void saveIcon(byte[] data, short id) throws Exception {

        SQLiteDatabase db = (SQLiteDatabase) storage;

        // Existence is checked first so that one call can insert, update or delete.
        Cursor c = db.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?", new String[]{String.valueOf(id)});
        boolean isNew = false;
        try {
            isNew = !c.moveToFirst();
        } finally {
            c.close();
        }
        // Existing id with null data deletes, existing id with data updates, new id with data
        // inserts, and new id with null data changes nothing.
        if (!isNew) {
            if (data == null) {
                String delWhereClause = "customIconID = ?";
                db.delete("CustomIcons", delWhereClause, new String[]{String.valueOf(id)});

            } else {
                final ContentValues cv = new ContentValues();
                try {
                    cv.put("value", data);
                    final String updateWhereClause = "customIconID = ?";
                    String[] updateWhereArgs = {String.valueOf(id)};
                    db.update("CustomIcons", cv, updateWhereClause, updateWhereArgs);
                } finally {
                    cv.clear();
                }
            }
        } else if (data != null) {
            final ContentValues cv = new ContentValues();
            try {
                // The short id is stored widened to int.
                cv.put("customIconID", (int) id);
                cv.put("value", data);
                db.insertOrThrow("CustomIcons", null, cv);
            } finally {
                cv.clear();
            }

        }

    }


    @Override
    public String getUser() throws Exception {
        // Reports the sandbox directory's absolute path as the user value.
        return ((File)storage).getAbsolutePath();
    }

    @Override
    public String getToken() throws Exception {
        return null;
    }

    @Override
    public String getPassword() throws Exception {
        return null;
    }

    /** Puts the stored bytes of every icon into the table, by id (a Short). */
    public void loadIcons(Hashtable icons) {
        Cursor c = ((SQLiteDatabase) storage).rawQuery("SELECT customIconID, value FROM CustomIcons", new String[0]);
        try {
            while (c.moveToNext()) {
                // Ids come back as Short keys, so lookups must use a Short, not an Integer.
                icons.put(Short.valueOf(c.getShort(0)), c.getBlob(1));
            }
        } finally {
            c.close();
        }
    }
}
