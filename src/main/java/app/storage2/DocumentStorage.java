/*
 * Stores each synevel's document files as plain files in a per-synevel folder and keeps a
 * serialized RecordTable in the index file I.dat. The active folder docDir starts as
 * baseDir/docdata, which is filled from the bundled docdata assets on first run. updateActiveDir
 * later points docDir at either that internal folder or a docdata folder on a removable card found
 * by updateSdCardState. The media receiver and onResult keep the flags useExternalSdCard and
 * sdCardAvailable current, and onResult moves the whole tree when the storage option changes.
 * Every per-synevel lookup goes through getDir, which throws while the external option is on and
 * no card is present.
 */
package app.storage2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

/**
 * Document files live in one "P<formatted id>" folder per synevel under docDir, and docDir
 * switches between internal storage and a removable SD card as the option and media state change.
 */
public class DocumentStorage implements RemoteService, ResultListener
{
    /**
     * The folder in use; it holds the synevel folders and is swapped by updateActiveDir.
     */
    public File docDir;
    /**
     * Serialized RecordTable read by getConfig and written by setConfig; it is created in the
     * first docDir and repointed only by onResult's fallback branch.
     */
    public File indexFile;

    public final Context context;

    public File     baseDir          = null;

    /**
     * Fixed internal location (baseDir/docdata); unlike docDir it never changes after
     * construction.
     */
    public File internalDir  = null;
    /**
     * Set together with externalRoot by updateSdCardState once a removable card is found, and null
     * until then.
     */
    public File externalDir  = null;
    public File externalRoot = null;

    public EventSink optionsHandler;
    /**
     * Requested location (true means the card); defaults to false and is set by onResult, onError
     * or the receiver's callers.
     */
    public boolean useExternalSdCard;
    /**
     * Whether the card root exists, as last seen by updateSdCardState or the media receiver.
     */
    public boolean sdCardAvailable = false;

    public BroadcastReceiver mediaReceiver;

    /**
     * Fails fast if baseDir is missing or not a folder; docDir and internalDir start as the same
     * File.
     */
    public DocumentStorage(Context context, File baseDir, EventSink optionsHandler) throws Exception {
        if (!baseDir.exists()) {
            throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
        }
        if (!baseDir.isDirectory()) {
            throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
        }
        this.context = context;
        this.baseDir = baseDir;
        this.optionsHandler = optionsHandler;
        this.docDir = new File(this.baseDir, "docdata");
        this.indexFile = new File (docDir, "I.dat");
        this.internalDir = this.docDir;
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Removal-type actions only clear the flag and leave docDir unchanged, so with the
                // external option on, getDir, writeBlob and release throw through
                // checkSdCardAvailable until a mount arrives.
                if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                    // sdcard unmounted
                    sdCardAvailable = false;
                } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
                    // sdcard (re-)mounted
                    sdCardAvailable = true;
                    // The state must be refreshed before updateActiveDir, which does nothing while
                    // the external option is on and sdCardAvailable is false.
                    updateSdCardState();
                    updateActiveDir();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: URI for the mount point, and a filter with no data scheme
        // does not match intents that carry data, so without this the receiver would not fire.
        filter.addDataScheme("file");
        // The receiver is registered only when an options handler is given; otherwise the flags
        // change only through onResult, onError or direct calls.
        if (optionsHandler != null) {
            context.registerReceiver(mediaReceiver, filter);
        }
        // First run: docdata is created and filled from the asset folder of the same name; a
        // failed asset copy is only printed.
        if (!docDir.exists()) {
            docDir.mkdir();
            AssetManager assetManager = context.getAssets();
            try {
                FileUtils.copyAssetDirectory(assetManager, "docdata", docDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (docDir.isFile()) {
            throw new IllegalStateException("Fieldlink documents location "
                    + docDir.getAbsolutePath() + " is a file");
        }
    }

    @Override
    public void init() throws Exception {
        // Empties the active folder; with the external option on, docDir is normally the card
        // folder, so the internal folder is emptied as well.
        if (docDir.exists()) {
            FileUtils.clearDirectory(docDir);
        }
        if (useExternalSdCard) {
            FileUtils.clearDirectory(internalDir);
        }
    }

    @Override
    public boolean checkAccess(long synevelUID, String src, String tgt) throws Exception {
        // Nothing is renamed when no file matches src, and the method returns false.
        File reference = findFile(synevelUID, src);
        if (reference == null) {
            return false;
        }
        String name = reference.getName();
        // The extension is kept from the found name: for "a.pdf" with tgt "b", the target is
        // "b.pdf" in the same synevel folder; a name without a dot gives ext equal to the whole
        // name.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        File target = resolveInside(reference.getParentFile(), tgt + "." + ext);
        boolean result = reference.renameTo(target);
        // The .enc copy is written only after a successful rename, on the card, and for types that
        // FileCopier.isEncryptableType accepts.
        if (result && useExternalSdCard && FileCopier.isEncryptableType(target)) {
            File ecrypted = new File(target.getAbsolutePath() + ".enc");
            ConcealFileCipher.encrypt(context, target, ecrypted, true);
        }
        return result;
    }

    @Override
    public Object createRecord(long synevelUID, String src, String tgt, boolean receive, Long revision) throws Exception {
        // The file is named "src.tgt", so src works as the key and tgt as the extension, matching
        // how listEntries strips the extension back off.
        File workDir = getDir(synevelUID);
        String fileName = src + "." + tgt;
        File target = resolveInside(workDir, fileName);
        // A folder with the same name can't be opened as a file, so it is rejected.
        if (target.exists()) {
            if (target.isDirectory()) {
                throw new IllegalStateException();
            }
        } else {
            // Reading a missing file gives null rather than creating an empty one; writing creates
            // it first.
            if (receive) {
                return null;
            }
            target.createNewFile();
        }
        // The caller owns the returned RandomAccessFile, passes it to writeBlob, and closes it
        // through release.
        RandomAccessFile result = new RandomAccessFile(target, receive ? "r" : "rw");
        return result;
    }

    @Override
    public void writeBlob(Object handle, long offset, byte[] data) throws Exception {
        checkSdCardAvailable();
        RandomAccessFile file = (RandomAccessFile) handle;
        // Seeks only when the pointer is elsewhere: after writing 100 bytes at offset 0 the
        // pointer is 100, so a following call with offset 100 writes without seeking.
        long pos = file.getFilePointer();
        if (pos != offset) {
            file.seek(offset);
        }
        file.write(data);
    }

    @Override
    public long getRevision(long synevelUID, String src) throws Exception {
        // The file length serves as the revision, and a missing file gives 0.
        File file = findFile(synevelUID, src);
        if (file != null) {
            return file.length();
        }
        return 0;
    }

    @Override
    public int getStatus() {
        return 524288;
    }

    @Override
    public TimedKey[] listEntries(long synevelUID) throws Exception {
        // Each entry pairs the file name without its extension with the file length, the same
        // value getRevision returns.
        File dir = getDir(synevelUID);
        File[] files = dir.listFiles();
        int count = files.length;
        TimedKey[] result = new TimedKey[count];
        for (int i = 0; i < count; i++) {
            File file = files[i];
            if (!file.isFile()) {
                continue;
            }
            String fileName = file.getName();
            String key = FileUtils.stripExtension(fileName);
            long revision = file.length();
            result[i] = new TimedKey(key, revision);
        }
        return result;
    }

    @Override
    public RecordTable getConfig() throws Exception {
        // Gives null when the index file is absent, unreadable as null, or reported empty by
        // isEmptyBytes.
        if (!indexFile.exists()) {
            return null;
        }
        byte[] data = FileUtils.readBytes(indexFile);
        boolean exists = (data != null && !StringUtils2.isEmptyBytes(data));
        RecordTable result = !exists
                ? null
                : new RecordTable(new DataInputStream(new ByteArrayInputStream(data)));
        return result;
    }

    @Override
    public void setConfig(RecordTable config) throws Exception {
        Objects.toString(config);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A null config fails here, before the index file is touched.
        config.write(new DataOutputStream(buffer));
        byte[] data = buffer.toByteArray();
        FileUtils.writeBytes(indexFile, data);
    }

    @Override
    public void onError(int status, Object result) {
        Objects.toString(result);
        // Takes the value as the new option without moving any files, then points docDir at it and
        // saves the setting; a null or non-Boolean result throws here.
        useExternalSdCard = (Boolean)result;
        updateSdCardState();
        updateActiveDir();
        PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(useExternalSdCard));
    }

    @Override
    public void onResult(int status, Object result) throws Exception {
        boolean newValue = (Boolean)result;
        Log.i("sdcardd", "(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + newValue);
        try {
            // Card detection is refreshed first because both directions below depend on
            // sdCardAvailable.
            updateSdCardState();
            if (newValue) { // internal --> extrenal
                if (!sdCardAvailable) {
                    throw new Exception("Cannot move documents to external SDCard. No external SDCard "
                            + "available!");
                }
                // Order matters: the flag is set only after the copy succeeds and before internal
                // data is deleted, so the catch block can tell a finished copy from a partial one.
                FileUtils.clearDirectory(externalDir);       // remove old bins from external sdcard
                FileCopier.copyTree(context, internalDir, externalDir, true);
                useExternalSdCard = true;
                FileUtils.deleteSubdirectories(internalDir); // delete the copied bins in internal storage
            } else {        // external --> internal
                // Internal synevel folders are removed before anything is copied back, so the
                // card's tree fully replaces them.
                FileUtils.deleteSubdirectories(internalDir); // remove old bins from internal storage
                // Copies back only when the card is present and holds at least one subfolder;
                // otherwise the fallback branch runs.
                if (sdCardAvailable && FileUtils.countSubdirectories(externalDir) != 0) {
                    FileCopier.copyTree(context, externalDir, internalDir, false);
                    useExternalSdCard = false;
                    FileUtils.clearDirectory(externalDir); // delete the copied bins in external sdcard
                } else {
                    // nothing to move back: drop the index file
                    indexFile.delete();
                    // The index is recreated in the internal folder and documents are reloaded;
                    // the finally block still runs updateActiveDir after this return.
                    indexFile = new File(internalDir, "I.dat");
                    ((ClientMainActivity) optionsHandler).config.reloadDocuments();
                    useExternalSdCard = false;
                    PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(newValue));
                    return;
                }
            }
            PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(newValue));
        } catch (Exception err) {
            // A move to the card that failed after the copy completed keeps the card as active
            // storage and saves the setting before rethrowing.
            if (newValue && useExternalSdCard) {
                // the external copy is complete: keep using it
                PropertiesStore.saveSetting("prop.DocumentStorageExtSD", String.valueOf(newValue));
                throw err;
            }
            // Otherwise the partial copy on the destination side is removed, and errors from that
            // cleanup are swallowed so the original error is the one rethrown.
            try {
                if (newValue) { // copy internal --> external failed
                    // remove half a copied structure from sd
                    FileUtils.clearDirectory(externalDir);
                } else {  // copy external --> internal failed
                    // remove half a copied structure from internal
                    FileUtils.deleteSubdirectories(internalDir);
                }
            } catch (Exception err2) {
                // Ignore
            }
            // Restores the option that was in force before the request.
            useExternalSdCard = !((Boolean) result);
            throw err;
        } finally {
            // Runs on success, fallback return and failure alike, so docDir always follows the
            // final flag.
            updateActiveDir();
        }
    }

    @Override
    public void release(Object handle) throws Exception {
        // The card check comes first, and a null handle is ignored.
        checkSdCardAvailable();
        RandomAccessFile file = (RandomAccessFile) handle;
        if (file != null) {
            file.close();
        }
    }

    @Override
    public void rename(long synevelUID, String src) throws Exception {
        File dir = getDir(synevelUID);
        dir.toString();
        // Despite the name, this deletes every regular file in the synevel folder that
        // FileNameFilter accepts for src; the first file that can't be deleted stops the loop with
        // an exception.
        File[] files = dir.listFiles(new FileNameFilter(src));
        for (File file: files) {
            if (!file.exists() || !file.isFile()) {
                continue;
            }
            String absolutePath = file.getAbsolutePath();
            if (!file.delete()) {
                throw new IllegalStateException("Could not delete: " + file.getCanonicalPath());
            }
        }
    }

    @Override
    public void remove(long synevelUID) throws Exception {
        // Remove PID directory and its files from document storage
        File dir = getDir(synevelUID);
        dir.toString();
        // getDir creates the folder when it is missing, so this check passes even for a synevel
        // with no stored files, and the whole folder is deleted with its contents.
        if (dir.exists() && dir.isDirectory()) {
            FileUtils.deleteDirectory(dir);
        }
    }

    @Override
    public String getUrl() {
        try {
            // Falls back to the absolute path when canonical resolution throws.
            return docDir.getCanonicalPath();
        } catch (Exception err) {
            return docDir.getAbsolutePath();
        }
    }

    @Override
    public String getName(long synevelUID, String src) throws Exception {
        // Gives the canonical path of the last matching file, or null if there is none.
        File f = findFile(synevelUID, src);
        if (f != null) {
            String result = f.getCanonicalPath();
            System.out.println(result);
            return result;
        } else {
            return null;
        }
    }

    // INTERNALS

    public final File getDir(long synevelUID) throws Exception {
        // Every per-synevel access passes through here, so this check blocks all of them while the
        // card is required but missing.
        checkSdCardAvailable();
        String subFolder = "P" + StringUtils2.formatId(synevelUID);
        File result = new File(this.docDir, subFolder);
        if (!result.exists()) {
            // mkdir creates only one level, so docDir must already exist; updateActiveDir and the
            // constructor create it.
            if (!result.mkdir()) {
                throw new IllegalStateException("Could not create dir: " + result.getPath());
            }
        }
        return result;
    }

    public final void updateSdCardState() {
        try {
            // The card location is worked out once; later calls only recheck whether the stored
            // root exists.
            if (externalRoot == null) {
                // determine the location in the external storage to use
                String externalDir = ExternalStorage.getAppExternalDir(context).getAbsolutePath();
                String ssep = File.separator;
                // Keeps the app's relative path from "Android/data/" onward: with an app dir of
                // /storage/emulated/0/Android/data/pkg/files and a removable root /storage/X,
                // externalRoot becomes /storage/X/Android/data/pkg/files.
                String relativeExternal = externalDir.substring(externalDir.indexOf(
                        "Android" + ssep + "data" + ssep));
                String removableRoot = ExternalStorage.findRemovableStoragePath(context);
                // externalRoot stays null, so the next call tries the detection again.
                if (removableRoot == null) {
                    this.sdCardAvailable = false;
                    return;
                }
                // When the root is reported empty, externalRoot stays null and the exists() call
                // below throws, which the catch turns into sdCardAvailable false.
                if (!StringUtils2.isEmptyString(removableRoot)) {
                    // There is a removable storage available:
                    String sep = File.separator;
                    String externalPath = ExternalStorage.findRemovableStoragePath(context)
                            + sep
                            + relativeExternal;
                    this.externalRoot = new File(externalPath);
                    if (!this.externalRoot.exists()) {
                        this.externalRoot.mkdirs();
                    }
                    this.externalDir = new File(externalRoot, "docdata");
                    if (!this.externalDir.exists()) {
                        this.externalDir.mkdir();
                    }
                }
            }
            // Any failure during detection, including a path without "Android/data/", leaves the
            // card marked unavailable.
            this.sdCardAvailable = this.externalRoot.exists();
            Objects.toString(internalDir);
            Objects.toString(externalRoot);
            Objects.toString(externalDir);
        } catch (Exception err) {
            this.sdCardAvailable = false;
        }
    }

    /**
     * Without a card, docDir stays where it is while the external option is set.
     */
    public final void updateActiveDir() {
        if (useExternalSdCard && !sdCardAvailable) {
            return;
        }
        // When the card is selected, externalDir is non-null here, because sdCardAvailable only
        // becomes true after updateSdCardState has set it.
        docDir = (useExternalSdCard)? externalDir : internalDir;
        if (!docDir.exists()) {
            docDir.mkdirs();
        }
        String path = docDir.getAbsolutePath();
        if (indexFile != null) {
            String ipath = indexFile.getAbsolutePath();
        }
    }

    public final void checkSdCardAvailable() throws Exception {
        // Shared guard for getDir, writeBlob and release.
        if (useExternalSdCard && !sdCardAvailable) {
            throw new Exception("DocumentStorage configured for use with external SDCard."
                    + " No external SDCard is available.");
        }
    }

    private static File resolveInside(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        // Requiring the base plus a separator rejects names that escape the folder, such as
        // "../x", names that resolve to the folder itself, and sibling folders whose paths share
        // the prefix.
        if (!file.getCanonicalPath().startsWith(base + File.separator)) {
            throw new IllegalArgumentException("Invalid document name: " + name);
        }
        return file;
    }

    public final File findFile(long synevelUID, String name) throws Exception {
        File dir = getDir(synevelUID);
        FileNameFilter nameFilter = new FileNameFilter(name);
        File[] files = dir.listFiles(nameFilter);
        File result = null;
        // File.listFiles returns files in no guaranteed order, so when several files match, which
        // one is chosen is not fixed.
        for (File candidate: files) {
            if (!candidate.exists() || !candidate.isFile()) {
                continue;
            }
            // the last matching file is used
            result = candidate;
        }
        return result;
    }

}
