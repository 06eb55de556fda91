package app.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import app.callback.ResultListener;
import app.client.ClientMainActivity;
import app.client.EventSink;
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
 * Stores documents as files under one folder per owner id, in either an internal or an external
 * directory; docDir points at whichever one is active.
 */
public class DocumentStorage implements RemoteService, ResultListener {

    public boolean externalEnabled;

    // Required context and application state
    public final Context context;
    public BroadcastReceiver mediaReceiver;
    public EventSink platformHost;
    // Base directory given at construction
    public File baseDir = null;
	// Currently active documents directory (internal or external)
    public File docDir;
	// Internal base directory for attachments
	public File internalDir = null;
    // External base directory for attachments
	public File externalDir = null;
    // External storage base directory (in case of Android SD-Card)
    public File externalBaseDir = null;
    /**
     * Flipped by the media receiver and by updateExternalState; checkExternalAvailable reads it
     * together with externalEnabled.
     */
    public boolean externalAvailable = false;
    // Where the attachments index configuration is located
    public File indexFile;

    /**
     * Throws if baseDir is missing or is not a directory. docDir starts as the internal "docdata"
     * folder below it.
     */
    public DocumentStorage(Context context, File baseDir, EventSink platformHost) throws Exception {
        if ( !baseDir.exists()) {
            throw new FileNotFoundException("Base directory missing: " + baseDir.getPath());
        }
        if ( !baseDir.isDirectory()) {
            throw new FileNotFoundException("Base directory not a directory: " + baseDir.getPath());
        }
        this.context = context;
        this.baseDir = baseDir;
        this.platformHost = platformHost;
        this.docDir = new File(baseDir, "docdata");
        this.indexFile = new File(docDir, "I.dat");

        this.internalDir = docDir;

        // Set an broadcast receiver to monitor media state changes
        mediaReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Any of the removal or unmount actions only marks external storage unavailable;
                // docDir is left unchanged until a later mount or option change.
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                    externalAvailable = false;
                } else {
                    if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
                        externalAvailable = true;
                        // On mount the external paths are resolved again before docDir is
                        // switched, so updateActiveDir sees the current availability.
                        updateExternalState();
                        updateActiveDir();
                    }
                }
            }
        };
        // Register to intents for updating external SDCard state
        IntentFilter intf = new IntentFilter();
        intf.addAction(Intent.ACTION_MEDIA_REMOVED);
        intf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intf.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intf.addAction(Intent.ACTION_MEDIA_EJECT);
        intf.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry a file: URI, so without this data scheme the filter would not match
        // them.
        intf.addDataScheme("file");
        // The receiver is registered only when a platform host is given.
        if ( platformHost != null ) {
            context.registerReceiver(mediaReceiver, intf);
        }
        // On first use the folder is seeded from the "docdata" asset directory; a failed copy is
        // only logged and leaves a partly filled folder.
        if (!docDir.exists( )) {
            // does not exist, create it and fill it from the assets
            docDir.mkdir();
            AssetManager assetManager = context.getAssets();
            try {
                FileUtils.copyAssetDirectory(assetManager, "docdata", docDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            if (docDir.isFile()) {
                throw new IllegalStateException("Docuflow documents location " + docDir.getAbsolutePath() + " is a file");
            }
        } // endif
    }

	@Override
	public int getStatus() {
		return 524288;
	}

    @Override
    public void init() throws Exception {
        // Clean all config and all documents
        if ( docDir.exists() ) FileUtils.clearDirectory(docDir);
        // When external storage is enabled, the internal folder is cleared as well as the active
        // one.
        if ( externalEnabled ) FileUtils.clearDirectory(internalDir);
    }

    @Override
    public boolean checkAccess(long id, String name, String appendix) throws Exception {
        // Find document for finding out file extension
        File dat = findDocument(id, name);
        if ( dat == null ) return false;
        String fileName = dat.getName();
        // With no dot in the name, lastIndexOf returns -1 and the whole name becomes the
        // extension.
        String fileExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
        File newDat = new File(dat.getParentFile(), new StringBuilder().append(appendix).append(".").append(fileExtension).toString());
        boolean renamed = dat.renameTo(newDat);
        // Encryption runs only after a successful rename, and only for file types FileCopier
        // reports as encryptable.
        if (renamed && externalEnabled && FileCopier.isEncryptableType(newDat)) {
            File encFile = new File(newDat.getAbsolutePath() + ".enc");
            ConcealFileCipher.encrypt(context, newDat, encFile, true);
        }
        return renamed;
    }

	@Override
	public Object createRecord(long id, String name, String extension, boolean remove, Long none) throws Exception {
		// Get folder within root directory
		File dir = getFolderForId(id);
		String documentFileName = new StringBuilder().append(name).append(".").append(extension).toString();

		// Then access/create and open document
		File dat = new File(dir, documentFileName);
        if (dat.exists()) {
            if (dat.isDirectory()) throw new IllegalStateException();
        } else {
            // In remove mode a missing file is not created and null is returned; an existing file
            // is then opened read-only.
            if (remove) return null;
            dat.createNewFile();
        }
		// The caller owns the returned file and must hand it back to release to close it.
		RandomAccessFile rf = new RandomAccessFile(dat, remove ? "r" : "rw");
		return rf;
	}

    @Override
    public void writeBlob(Object resource, long n, byte[] blob) throws Exception {
        checkExternalAvailable();

        RandomAccessFile rf = (RandomAccessFile) resource;
        // Seeks only when the write offset differs from the current pointer, so sequential chunk
        // writes skip the seek.
        if (rf.getFilePointer() != n) rf.seek(n);
        rf.write(blob);
    }

    @Override
    public long getRevision(long id, String name) throws Exception {
        // Find document on local filesystem
        File dat = findDocument(id, name);
        // The file length serves as the revision; a missing document gives 0.
        return dat != null ? dat.length() : 0;
    }

    @Override
    public TimedKey[] listEntries(long id) throws Exception {
        // Get folder within root directory
        File dir = getFolderForId(id);
        File[] files = dir.listFiles();
        // The array is sized from every directory entry, so slots for subdirectories stay null.
        final TimedKey[] entries = new TimedKey[files.length];
        for (int i = 0; i < entries.length; i++) {
            File file = files[i];
            if ( file.isFile() ) {
                String fileName = file.getName();
                String fn = FileUtils.stripExtension( fileName );
                entries[i] = new TimedKey(fn, file.length());
            }
        }
        return entries;
    }

    @Override
    public void setConfig(RecordTable table) throws Exception {
        Objects.toString(table);
        // Allocate buffer
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Write table
        table.write(dos);
        // Write buffer as bytes
        byte[] serial = bos.toByteArray();
        FileUtils.writeBytes(indexFile, serial);
    }

    @Override
    public RecordTable getConfig() throws Exception {
        if ( !indexFile.exists() ) return null;
        byte[] data = FileUtils.readBytes(indexFile);
        if ( data == null ) return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        return new RecordTable(dis);
    }

    @Override
    public void onError(int i, Object in) {
        Objects.toString(in);
        // Throws ClassCastException if the result is not a Boolean.
        externalEnabled = (Boolean) in;
        updateExternalState();
        updateActiveDir();
    }

    @Override
	public void remove(long id) throws Exception {
		// Get folder within root directory
		File dir = getFolderForId(id);
        Objects.toString(dir);
        if (dir.exists() && dir.isDirectory()) {
			FileUtils.deleteDirectory(dir);
		}
	}

    @Override
    public String getName(long id, String name) throws Exception {
        // Find document on local filesystem
        File dat = findDocument(id, name);
        return dat != null ? dat.getCanonicalPath() : null;
    }

    @Override
    public void onResult(int i, Object in) throws Exception {
        // Moves all documents between internal and external storage. On failure, the target of the
        // move is cleared and externalEnabled is set back to the opposite of the requested value.
        boolean toExternal = (Boolean) in;
        Log.i("sdcardd","(DocumentDataaccessFileIO)  onPlatformOptionValueChanged: " + toExternal);
        try {
            // Update the state of external storage
            this.updateExternalState();
            if (toExternal) {
                // Copy attachments from internal to external storage
                if ( !externalAvailable ) {
                    throw new Exception("Cannot move documents to external SDCard. No external SDCard available!");
                }
                // First delete all files already stored externally
                FileUtils.clearDirectory( externalDir );
                // Internal files are removed only after the copy succeeds and the flag has been
                // switched.
                FileCopier.copyTree(context, internalDir, externalDir, true);
                // Update directory
                externalEnabled = true;
                FileUtils.deleteSubdirectories( internalDir );
            } else {
                // Copy attachments from external to internal storage if available
                FileUtils.deleteSubdirectories( internalDir );
                // When nothing is stored externally, the index is dropped and documents are
                // reloaded instead of copied; platformHost must be the main activity in this case.
                if (!externalAvailable || FileUtils.countSubdirectories( externalDir ) == 0) {
                    // Nothing stored externally: drop the index and reload the documents
                    indexFile.delete();
                    ((ClientMainActivity) platformHost).config.reloadDocuments();
                    externalEnabled = false;
                } else {
                    // Copy attachments from external to internal storage
                    FileCopier.copyTree(context, externalDir, internalDir, false);
                    // Update directory
                    externalEnabled = false;
                    FileUtils.clearDirectory( externalDir );
                }
            }
        } catch (Exception x) {
            // Clean up the target of the failed move
            try {
                if ( (Boolean) in ) {
                    FileUtils.clearDirectory(externalDir);
                } else {
                    FileUtils.deleteSubdirectories(internalDir);
                }
            } catch (Exception ignored) {
            }
            // Fall back to previous value
            externalEnabled = !((Boolean)in);
            throw x;
        } finally {
            // Runs on success and on failure, so docDir always follows the final value of
            // externalEnabled.
            updateActiveDir();
        }
    }

    @Override
    public void rename(long id, String name) throws Exception {
        // Get folder within root directory
        File dir = getFolderForId(id);
        Objects.toString(dir);
        // Deletes every file matching the name filter; a file that cannot be deleted aborts the
        // loop.
        File[] files = dir.listFiles(new FileNameFilter(name));
        for (File file : files) {
            if ( file.exists() && file.isFile() ) {
                file.getAbsolutePath();
                if ( !file.delete()) {
                    throw new IllegalStateException("Could not delete: " + file.getCanonicalPath());
                }
            }
        }
	}

	@Override
	public void release(Object resource) throws Exception {
        // Throws before closing when external storage is configured but missing, which leaves the
        // file open.
        checkExternalAvailable();

        RandomAccessFile rf = (RandomAccessFile) resource;
		if (rf != null) {
			rf.close();
		}
	}

	@Override
	public String getUrl() {
		return docDir.getAbsolutePath();
	}

	/**
	 * @param id
	 * @return the folder for the given id, created if missing
	 */
    public final File getFolderForId(long id) throws Exception {
        // Every folder lookup fails fast while external storage is configured but missing.
        checkExternalAvailable();

        // The folder name is "P" followed by the encoded id, and the folder is created on first
        // access.
        String partname = "P" + StringUtils2.encodeId(id);
        File folder = new File( docDir, partname );
        if ( !folder.exists() && !folder.mkdir() ) {
            throw new IllegalStateException("Could not create dir: " + folder.getPath());
        }
        return folder;
    }

    /**
     * Check if external storage is available/accessible
     */
    public final void updateExternalState() {
        try {
            // Add first time all details regarding sdcard path
            if (externalBaseDir == null) {
                final File appExternalDir = ExternalStorage.getAppExternalDir(context);
                final String absolutePath = appExternalDir.getAbsolutePath();
                // Keeps the app-specific suffix starting at "Android/data/" so the same relative
                // path can be rebuilt on the removable volume.
                final String relPath = absolutePath.substring(absolutePath.indexOf("Android" + File.separator + "data" + File.separator));
                final String removableStoragePath = ExternalStorage.findRemovableStoragePath(context);
                // A null path means there is no removable volume. In that case externalBaseDir
                // stays null and the lookup is tried again on the next call.
                if (removableStoragePath == null) {
                    externalAvailable = false;
                    return;
                }

                if (!StringUtils2.isEmpty(removableStoragePath)) {
                    externalBaseDir = new File(ExternalStorage.findRemovableStoragePath(context) + File.separator + relPath);
                    if (!externalBaseDir.exists()) {
                        externalBaseDir.mkdirs();
                    }
                    externalDir = new File(externalBaseDir, "docdata");
                    if (!externalDir.exists()) {
                        externalDir.mkdir();
                    }
                }
            }
            if (externalBaseDir == null) {
                externalAvailable = false;
            } else {
                externalAvailable = externalBaseDir.exists();
            }
            Objects.toString(internalDir);
            Objects.toString(externalBaseDir);
            Objects.toString(externalDir);
        } catch (Exception e) {
            // Any failure while resolving paths counts as unavailable.
            externalAvailable = false;
        }
    }

    /**
     * Update active directory based on external sdcard settings.
     */
    public final void updateActiveDir() {
        // When external storage is enabled but never resolved, externalDir can be null here.
        docDir = externalEnabled ? externalDir : internalDir;
        if ( !externalAvailable ) return;
        if (!docDir.exists()) {
            docDir.mkdirs();
        }
        docDir.getAbsolutePath();
        if (indexFile != null ) {
            indexFile.getAbsolutePath();
        }
	}

    /**
     * Check that the current storage configuration is available.
     * @throws Exception as required.
     */
    public final void checkExternalAvailable() throws Exception {
        // Only the external configuration is checked; internal storage is always treated as
        // available.
        if (externalEnabled && !externalAvailable) throw new Exception("DocumentStorage configured for use with external SDCard. No external SDCard is available.");
    }

    /**
     * Find a document with the given id and name.
     * @param ob is the id of the owning folder.
     * @param name is the name of the document (no file-extension!!!).
     * @return The file, if it exists or null.
     * @throws Exception as required.
     */
    public final File findDocument(long ob, String name) throws Exception {
        // Find folder
        File dir = getFolderForId(ob);
        // Find file
        File dat = null;

        FileNameFilter filter = new FileNameFilter(name);
        File[] files = dir.listFiles(filter);
        for (File file : files) {
            // When several files match, the last one listed is used.
            if (file.exists() && file.isFile()) {
                // Always use the last one if more than 1
                dat = file;
            }
        }
        return dat;
    }
}
