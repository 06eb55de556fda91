/*
 * Keeps a webapps folder under a given base directory and exposes it through SettingsStore.
 * getValue returns the folder's path, setValue copies the cordova asset folder into a directory
 * named by its argument, and clear empties the folder and also clears the WebView cache and web
 * storage. The constructor requires an existing base directory and creates the webapps folder when
 * it is missing.
 */
package app.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebStorage;
import android.webkit.WebView;

import app.files3.FileUtils;
import app.service.SettingsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebAppCache implements SettingsStore {
	
	public Context context;
	public final String assetFolder;
	public final File webappsDir;
	
	
	
	public WebAppCache(Context context,
			File baseDirectory) throws Exception {
		this.context = context;
		if (!baseDirectory.exists())
			throw new FileNotFoundException(
					"Base directory missing: " + baseDirectory.getPath());
		if (!baseDirectory.isDirectory())
			throw new FileNotFoundException(
					"Base directory not a directory: " + baseDirectory.getPath());
		webappsDir = new File(baseDirectory, "webapps");
		if (!webappsDir.exists())
			webappsDir.mkdir();
		assetFolder = "cordova";
	}
	
	
	
	@Override
	public void clear() throws Exception {
		FileUtils.clearDirectory(webappsDir);
		// The WebView cache can only be cleared on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// A temporary WebView is created only to call clearCache; passing true also
				// removes the cached files on disk.
				WebView webView = new WebView(context);
				webView.clearCache(true);
			}
			
		});
		// Runs at once on the calling thread, so it does not wait for the cache clear posted
		// above.
		WebStorage storage = WebStorage.getInstance();
		storage.deleteAllData();
	}

	
	@Override
	public String getValue() throws Exception {
		return webappsDir.getAbsolutePath();
	}

	
	@Override
	public void setValue(String entryName) throws Exception {
		AssetManager am = context.getAssets();
		try {
			// entryName is the destination directory path; copying does not target webappsDir.
			FileUtils.copyAssetDirectory(am, assetFolder, new File(entryName));
		} catch (IOException e) {
			throw e;
		}
	}
	
}
