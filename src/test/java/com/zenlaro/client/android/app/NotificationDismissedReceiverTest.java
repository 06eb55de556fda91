/*
 * Checks that the dismissed-notification receiver, reached by an explicit broadcast carrying
 * notificationID, marks only that row of SynevelNotification invalid. Two valid rows are written
 * straight into the database and the handle is released. The receiver then runs on the main
 * looper, and the database is acquired again to read the result.
 */
package com.zenlaro.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.push.NotificationDao;
import app.storage.DatabaseManager;
import app.storage.SynevelDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A dismissed synevel notification, reported through the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDismissedReceiverTest {

    @Test
    public void dismissingMarksTheNotificationInvalid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each use of the database is bracketed by acquire and release. The test releases before
        // the broadcast and acquires again afterwards rather than holding the handle while the
        // receiver works.
        DatabaseManager manager = DatabaseManager.getInstance(new SynevelDatabaseHelper(app));
        SQLiteDatabase db = manager.acquire();
        db.execSQL("INSERT INTO SynevelNotification (synevelUID, syncPrio, isDeleteNotification, isValid,"
                + " useRingtone, isForNotificationCenter) VALUES (42, 0, 0, 1, 0, 0)");
        // Row 43 is a control: it must stay valid, showing that only the row with the given id
        // changes.
        db.execSQL("INSERT INTO SynevelNotification (synevelUID, syncPrio, isDeleteNotification, isValid,"
                + " useRingtone, isForNotificationCenter) VALUES (43, 0, 0, 1, 0, 0)");
        assertTrue(NotificationDao.isNotificationValid(db, 42));
        manager.release();

        app.sendBroadcast(new Intent(app, NotificationDismissedReceiver.class).putExtra("notificationID", 42));
        shadowOf(Looper.getMainLooper()).idle();

        db = manager.acquire();
        assertFalse(NotificationDao.isNotificationValid(db, 42));
        assertTrue(NotificationDao.isNotificationValid(db, 43));
        // With 42 now invalid and 43 still valid, these arguments are expected to count exactly
        // one row.
        assertEquals(1, NotificationDao.countNotifications(db, false, true));
        manager.release();
    }
}
