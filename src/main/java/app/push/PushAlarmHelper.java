/*
 * Helpers for the push listener: scheduling and cancelling a repeating alarm that broadcasts to
 * PushListenerStartServiceReceiver, starting and stopping PushListenerService, and reading and
 * writing push settings. Every settings method goes through getPushPreferences, which picks the
 * encrypted or the plain store on each call. Values written before the encrypted store is marked
 * succeeded therefore stay in the plain one. Three password slots are kept under fixed keys chosen
 * by passwordKey.
 */
package app.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import app.util3.StringUtils2;

import com.zenlaro.client.android.push.PushListenerService;
import com.zenlaro.client.android.push.PushListenerStartServiceReceiver;

import java.util.Calendar;

public class PushAlarmHelper {
    /**
     * The intent is rebuilt without the boot extra; since PendingIntent matching ignores extras,
     * this cancels the alarm however it was scheduled.
     */
    public static void cancelAlarm(Context context) {
        ((AlarmManager) context.getSystemService("alarm")).cancel(createAlarmIntent(context, false));
    }

    /**
     * Removes all three password slots from the current store; commit writes synchronously.
     */
    public static void clearEncryptedPrefs(Context context) throws Exception {
        SharedPreferences.Editor edit = getPushPreferences(context).edit();
        edit.remove("encPwH0");
        edit.remove("encPwH1");
        edit.remove("encPwH2");
        edit.commit();
    }

    /**
     * Request code 0 and the same target give every call the same PendingIntent identity.
     */
    public static PendingIntent createAlarmIntent(Context context, boolean bootCompleted) {
        Intent intent = new Intent(context, (Class<?>) PushListenerStartServiceReceiver.class);
        if (bootCompleted) {
            intent.putExtra("BOOT_COMPLETED_FLAG", true);
        }
        // 67108864 is PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, 0, intent, 67108864);
    }

    public static SharedPreferences getPushPreferences(Context context) {
        // Use the encrypted store only once it has been set up successfully.
        return app.prefs.SecurePrefs.getPreferences(context, "pushPreferencesEnc", 0).getBoolean("succeeded", false) ? app.prefs.SecurePrefs.getPreferences(context, "pushPreferencesEnc", 0) : context.getSharedPreferences("pushPreferences", 0);
    }

    public static boolean isListenerActive(Context context) {
        return getPushPreferences(context).getBoolean("listenerActive", false);
    }

    /**
     * Maps slots 0 to 2 to their keys; any other index yields null, which storePassword treats as
     * nothing to store.
     */
    public static String passwordKey(int index) {
        if (index == 0) {
            return "encPwH0";
        }
        if (index == 1) {
            return "encPwH1";
        }
        if (index == 2) {
            return "encPwH2";
        }
        return null;
    }

    public static void scheduleRepeatingAlarm(Context context, int delaySeconds, boolean bootCompleted) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        PendingIntent createAlarmIntent = createAlarmIntent(context, bootCompleted);
        Calendar calendar = Calendar.getInstance();
        // Field 13 is Calendar.SECOND and alarm type 0 is RTC_WAKEUP. The first broadcast is
        // therefore due delaySeconds of wall-clock time from now, then repeats inexactly about
        // every 180000 ms (3 minutes); with delaySeconds 30 the first run comes roughly 30 s after
        // the call.
        calendar.add(13, delaySeconds);
        // Scheduling with an equal PendingIntent replaces any alarm already set for it.
        alarmManager.setInexactRepeating(0, calendar.getTimeInMillis(), 180000L, createAlarmIntent);
    }

    /**
     * All five values go in one commit to the store that is active at call time.
     */
    public static void savePushConfig(Context context, long secret, String pushHostAddress, long userId, int installId, int deviceId) {
        SharedPreferences.Editor edit = getPushPreferences(context).edit();
        edit.putLong("secret", secret);
        edit.putString("pushHostAddress", pushHostAddress);
        edit.putLong("userId", userId);
        edit.putInt("deviceId", deviceId);
        edit.putInt("installId", installId);
        edit.commit();
    }

    public static void setListenerActive(Context context, boolean active) {
        SharedPreferences.Editor edit = getPushPreferences(context).edit();
        edit.putBoolean("listenerActive", active);
        edit.commit();
    }

    public static void startListenerService(Context context) {
        context.startService(new Intent(context, (Class<?>) PushListenerService.class));
    }

    public static void stopListenerService(Context context) {
        context.stopService(new Intent(context, (Class<?>) PushListenerService.class));
    }

    /**
     * Data that StringUtils2.isNullOrEmpty reports removes the slot; other data is stored as
     * Base64 with the default flags. An index outside 0 to 2 still commits an empty edit.
     */
    public static void storePassword(Context context, int index, byte[] data) throws Exception {
        SharedPreferences.Editor edit = getPushPreferences(context).edit();
        String passwordKey = passwordKey(index);
        if (passwordKey != null) {
            if (StringUtils2.isNullOrEmpty(data)) {
                edit.remove(passwordKey);
            } else {
                edit.putString(passwordKey, Base64.encodeToString(data, 0));
            }
        }
        edit.commit();
    }
}
