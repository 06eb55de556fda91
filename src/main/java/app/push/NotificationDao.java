/*
 * Keeps one row per synevel uid in the SynevelNotification table, holding a sync priority, delete
 * and valid flags, two further flags and a compressed blob. insertNotificationIfAbsent writes a
 * row from an ExtendedSynevel only when getNotification finds none for its muid, and
 * readNotification turns a row back into a StoredNotification by column position. The flags are
 * later changed one at a time by setDeleteFlag and setValidFlag, and read through
 * countNotifications and isNotificationValid. deleteNotification also empties the pending id list
 * of PushListenerService.
 */
package app.push;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.codec.StoredNotification;
import app.masterdata.ExtendedSynevel;

import com.zenlaro.client.android.push.PushListenerService;

import java.util.ArrayList;

/**
 * Data access for the SynevelNotification table; every method takes an open database and leaves
 * transactions to the caller.
 */
public class NotificationDao {
    public static int countNotifications(SQLiteDatabase sQLiteDatabase, boolean isDelete, boolean isValid) {
        // Flags are bound as the strings "1" or "0". COUNT(*) yields one row even when nothing
        // matches, so the result is then 0.
        Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT COUNT(*) FROM SynevelNotification WHERE isDeleteNotification=? AND isValid=?", new String[]{String.valueOf(isDelete ? (short) 1 : (short) 0), String.valueOf(isValid ? (short) 1 : (short) 0)});
        try {
            if (rawQuery.moveToNext()) {
                return rawQuery.getInt(0);
            }
            return 0;
        } finally {
            rawQuery.close();
        }
    }

    public static void deleteNotification(SQLiteDatabase sQLiteDatabase, int synevelUid) throws Exception {
        sQLiteDatabase.delete("SynevelNotification", "synevelUID = ?", new String[]{String.valueOf(synevelUid)});
        // Any delete clears every pending id held by the listener service, not only the one for
        // this synevel.
        ArrayList<Integer> arrayList = PushListenerService.pendingIds;
        if (arrayList != null) {
            arrayList.clear();
        }
    }

    public static StoredNotification getNotification(SQLiteDatabase sQLiteDatabase, int synevelUid) throws Exception {
        // If several rows share the uid, only the first one returned is read; no row gives null.
        Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT * FROM SynevelNotification WHERE synevelUID = ?", new String[]{String.valueOf(synevelUid)});
        try {
            if (rawQuery.moveToFirst()) {
                return readNotification(rawQuery);
            }
            return null;
        } finally {
            rawQuery.close();
        }
    }

    public static void insertNotificationIfAbsent(SQLiteDatabase sQLiteDatabase, ExtendedSynevel extendedSynevel) throws Exception {
        // An existing row wins: its stored values are left unchanged and nothing is inserted.
        StoredNotification notification = getNotification(sQLiteDatabase, extendedSynevel.muid);
        if (notification != null) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        try {
            // Fields map to columns as follows: muid to synevelUID, tier to syncPrio, locked to
            // isDeleteNotification, archived to useRingtone, compressed to isForNotificationCenter
            // and packed to compressedData. isValid always starts as true.
            contentValues.put("synevelUID", Integer.valueOf(extendedSynevel.muid));
            contentValues.put("syncPrio", Byte.valueOf(extendedSynevel.tier));
            contentValues.put("isDeleteNotification", Boolean.valueOf(extendedSynevel.locked));
            contentValues.put("isValid", Boolean.TRUE);
            contentValues.put("useRingtone", Boolean.valueOf(extendedSynevel.archived));
            contentValues.put("isForNotificationCenter", Boolean.valueOf(extendedSynevel.compressed));
            contentValues.put("compressedData", extendedSynevel.packed);
            // insertOrThrow raises SQLException on failure, where insert would return -1.
            sQLiteDatabase.insertOrThrow("SynevelNotification", null, contentValues);
        } finally {
            contentValues.clear();
        }
    }

    public static boolean isNotificationValid(SQLiteDatabase sQLiteDatabase, int synevelUid) throws Exception {
        // True only when a non-delete row for the uid has isValid equal to 1. A missing row, a
        // delete row or isValid 0 all give false, and only the first matching row is checked.
        Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT isValid FROM SynevelNotification WHERE synevelUID=? AND isDeleteNotification=?", new String[]{String.valueOf(synevelUid), String.valueOf(0)});
        try {
            if (rawQuery.moveToNext()) {
                if (rawQuery.getInt(0) == 1) {
                    return true;
                }
            }
            return false;
        } finally {
            rawQuery.close();
        }
    }

    public static ExtendedSynevel[] getAllNotifications(SQLiteDatabase sQLiteDatabase) throws Exception {
        // Delete rows sort before the others; the order within each group is left to SQLite.
        Cursor rawQuery = sQLiteDatabase.rawQuery("SELECT * FROM SynevelNotification ORDER BY isDeleteNotification DESC", new String[0]);
        ArrayList arrayList = new ArrayList();
        try {
            while (rawQuery.moveToNext()) {
                arrayList.add(readNotification(rawQuery));
            }
            // The cast of each element relies on readNotification returning objects that are
            // ExtendedSynevel instances.
            return (ExtendedSynevel[]) arrayList.toArray(new ExtendedSynevel[0]);
        } finally {
            rawQuery.close();
        }
    }

    /**
     * Reads by position, so the columns must come in this order: uid, priority, delete flag, valid
     * flag, two further flags, blob. Any nonzero short counts as true, and the priority is
     * narrowed to a byte.
     */
    public static StoredNotification readNotification(Cursor cursor) throws Exception {
        int synevelUid = cursor.getInt(0);
        byte syncPrio = (byte) cursor.getShort(1);
        boolean isValid = false;
        boolean isDelete = cursor.getShort(2) != 0;
        if (cursor.getShort(3) != 0) {
            isValid = true;
        }
        return new StoredNotification(synevelUid, syncPrio, isDelete, isValid, cursor.getShort(4) != 0, cursor.getShort(5) != 0, cursor.getBlob(6));
    }

    /**
     * Updates every row with the uid; an unknown uid changes nothing and raises no error.
     * setValidFlag below works the same way on isValid.
     */
    public static void setDeleteFlag(SQLiteDatabase sQLiteDatabase, int synevelUid, boolean isDelete) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("isDeleteNotification", Boolean.valueOf(isDelete));
            sQLiteDatabase.update("SynevelNotification", contentValues, "synevelUID=?", new String[]{String.valueOf(synevelUid)});
        } finally {
            contentValues.clear();
        }
    }

    public static void setValidFlag(SQLiteDatabase sQLiteDatabase, int synevelUid, boolean isValid) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("isValid", Boolean.valueOf(isValid));
            sQLiteDatabase.update("SynevelNotification", contentValues, "synevelUID=?", new String[]{String.valueOf(synevelUid)});
        } finally {
            contentValues.clear();
        }
    }
}
