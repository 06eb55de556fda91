/*
 * Writes and restores database backups of the service's record store, each paired with a ".ver"
 * info file holding "TS16" for a transactional backup or "MD16" for a masterdata one. Backup and
 * restore both resolve the user path through resolveBackupPath, derive the info path with
 * infoFilePath, and end by reporting an informational AppException through parent.errorDelegate.
 * The two restore entry points read the source path from a property and turn any failure into a
 * reported error and a false result.
 */
package app.manager;

import android.util.Log;

import app.client.PropertiesStore;
import app.core.AppContext;
import app.core.ArchiveStore;
import app.error.AppException;
import app.filepath.PathResolver;
import app.store.AbstractRecordStore;
import app.util3.StringUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class BackupRestore {
	//########## Public Static Methods ##########//
	
	public static void backup(String path, ServiceManager parent,
    		boolean transactional, boolean masterdata) throws Exception {
    	
		AbstractRecordStore recordStore = parent.dataAccess;
		ArchiveStore fileConnector = ((AppContext)parent.spiFactory).checker;
    	
    	String finalPath = resolveBackupPath(path, recordStore.getStoreName(),
    			fileConnector, parent.syncHelper.getCustomOptionMap());	
    	String infoFilePath = infoFilePath(finalPath);
    	
    	// Files left at these paths by an earlier run are deleted first, so restore will not check
    	// a new backup against an old info file.
    	if (fileConnector.fileExists(finalPath)) {
			File file = new File(finalPath); // if already exists then delete
			file.delete();
		}
    	if (fileConnector.fileExists(infoFilePath)) {
			File file = new File(infoFilePath); // if already exists then delete
			file.delete();
		}
    	
    	if (transactional) {
    		// The open transaction is committed before the store is handed to deleteStore. The
    		// finally block begins a new transaction on every exit, success or failure, and errors
    		// from commit and begin are ignored.
    		try { recordStore.commitTransaction(); } catch (Exception e) {}
    		try {
    			recordStore.deleteStore(finalPath);
    			fileConnector.writeTextFile(infoFilePath, "TS16");
    		}
    		catch (Exception e) {
    			throw e;
    		}
    		finally {
    			try {recordStore.beginTransaction(); } catch (Exception e) {}
    		}
    	}
    	else if (masterdata) {
    		recordStore.renameStore(finalPath);
    		fileConnector.writeTextFile(infoFilePath, "MD16");
    	}
		
		// Transactional backups report type 438; masterdata and no-op runs both report 440.
		short type = transactional ? (short) 438 : (short) 440;
		String reference = "Backup TS=" + transactional
				+ " / MD=" + masterdata;
		AppException info = new AppException(type, reference, null, (byte) 1);
		parent.errorDelegate.reportException(info);
    }

    /**
     * Returns true only when RestoreMDDBFromFile names a path and restore finishes. An unset or
     * empty property returns false without touching the store or reporting anything. Any exception
     * is reported as type 701 and gives false.
     */
    public static boolean restoreMasterdata(ServiceManager parent, Hashtable params) {
    	PropertiesStore propProxy = (PropertiesStore)parent.propProxyDelegate;
    	String path = propProxy.getProperty("RestoreMDDBFromFile", null);
    	if(!(StringUtils2.isNullOrEmpty(path))) {
    		try {
    			restore(path, parent, params, false, true);
    			return true;
    		}
    		catch (Exception e) {
    			AppException error = new AppException((short) 701,
    					"MasterdataDB restore failed (" + e.getMessage() + ")");
    			parent.errorDelegate.reportException(error);
    			return false;
    		}
    	}
    	return false;
    }
	
	/**
	 * Same contract as restoreMasterdata, but driven by RestoreTSDBFromFile and restoring the
	 * transactional store.
	 */
	public static boolean restoreTransactional(ServiceManager parent, Hashtable params) {
    	PropertiesStore propProxy = (PropertiesStore)parent.propProxyDelegate;
    	String path = propProxy.getProperty("RestoreTSDBFromFile", null);
    	if(!(StringUtils2.isNullOrEmpty(path))) {
    		try {
    			restore(path, parent, params, true, false);
    			return true;
    		}
    		catch (Exception e) {
    			AppException error = new AppException((short) 701,
    					"TransactionalDB restore failed (" + e.getMessage() + ")");
    			parent.errorDelegate.reportException(error);
    			return false;
    		}
    	}
    	return false;
    }

    /**
     * For example, "/backup/db" maps to "/backup/db.ver", and a null or empty path gives null.
     */
    public static String infoFilePath(String finalPath) {
    	return StringUtils2.isNullOrEmpty(finalPath) ? null : finalPath + ".ver";
	}

    /**
     * Rejects empty input and normalizes separators. It then adds a missing leading separator, so
     * "backup/db" becomes "/backup/db" where File.separator is "/". Finally PathResolver
     * substitutes dbName and params into the path.
     */
    public static String resolveBackupPath(String path, String dbName, ArchiveStore fileConnector, 
			Hashtable params) throws Exception {
    	if(StringUtils2.isNullOrEmpty(path)) throw new Exception("Invalid path: value is null or empty.");
    	path = PathResolver.normalizePath(path, File.separator);
		String userPath = !path.startsWith(File.separator) ? File.separator + path : path;
		//substitute parameters
		String paramsPath = PathResolver.resolvePath(userPath, dbName, params, File.separator);								
		return paramsPath;
	}
    
    /**
     * Validation runs only when the info file exists, so a backup without one is restored
     * unchecked. A missing backup file throws before any store state changes.
     */
    public static void restore(String path, ServiceManager parent, Hashtable params,
    		boolean transactional, boolean masterdata) throws Exception {
	    AbstractRecordStore recordStore = parent.dataAccess;
	    ArchiveStore fileConnector = ((AppContext)parent.spiFactory).checker;
			
	    String finalPath = BackupRestore.resolveBackupPath(path, recordStore.getStoreName(),
	    		fileConnector, params);
	
		String infoFilePath = BackupRestore.infoFilePath(finalPath);
		
	    //check FILE exists
	    if(!fileConnector.fileExists(finalPath)) throw new Exception("BackupFile: " +
	    		finalPath + " to restore does not exist.");
	    
	    if (fileConnector.fileExists(infoFilePath)) {
	    	File file = new File(infoFilePath);
	    	FileReader fileReader = null;
	    	BufferedReader bufReader = null;
	    	StringBuffer stringBuffer = new StringBuffer();
	        String line;
	        String contents = null;
	        String newlineSeparator = System.getProperty("line.separator");
	        
	        try {
	            fileReader = new FileReader(file);
	            bufReader = new BufferedReader(fileReader);

	            while ((line = bufReader.readLine()) != null) {
	                stringBuffer.append(line);
	                stringBuffer.append(newlineSeparator);
	            }
	            contents = stringBuffer.toString();
	        }
	        catch (IOException e) {
	            throw e;
	        }
	        finally {
	            // Readers are closed only when both were created. A close failure is only logged.
	            if (bufReader != null && fileReader != null) {
	                try {
	                    bufReader.close();
	                    fileReader.close();
	                }
	                catch (IOException e) {
	                    Log.w("Exception: ",e.getMessage(), e);
	                }
	            }
	        }
	    	
	    	int currentDBVersion = 16;
	    	// Every rejection in this block, including the two type mismatches, is rethrown with
	    	// the "unknown db version" wording. Example: "TS16" is read back with a trailing
	    	// separator, and stripping it gives "TS16". That value ends with "16" and starts with
	    	// "TS", so it passes a transactional restore and fails a masterdata one. An empty file
	    	// gives "" and fails every restore.
	    	try {
	    		contents = contents.replace("\n", "").replace("\r", "");
	    		if (!contents.endsWith(String.valueOf(currentDBVersion))) {
	    			throw new Exception("Cannot restore a backup with db version " + contents +
	    					" on a client that requires db version " + 
	    					(!transactional ? (!masterdata ? currentDBVersion : "MD" + 16) : "TS" + 16));
	    		}
	    		if (transactional && !contents.startsWith("TS")) {
	    			throw new Exception("Cannot restore a TS backup from backupFile " +
	    						finalPath + ". Mismatch of DBType in infoFile " + infoFilePath);
	    		}
	    		if (masterdata && !contents.startsWith("MD")) {
	    			throw new Exception("Cannot restore a MD backup from backupFile " +
	    						finalPath + ". Mismatch of DBType in infoFile " + infoFilePath);
	    		}
	    	}
	    	catch (Exception e) {
	    		throw new Exception("Cannot restore a backup with unknown db version " + contents +
	    					" on a client that requires db version " + 
	    					(!transactional ? (!masterdata ? currentDBVersion : "MD" + 16) : "TS" + 16));
	    	}
	    }
		
		// Pending work is committed first, and failures are ignored. Cached records are cleared
		// before setStoreOwner points at the backup. A new transaction then starts, and value 15
		// is set to 1.
		if (transactional) {
			try { recordStore.commitTransaction(); } catch (Exception e) {}
			recordStore.cache.clear();
			recordStore.setStoreOwner(finalPath);
			recordStore.beginTransaction();
			recordStore.setLong(15, 1L);
		}
		else if (masterdata) {
			recordStore.setStoreName(finalPath);
			recordStore.setLong(15, 1L);
		}
		
		String reference = "Restore TS=" + transactional + " / MD="
					+ masterdata;
		AppException info = new AppException(
					(short) 441, reference, null, (byte) 2);
		parent.errorDelegate.reportException(info);
    }
}
