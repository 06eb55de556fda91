/*
 * Keeps document files for modules in per-module folders under an active directory, which is
 * either internal app storage or a folder on a removable card. The constructor fixes the internal
 * directory and seeds it from the app's assets on first use. When an event sink is given, it also
 * listens for media mount and removal broadcasts that update externalAvailable. Callers get file
 * handles from createRecord, write through writeBlob and close them with release, while
 * checkAvailable refuses folder access when the card is selected but missing. onResult moves the
 * document tree between the two locations when the storage option changes, and updateActiveDir
 * then repoints activeDir.
 */
package app.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import app.callback.ResultListener;
import app.client.ClientMainActivity;
import app.client.EventSink;
import app.client.PropertiesStore;
import app.files.FileCopier;
import app.files3.ConcealFileCipher;
import app.files3.ExternalStorage;
import app.files3.FileUtils;
import app.filter.FileNameFilter;
import app.model2.TimedKey;
import app.records.RecordTable;
import app.service.RemoteService;
import app.util3.StringUtils2;

public class DocumentStorage implements RemoteService, ResultListener {

    public final Context context;
    public EventSink settings;
    public File baseDir = null;
    public File internalDir = null;
    public File externalDocDir = null;
    public File externalRoot = null;
    public BroadcastReceiver mediaReceiver;
    /**
     * Set by the media receiver and by updateExternalStorage; together with useExternal it decides
     * whether checkAvailable throws.
     */
    public boolean externalAvailable = false;
    /**
     * The chosen location; while it is true and no card is available, activeDir keeps its previous
     * value and file access is refused.
     */
    public boolean useExternal;
    public File activeDir;
    /**
     * Holds the RecordTable serialized by setConfig; it starts inside the internal docdata
     * directory.
     */
    public File indexFile;

    public DocumentStorage(Context context, File parentDir, EventSink settings) throws Exception {
        if (!parentDir.exists()) {
            throw new FileNotFoundException("Base directory missing: " + parentDir.getPath());
        }
        if (!parentDir.isDirectory()) {
            throw new FileNotFoundException("Base directory not a directory: " + parentDir.getPath());
        }
        this.context = context;
        this.baseDir = parentDir;
        this.settings = settings;
        this.activeDir = new File(baseDir, "docdata");
        this.indexFile = new File(activeDir, "I.dat");
        this.internalDir = activeDir;
        // Removal-type actions only clear the flag and leave activeDir as it is; a mount
        // recomputes the card paths and may switch activeDir to the card.
        this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED") ||
                        action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED") ||
                        action.equalsIgnoreCase("android.intent.action.MEDIA_BAD_REMOVAL") ||
                        action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {
                    externalAvailable = false;
                } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                    externalAvailable = true;
                    updateExternalStorage();
                    updateActiveDir();

                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        // Media broadcasts carry file URIs, so without this data scheme the filter would not match
        // them.
        intentFilter.addDataScheme("file");
        // Without an event sink no receiver is registered, and externalAvailable then changes only
        // through updateExternalStorage.
        if (settings != null) {
            context.registerReceiver(mediaReceiver, intentFilter);
        }
        // On first run the directory is created and filled with the bundled docdata assets; a copy
        // failure is only printed, which can leave a partial directory.
        if (!activeDir.exists()) {
            activeDir.mkdir();
            AssetManager assetManager = context.getAssets();
            try {
                FileUtils.copyAssetDirectory(assetManager, "docdata", activeDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (activeDir.isFile()) {
            throw new IllegalStateException("Acme documents location "+activeDir.getAbsolutePath()+" is a file");
        }
    }


    @Override
    public void init() throws Exception {
        // Clears the documents in the active directory and, when the card is in use, the internal
        // copy as well.
        if (activeDir.exists())
            FileUtils.clearDirectory(activeDir);
        if (useExternal)
            FileUtils.clearDirectory(internalDir);
    }

    @Override
    public boolean checkAccess(long module, String doc, String sessionId) throws Exception {
        File f = findFile(module, doc);
        if (f == null) {
            return false;
        }

        String name = f.getName();
        // The file keeps its extension under the session id, so report.pdf with session abc
        // becomes abc.pdf; a name without a dot has lastIndexOf -1, so the whole name becomes the
        // extension.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        File renamedFile = new File(f.getParentFile(), sessionId + "." + ext);
        boolean renameSuccess = f.renameTo(renamedFile);
        if (renameSuccess) {
            // With the card in use, encryptable types also get an encrypted .enc copy next to the
            // renamed file; the return value reflects only the rename.
            if (useExternal) {
                if (FileCopier.isEncryptableType(renamedFile)) {
                    File encryptedFile = new File(renamedFile.getAbsolutePath() + ".enc");
                    ConcealFileCipher.encrypt(context, renamedFile, encryptedFile, true);
                }
            }
        }
        return renameSuccess;

    }


    @Override
    public Object createRecord(long moduleID, String doc, String sessionId, boolean consume, Long revision) throws Exception {

        File dir = getFolder(moduleID);
        // Record files are named doc.sessionId, so doc a with session 7 gives a.7 in the module
        // folder.
        String name = doc + "." + sessionId;
        File f = new File(dir, name);
        if (!f.exists()) {
            // A read-only (consume) request for a missing file returns null instead of creating an
            // empty file.
            if (consume)
                return null;
            f.createNewFile();
        } else if (f.isDirectory())
            throw new IllegalStateException();

        // The handle stays open until release; callers pass it back to writeBlob.
        return new RandomAccessFile(f, consume ? "r" : "rw");
    }

    @Override
    public void writeBlob(Object handle, long position, byte[] data) throws Exception {
        checkAvailable();

        RandomAccessFile ch = (RandomAccessFile) handle;
        // Seeks only when the file pointer differs, so consecutive writes carry on without
        // repositioning.
        boolean setPosition = ch.getFilePointer() != position;
        if (setPosition)
            ch.seek(position);
        ch.write(data);
    }


    @Override
    public long getRevision(long module, String name) throws Exception {
        File f = findFile(module, name);
        // File length serves as the revision; a missing file gives 0.
        return f != null ? f.length() : 0L;
    }

    @Override
    public TimedKey[] listEntries(long moduleId) throws Exception {
        File dir = getFolder(moduleId);
        File[] allFiles = dir.listFiles();
        // The array has one slot per directory entry, and slots for subdirectories stay null, so
        // callers must skip nulls.
        TimedKey[] result = new TimedKey[allFiles.length];
        for (int i = 0; i < allFiles.length; i++) {
            File f = allFiles[i];
            if (f.isFile()) {
                final String n = f.getName();
                // The entry name drops the extension and the revision is the length, matching
                // getRevision.
                final String name = FileUtils.stripExtension(n);
                final long rev = f.length();
                TimedKey remoteFile = new TimedKey(name, rev);
                result[i] = remoteFile;

            }
        }
        return result;
    }

    @Override
    public void setConfig(RecordTable config) throws Exception {
        Objects.toString(config);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(data);
        // The whole table is serialized and replaces the index file's content.
        config.write(os);
        FileUtils.writeBytes(indexFile, data.toByteArray());
    }


    @Override
    public RecordTable getConfig() throws Exception {

        if (!indexFile.exists()) {
            return null;
        }
        byte[] data = FileUtils.readBytes(indexFile);
        // A missing or empty index file yields null rather than an empty table.
        if (data != null && !StringUtils2.isEmpty(data)) {
            return new RecordTable(new DataInputStream(new ByteArrayInputStream(data)));
        }

        return null;
    }


    @Override
    public void onError(int opcode, Object result) {
        Objects.toString(result);
        // The result is taken as the new external-storage choice; it is applied to the paths and
        // saved under prop.DocumentStorageExtSD without moving any files.
        useExternal = ((Boolean) result);
        updateExternalStorage();
        updateActiveDir();
        PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(this.useExternal));
    }

    @Override
    public void remove(long id) throws Exception {
        File dirF = getFolder(id);
        Objects.toString(dirF);
        // getFolder has already created the folder if it was absent, so this check passes and the
        // folder is deleted with its contents.
        if (dirF.exists() && dirF.isDirectory())
            FileUtils.deleteDirectory(dirF);


    }

    @Override
    public String getName(long moduleId, String name) throws Exception {
        File f = findFile(moduleId, name);
        if (f != null) {
            String path = f.getCanonicalPath();
            System.out.println(path);
            return path;
        }

        return null;
    }

    @Override
    public void onResult(int opcode, Object result) throws Exception {

        // The result is the new choice: true moves documents to the card, false moves them back to
        // internal storage.
        boolean selected = ((Boolean) result);
        Log.i("sdcardd", "(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + selected);
        try {
            updateExternalStorage();
        if (selected) {
            if (this.externalAvailable) {
                // The target is cleared, then filled; internal subdirectories are deleted only
                // after the copy succeeds and the flag is switched.
                FileUtils.clearDirectory(externalDocDir);
                FileCopier.copyTree(context, internalDir, externalDocDir, true);
                useExternal = true;
                FileUtils.deleteSubdirectories(internalDir);

            } else {
                throw new Exception("Cannot move documents to external SDCard. No external SDCard available!");
            }
        } else {
            // Internal subdirectories go first so the copy back lands in an empty tree.
            FileUtils.deleteSubdirectories(internalDir);
            if (externalAvailable && FileUtils.countSubdirectories(externalDocDir) != 0) {
                FileCopier.copyTree(context, externalDocDir, internalDir, false);
                useExternal = false;
                FileUtils.clearDirectory(externalDocDir);
            } else {
                // With no card, or no documents on it, the index is dropped and documents are
                // reloaded through the main activity's config; the finally block still runs
                // updateActiveDir on this early return.
                this.indexFile.delete();
                this.indexFile = new File(internalDir, "I.dat");
                ((ClientMainActivity) settings).config.reloadDocuments();
                useExternal = false;
                PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(selected));
                return;
            }
        }
        PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(selected));
        } catch (Exception e) {
            // On failure the partly filled target is cleared, errors from that cleanup are
            // ignored, and useExternal is set to the opposite of the request before the exception
            // is rethrown.
            try {
                if (selected)
                    FileUtils.clearDirectory(externalDocDir);
                else
                    FileUtils.deleteSubdirectories(internalDir);
            } catch (Exception e2) {
            }
            useExternal = !(Boolean) result;
            throw e;
        }
        finally {
            // Runs on success, on the early return and on failure alike, so activeDir always
            // follows the final useExternal.
            updateActiveDir();
        }
    }


    @Override
    public void rename(long id, String oldName) throws Exception {
        File dirF = getFolder(id);
        Objects.toString(dirF);
        // Deletes each regular file that FileNameFilter accepts for oldName; one failed delete
        // throws, and files later in the listing are left in place.
        File[] files = dirF.listFiles(new FileNameFilter(oldName));
        for (File f : files) {
            if (f.exists() && f.isFile()) {
                f.getAbsolutePath();
                if (!f.delete())
                    throw new IllegalStateException("Could not delete: " + f.getCanonicalPath());
            }

        }


    }


    @Override
    public void release(Object handle) throws Exception {
        // Throws before closing when the card is selected but unavailable; a null handle is
        // ignored.
        checkAvailable();
        RandomAccessFile ch = (RandomAccessFile) handle;
        if (ch != null)
            ch.close();
    }


    @Override
    public int getStatus() {
        return 524288;
    }

    public final File getFolder(long moduleId) throws Exception {
        checkAvailable();

        // The folder name is P plus the formatted module id, created on demand under the current
        // activeDir.
        final String dirName = "P" + StringUtils2.formatId(moduleId);
        File dir = new File(activeDir, dirName);
        if (!dir.exists()) {
            boolean ok = dir.mkdir();
            if (!ok)
                throw new IllegalStateException("Could not create dir: " + dir.getPath());
        }
        return dir;
    }

    public final void updateExternalStorage() {
        try {
            // Card paths are computed once; later calls only refresh externalAvailable.
            if (this.externalRoot == null) {
                File p1 = ExternalStorage.getAppExternalDir(context);
                String parentPath = p1.getAbsolutePath();
                String subDir = "Android" + File.separator + "data" + File.separator;
                // Keeps the app-relative part from Android/data/ on, so
                // /storage/emulated/0/Android/data/pkg/files becomes Android/data/pkg/files, which
                // is then appended to the removable root; if Android/data/ is absent, substring
                // throws and the catch marks the card unavailable.
                parentPath = parentPath.substring(parentPath.indexOf(subDir));
                String externalPath = ExternalStorage.findRemovableStoragePath(context);
                if (externalPath == null) {
                    this.externalAvailable = false;
                    return;
                }
                // A blank but non-null path leaves externalRoot null; exists() below then throws
                // and the catch clears the flag.
                if (!StringUtils2.isBlank(externalPath)) {
                    this.externalRoot = new File(ExternalStorage.findRemovableStoragePath(context) + File.separator + parentPath);
                    if (!this.externalRoot.exists()) {
                        this.externalRoot.mkdirs();
                    }
                    this.externalDocDir = new File(externalRoot, "docdata");
                    if (!this.externalDocDir.exists()) {
                        this.externalDocDir.mkdir();
                    }
                }
            }
            // The card counts as available only while its root directory exists.
            this.externalAvailable = this.externalRoot.exists();
            Objects.toString(internalDir);
            Objects.toString(externalRoot);
            Objects.toString(externalDocDir);
        } catch (Exception e) {
            this.externalAvailable = false;
        }
    }

    public final void updateActiveDir() {

        // Without external storage the active directory is left unchanged while useExternal is
        // set.
        if (useExternal && !externalAvailable)
            return;
        // Picks the card or the internal directory and creates it if needed.
        activeDir = useExternal ? externalDocDir : internalDir;
        if (!activeDir.exists()) activeDir.mkdirs();
        activeDir.getAbsolutePath();
        if (indexFile != null) {
            indexFile.getAbsolutePath();
        }
    }

    @Override
    public String getUrl() {
        try {
            return activeDir.getCanonicalPath();
        } catch (Exception e) {
            return activeDir.getAbsolutePath();
        }
    }

    /**
     * Guards folder and handle access and throws only when the card is chosen but unavailable.
     */
    public final void checkAvailable() throws Exception {
        if (useExternal && !externalAvailable) {
            throw new Exception("DocumentStorage configured for use with external SDCard. No external SDCard is available.");
        }
    }

    public final File findFile(long moduleId, String name) throws Exception {
        File dir = getFolder(moduleId);
        File[] files = dir.listFiles(new FileNameFilter(name));
        File result = null;
        // If several regular files match, the last one in listing order is returned;
        // File.listFiles gives no fixed order.
        for (File f : files) {
            if (f.exists() && f.isFile())
                result = f;
        }
        return result;
    }

}
