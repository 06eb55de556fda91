/*
 * Manages a "webapps" folder under a base directory given by the caller, and exports the bundled
 * "cordova" asset folder. The constructor checks the base directory and creates the folder. clear
 * empties the folder and wipes WebView web storage, setValue copies the assets to the path it is
 * given, and getValue returns the folder's absolute path.
 */
package app.storage2;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebStorage;

import app.files3.FileUtils;
import app.service.SettingsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WebAppStorage implements SettingsStore {

    public final String assetDir;

    public final File webappsDir;

    public Context context;

    public WebAppStorage(Context context, File baseDir) throws Exception {
        this.context = context;
        if (!baseDir.exists())   throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
        if (!baseDir.isDirectory()) throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
        webappsDir = new File(baseDir, "webapps");
        // Only the last level is created; the base was checked above, so its parent exists.
        if (!webappsDir.exists()) webappsDir.mkdir();
        assetDir = "cordova";
    }

    @Override
    public void clear() throws Exception {
        FileUtils.clearDirectory(webappsDir);
        WebStorage.getInstance().deleteAllData();
    }

    @Override
    public void setValue(String key) throws Exception {
        AssetManager assetManager = context.getAssets();
        // The key is used as the destination path for the copy, not as a lookup key.
        File exportDir = new File(key);
        try {
            FileUtils.copyAssetDirectory(assetManager, assetDir, exportDir);
        } catch (IOException ex) {
            throw ex;
        }
    }

    @Override
    public String getValue() throws Exception {
        return webappsDir.getAbsolutePath();
    }
}
