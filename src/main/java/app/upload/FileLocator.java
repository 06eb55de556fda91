/*
 * Finds the data file that a metadata properties file points to. readMetadata loads the key-value
 * pairs, and getDataFile fills placeholders in the fileName entry with the current custom option
 * values, then opens it as a file URI. If that fails, the metadata file itself is deleted.
 */
package app.upload;

import app.client.ClientProxy;
import app.filepath.PathResolver;
import app.files3.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class FileLocator {
    public static final int[] RETRY_DELAYS = new int[] { 5000, 10000, 20000, 30000, 60000 };
    public boolean uploading;

    /**
     * Returns the file only when it exists and is a regular file. A missing entry, a bad URI, or a
     * non-absolute or non-file URI makes new File throw IllegalArgumentException, which is caught;
     * any of these deletes fromFile and returns null.
     */
    public final File getDataFile(File fromFile) {
        final Map<String, String> properties = readMetadata(fromFile);
        final String fileName = properties.get("fileName");
        if (fileName != null) {
            try {
                final Hashtable variables = ClientProxy.getInstance().host.startup.manager.syncHelper.getCustomOptionMap();
                String resolved = fileName;
                // Replace known placeholders with their current values
                for (int i = 0; i < PathResolver.PLACEHOLDERS.length; i++) {
                    final String k = PathResolver.PLACEHOLDERS[i];
                    final String v = (String) variables.get(k);
                    if (v != null) {
                        resolved = resolved.replace(k, v);
                    }
                }
                final URI fileURI = new URI(resolved);
                final File file = new File(fileURI);
                if (file.exists() && file.isFile()) {
                    return file;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        fromFile.getName();
        FileUtils.deleteFile(fromFile);
        return null;
    }

    /**
     * Returns an empty map when file is null or can't be read; the stream is closed in the finally
     * block either way.
     */
    public final Map<String, String> readMetadata(File file) {
        InputStream inputStream = null;
        final Properties properties = new Properties();
        try {
            if (file != null) {
                try {
                    inputStream = new FileInputStream(file);
                    properties.load(inputStream);
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return (Map<String, String>) (Map) properties;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.getMessage();
                }
            }
        }
    }
}
