package app.files3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import app.util3.StringUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Utility methods for checking if and when the external storage is present
 * and mounted.
 */

public class ExternalStorage {
	/**
	 * Paths containing any of these markers are never returned as removable storage.
	 */
	public static final String[] markers = { "/IPSM" };

	/**
	 * Find removable SD card storage.
	 * 
	 * @param ctx A context in which this method executes.
	 */

	public static String findRemovableStoragePath(Context ctx) {
        try {
            String storagePath = null;
            HashSet<String> externalLocations = new HashSet<String>();

            // A variable to save paths of all available SD cards
            ArrayList<String> extDirs = new ArrayList<String>();

            // From Android M onward removable volumes are detected per app cache dir; older
            // releases fall back to the SECONDARY_STORAGE environment variable, which may be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Get absolute paths of external SD card(s)
                File[] externalCacheDirs = ctx.getExternalCacheDirs();

                // Find all available SD card paths
                for (File file : externalCacheDirs) {
                    // Check if the storage is removable
                    if (Environment.isExternalStorageRemovable(file)) {
                        // If SD card is available, get the path
                        // Path looks like "/storage/XXXX-XXXX/Android/data/<package>/cache"
                        // So we need get the first part of the path: "/storage/XXXX-XXXX"
                        storagePath = file.getPath().split("/Android")[0];
                        // The prefix before "/Android" is the volume root, e.g.
                        // "/storage/1A2B-3C4D/Android/data/x/cache" gives "/storage/1A2B-3C4D".
                        extDirs.add(storagePath);
                    }
                }
            } else {
                storagePath = System.getenv("SECONDARY_STORAGE");

                // Add the SD card path secondaryStoragePath, if available
                extDirs.add(storagePath);
            }

            for (String extDir : extDirs) {
                if (!StringUtils2.isEmpty(extDir)) {
                    // One entry may hold several paths joined by the path separator, so each is
                    // added on its own; the set drops duplicates.
                    Collections.addAll(externalLocations,
                        extDir.split(File.pathSeparator));
                }

                // The collected locations are searched again after each entry
                String[] devicePaths =
                    externalLocations.toArray(
                        new String[externalLocations.size()]);

                ArrayList<String> validDevicePaths = new ArrayList<String>();

                for (int i = 0; i < devicePaths.length; i++) {
                    // Paths mentioning "usb" in any case are excluded.
                    if (!devicePaths[i].toLowerCase().contains("usb")) {
                        // Path does not contain the string "USB", so add it to our list...
                        validDevicePaths.add(devicePaths[i]);
                    }
                }

                for (int i = 0; i < validDevicePaths.size(); i++) {
                    // The primary external storage root is excluded since it is not the removable
                    // card.
                    if (!validDevicePaths.get(i).equalsIgnoreCase(
                        Environment.getExternalStorageDirectory().getAbsolutePath())) {

                        boolean containsMarker = false;
                        String path = validDevicePaths.get(i);

                        for (String marker : markers) {
                            if (path.contains(marker)) {
                                containsMarker = true;
                                break;
                            }
                        }

                        // The first remaining path without a marker is returned; HashSet order
                        // means no particular one is preferred among several.
                        if (!containsMarker)
                            return path;
                    }
                }
            }
        } catch (Exception ignored) {
            // Nothing to do.
        }

		// Also reached when nothing matches or any step throws.
		return null;
	}

	/**
	 * Fetches a handle to the application's external files directory. Throws
	 * an exception if the external storage is not available in the given
	 * context.
	 * 
	 * @param context A context in which this method executes.
	 * @return The {@link File} instance if successfully fetched.
	 */

	public static File getAppExternalDir(
		final Context context
	) throws Exception {
		if (!isMounted())
			throw new IOException("External file storage not mounted or " +
				"not available.");

		return context.getExternalFilesDir(null);
	}

	/**
	 * Fetches the absolute path of the device's external storage root
	 * directory. Throws an exception if the external storage is not mounted.
	 * 
	 * @return The directory stored in {@link String}.
	 */

	public static String getExternalRoot() throws Exception {
		if (!isMounted())
			throw new IOException("External file storage not mounted or " +
				"not available.");

		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Checks if the external file storage is mounted and available for use.
	 * 
	 * @return <b>true</b> if the external storage is mounted, <b>false</b>
	 *     otherwise.
	 */

	public static boolean isMounted() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only on the very first call, since the key is stored right away and later calls
	 * find it.
	 */
	public static boolean checkFirstRun(
		final Context context
	) {
		SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceExternalStorage", Context.MODE_PRIVATE);
		boolean firstRun = false;

		if (!prefs.contains("KeyExternalStorageExist")) {
			SharedPreferences.Editor editor = prefs.edit();
			firstRun = true;
			editor.putBoolean("KeyExternalStorageExist", true);
			editor.commit();
		}

		return firstRun;
	}

	public static boolean isExternalStorageEnabled(
		final Context context
	) {
		boolean enabled;
		SharedPreferences prefs = context.getSharedPreferences("SharedPreferenceExternalStorage", Context.MODE_PRIVATE);

		// The first call records whether storage is mounted then; later calls return that stored
		// value even if the mount state changes.
		if (!prefs.contains("KeyExternalStorage")) {
			SharedPreferences.Editor editor = prefs.edit();
			enabled = isMounted();
			editor.putBoolean("KeyExternalStorage", enabled);
			editor.commit();
		} else {
			enabled = prefs.getBoolean("KeyExternalStorage", false);
		}

		return enabled;
	}
}
