/*
 * Reads every row of SynevelNotification into FlagRecords, turning each nonzero short flag column
 * into true.
 */
package app.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.synevel.SynevelExtra;
import entries.FlagRecord;

import java.util.ArrayList;
import java.util.List;

public class SynevelNotificationLoader
{
    public static SynevelExtra[] loadNotifications(SQLiteDatabase db) throws Exception {

        // Descending order on the flag puts delete notifications before all others.
        String query = "SELECT * FROM SynevelNotification ORDER BY isDeleteNotification DESC";
        String[] params = new String[0];
        Cursor cursor = db.rawQuery(query, params);

        List<SynevelExtra> result;
        result = new ArrayList<>();
        try {
            // A fresh cursor sits before the first row, so moveToNext visits every row, and an
            // empty table gives an empty array.
            while (cursor.moveToNext()) {
                int synevelUID = cursor.getInt(0);
                // Columns are read by position from SELECT *: uid, old state, four flags, then the
                // start vector blob.
                byte oldState = (byte) cursor.getShort(1);
                boolean isDataReceivedNotification = cursor.getShort(2) != 0;
                boolean isDataSentNotification = cursor.getShort(3) != 0;
                boolean isReadConfirmationCandidate = cursor.getShort(4) != 0;
                boolean isDeleteNotification = cursor.getShort(5) != 0;
                byte[] startMasterdataVector = cursor.getBlob(6);
                result.add(new FlagRecord(synevelUID, oldState, isDataReceivedNotification,
                        isDataSentNotification, isReadConfirmationCandidate, isDeleteNotification,
                        startMasterdataVector));
            }
        } finally {
            cursor.close();
        }
        return result.toArray(new SynevelExtra[0]);
    }
}
