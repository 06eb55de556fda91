/*
 * Builds a key/value configuration from two layers. Bundled defaults are read from the
 * class-loader resource res/raw/properties.properties. A file of the same name in the app's
 * external directory is then loaded over them. The constructor runs the load, so lookups through
 * getProperty see the merged result at once. Apart from this, a static helper rewrites a separate
 * settings.properties file, and deleteFile removes the external file whose path load recorded in
 * static state shared by all instances.
 */
package app.client;

import android.content.Context;
import android.util.Log;

import app.dispatch.AppConfig;
import app.dispatch.AttributeSource;
import app.files3.ExternalStorage;
import app.files3.FileUtils;
import app.util3.StringUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class PropertiesStore implements AttributeSource {
    /**
     * Static and only set by load once the bundled resource has loaded; while it is still null,
     * deleteFile does nothing.
     */
    public static String propertiesPath;
    public final Properties properties;
    public final Context context;

    public PropertiesStore(AppConfig config, Context context) {
        // The config must be non-null, but it is not kept.
        Objects.requireNonNull(config);

        this.context = context;
        this.properties = new Properties();
        this.load();
    }

    // Stores a key/value pair in settings.properties; returns an error message, or null on success
    public static String saveSetting(String key, String value) {
        // Reads the whole settings file, adds or replaces one key and writes every entry back, so
        // keys already in the file survive. This file is not the properties.properties that load
        // reads, so a saved value does not reach getProperty through load.
        Properties props = null;
        File file = null;

        // A null or empty key writes nothing and returns null, the same result as success.
        if (StringUtils2.isNullOrEmpty(key)) {
            return null;
        }

        try {
            ClientProxy proxy = ClientProxy.getInstance();
            File dir = ExternalStorage.getAppExternalDir(proxy.host);
            file = new File(dir, "settings.properties");
            if (!file.exists()) {
                // Creating an empty file first lets the load below succeed on first use.
                file.createNewFile();
            }
            props = new Properties();

            FileInputStream inputStream = new FileInputStream(file);
            try {
                props.load(inputStream);
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // A return inside finally replaces any message returned from the catch above,
                    // so a close failure hides a load failure.
                    return e.getMessage();
                }
            }

            // Opening the stream truncates the file, so the entries loaded above are the only copy
            // until store finishes.
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                props.put(key, value);
                props.store(outputStream, "");
                outputStream.flush();
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    return e.getMessage();
                }
            }
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // Loads the bundled defaults, then overrides them from the external properties file if present
    public final void load() {
        InputStream stream = null;

        try {
            try {
                // If the bundled defaults are missing or unreadable, the error is logged and the
                // method returns without reading the external file and without setting
                // propertiesPath.
                stream = this.openResource("properties.properties");
                this.properties.load(stream);
            } catch (Exception e) {
                StackTraceElement[] element = e.getStackTrace();
                Log.e("movilitas", e.toString());

                for (int i = 0; i < element.length; ++i) {
                    Log.e("movilitas", "" + element[i]);
                }
                return;
            }

            InputStream is = null;
            try {
                // The path is recorded before the file is opened, so deleteFile can target it even
                // when the file does not exist yet.
                propertiesPath = ExternalStorage.getAppExternalDir(this.context) + File.separator + "properties.properties";
                is = new FileInputStream(new File(propertiesPath));
                // Loading into the same Properties object makes any key in the external file
                // replace the bundled value. For example, a bundled a=1 and an external a=2 give
                // a=2.
                this.properties.load(is);
            } catch (Exception ignored) {

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {

                    }
                }
            }

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {

                }
            }

        }

    }

    public void deleteFile() throws Exception {
        if (propertiesPath != null) {
            FileUtils.deletePath(new File(propertiesPath));
        }
    }

    public final InputStream openResource(String resource) throws IOException {
        ClassLoader loader = PropertiesStore.class.getClassLoader();
        // Throwing rather than returning null lets load's catch handle a missing resource.
        InputStream result = loader.getResourceAsStream("res/raw/" + resource);
        if (result == null) {
            throw new FileNotFoundException(resource);
        } else {
            return result;
        }
    }

    public String getProperty(String name, String defaultValue) {
        // A null name returns the default instead of reaching Properties, which would reject null.
        if (name == null) {
            return defaultValue;
        }
        String fetched = this.properties.getProperty(name);
        if (fetched != null) {
            return fetched;
        }
        return defaultValue;
    }
}
