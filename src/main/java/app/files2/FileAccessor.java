/*
 * Wraps one file path as a stream handle and performs the requested filesystem operation as soon
 * as it is constructed. Request type 2 (write) and 5 (append) make sure the file and its parent
 * directories exist, 3 creates a directory, 4 deletes a file or a whole directory tree, and any
 * other value throws. On API 33 and later, creating a file or directory also asks for the
 * media-read permissions through the host activity held by ClientProxy, then tries the creation
 * again. Streams are opened lazily on first request, cached in fields, and released together by
 * close.
 */
package app.files2;

import android.Manifest;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import logging.Logger;

import app.client.ClientMainActivity;
import app.client.ClientProxy;

import app.permission.BlockingPermissionCallback;

import app.stream.StreamHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileAccessor implements StreamHandle {
    /**
     * Stored as an absolute path, so a relative name such as "a/b" is resolved against the process
     * working directory once, at construction.
     */
    public final String path;
    public File file;
    /**
     * Stays -1 when only the one-argument constructor runs; openOutputStream returns a stream only
     * for types 2 and 5.
     */
    public short requestType = -1;
    public FileInputStream inputStream = null;
    public FileOutputStream outputStream = null;


    /**
     * Sets only path; file is assigned by the two-argument constructor, which the stream methods
     * rely on.
     */
    public FileAccessor(String path) throws Exception {
        this.path = new File(path).getAbsolutePath();
    }

    public FileAccessor(String path, short requestType) throws Exception {
        this(path);
        this.requestType = requestType;

        file = new File(this.path);
        // An existing file that cannot be written triggers the storage-access request before any
        // operation in the switch runs.
        if (file.exists() && !file.canWrite()) {
            ensureStorageAccess(false, null);
        }
        // 2 = write, 3 = create directory, 4 = delete, 5 = append
        switch (requestType) {
            case 2:
            case 5:
                // Parents are created first because createNewFile throws an IOException when the
                // parent directory is missing.
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    createDirectory(file.getParentFile());
                }

                if (!file.exists()) {
                    boolean createSucceeded = false;
                    try {
                        createSucceeded = file.createNewFile();
                        // createNewFile returns false when the file already exists, so this second
                        // attempt does nothing if the first one succeeded.
                        if (Build.VERSION.SDK_INT >= 33) {
                            ClientMainActivity c = ClientProxy.getInstance().host;
                            boolean permissionGranted = BlockingPermissionCallback.requestPermissionsBlocking(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, c);
                            if (permissionGranted) {
                                try {
                                    file.createNewFile();
                                } catch (Exception e) {
                                    Log.e("a", "Could not create a file! Exception: " + e.toString());
                                }
                            }

                        }
                        if (!createSucceeded && Build.VERSION.SDK_INT >= 30) {
                            final boolean havePermissions1 = Environment.isExternalStorageManager();
                        }
                    } catch (IOException ex1) {
                        // The same permission request and retry as the success path, reached when
                        // the first createNewFile threw instead of returning.
                        if (Build.VERSION.SDK_INT >= 33) {
                            ClientMainActivity c = ClientProxy.getInstance().host;
                            boolean permissionGranted = BlockingPermissionCallback.requestPermissionsBlocking(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, c);
                            if (permissionGranted) {
                                try {
                                    file.createNewFile();
                                } catch (Exception e) {
                                    Logger.logException(e, new StringBuilder("Could not create a file! Exception: "), "a");
                                }
                            }

                        }
                        if (Build.VERSION.SDK_INT >= 30) {
                            final boolean ok = Environment.isExternalStorageManager();
                        }
                    }
                    // Success is judged by existence rather than by return values, so any attempt
                    // that created the file counts.
                    if (!file.exists())
                        throw new Exception("Could not create a file!");
                }
                break;

            case 3:
                if (!file.exists())
                    createDirectory(file);
                break;

            case 4:
                boolean success = false;
                if (!file.exists())
                    throw new Exception("File " + file.getAbsolutePath() + " does not exist!");

                // A path that is neither a file nor a directory leaves success false and ends in
                // the delete exception.
                if (file.isFile())
                    success = file.delete();
                else if (file.isDirectory())
                    success = deleteRecursively(file);

                if (!success)
                    throw new Exception("Could not delete file/directory: " + file.getAbsolutePath());

                break;

            default:
                throw new Exception("unspecified request type - file protocol requires request method parameter");
        }
    }

    /**
     * On API 33 and later this asks for the three media-read permissions through the host
     * activity; passing file as true skips the API 30 step.
     */
    public final void ensureStorageAccess(boolean file, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= 33) {
            ClientMainActivity c = ClientProxy.getInstance().host;
            boolean permissionGranted = BlockingPermissionCallback.requestPermissionsBlocking(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, c);
        }
        if (!file && Build.VERSION.SDK_INT >= 30) {
            final boolean havePermissions = Environment.isExternalStorageManager();
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // The first call fixes the stream and its mode; later calls return the cached stream even
        // if requestType changes.
        if (outputStream == null) {
            // 2 overwrites the file, 5 appends to it
            if (requestType == 2) {
                outputStream = new FileOutputStream(file);
            } else if (requestType == 5) {
                outputStream = new FileOutputStream(file, true);
            }
        }
        return outputStream;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Repeated calls return the same stream, so each read continues where the previous caller
        // stopped.
        if (inputStream == null) {
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    @Override
    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            // Clearing the fields lets a later open call create a fresh stream instead of
            // returning a closed one.
            inputStream = null;
        }
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
    }

    public final void createDirectory(File file) throws Exception {
        // mkdirs also creates missing ancestors but returns false when the directory already
        // exists, which is why the final check uses exists.
        boolean success = file.mkdirs();
        if (Build.VERSION.SDK_INT >= 33) {
            ClientMainActivity c = ClientProxy.getInstance().host;
            boolean permissionGranted = BlockingPermissionCallback.requestPermissionsBlocking(
                    new String[]{
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO
                    }, c);
            if (permissionGranted) {
                file.mkdirs();
            }
        }
        if (!success && Build.VERSION.SDK_INT >= 30) {
            final boolean havePermissions = Environment.isExternalStorageManager();
        }
        if (!file.exists())
            throw new Exception("Could not create directory!");
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; results for
     * children are not collected, so the returned value only reports whether the top path itself
     * was removed. A plain file skips the loop and is deleted directly.
     */
    public final boolean deleteRecursively(File directory) throws Exception {
        if (directory.exists() && directory.isDirectory()) {
            final String[] childFileNames = directory.list();
            // list returns null when the directory cannot be read, which skips the children.
            if (childFileNames != null) {
                for (int i = 0; i < childFileNames.length; i++) {
                    deleteRecursively(new File(directory, childFileNames[i]));
                }
            }
        }

        return directory.delete();
    }

    public interface PermissionCallback {
    }
}
