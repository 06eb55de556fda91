package com.zenlaro.client.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.push.NotificationDao;
import app.screen.ScreenManager;
import app.storage.DatabaseManager;
import app.storage.SynevelDatabaseHelper;

/**
 * Handles the dismissal of a notification: it marks the entry named by the "notificationID" extra
 * invalid in the database, recounts the stored notifications and pushes that count to the launcher
 * badge. The database is acquired from the shared DatabaseManager and released at the end.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int notificationId = intent.getExtras().getInt("notificationID");

        final DatabaseManager manager = DatabaseManager.getInstance(new SynevelDatabaseHelper(context));

        final SQLiteDatabase db = manager.acquire();

        NotificationDao.setValidFlag(db, notificationId, false);

        final int size = NotificationDao.countNotifications(db, false, true);

        final String tag = ScreenManager.TAG;
        // A failing badge update is swallowed so the database is still released afterwards.
        try {
            ScreenManager.updateBadgeCount(context, size);
        } catch (final Exception e) {
        }
        manager.release();
    }
}
