/*
 * Migration step that copies the MD.db and TS.db database files, one at a time, from the source
 * storage's paths to the target store's paths. Every step catches any exception and returns its
 * text, so none of them throws; this includes a failed cast of a store or of the context.
 * copyMdFile copies MD.db, runMigration copies TS.db, and postProcess has nothing to do.
 */
package app.config;

import app.core.DbFileHandler;
import app.files3.FileUtils;
import app.storage.SqlDataStore;
import app.storage2.SqliteStorage;
import app.storage3.AbstractStorage;
import app.store.AbstractRecordStore;
import app.task.TaskContext;

import crypto.BlockCipher;

import java.io.File;

/**
 * The step from data version 15 to 16: both keep the same tables, so the masterdata (MD.db) and
 * transactional (TS.db) database files of version 15 are copied to the names of version 16.
 */
public class RecordStoreMigration extends MigrationTask {

    public final AbstractStorage sourceStore;
    public final AbstractRecordStore targetStore;

    public RecordStoreMigration(AbstractStorage sourceStore, AbstractRecordStore targetStore, BlockCipher cipher,
            TaskContext context) {
        super(cipher, context);
        this.sourceStore = sourceStore;
        this.targetStore = targetStore;
    }

    public final File sourceFile(String name) throws Exception {
        // The path is resolved through the SqliteStorage cast, so a source store of another type
        // throws here, and the calling step returns the ClassCastException's text.
        return (File) ((SqliteStorage) this.sourceStore).getDatabasePath(name);
    }

    public final File targetFile(String name) throws Exception {
        return (File) ((SqlDataStore) this.targetStore).getDatabasePath2(name);
    }

    @Override
    public String releaseStores() {
        try {
            // If closing the source throws, the target is not closed and the exception's text is
            // returned.
            this.sourceStore.close();
            this.targetStore.close();
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    public String prepareTargetFiles() {
        // Deletes both target database files through the context, which must be a DbFileHandler
        // for the cast to succeed.
        try {
            ((DbFileHandler) this.context).deleteFile(targetFile("MD.db"));
            ((DbFileHandler) this.context).deleteFile(targetFile("TS.db"));
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    public String prepareSourceFiles() {
        try {
            ((DbFileHandler) this.context).deleteFile(sourceFile("MD.db"));
            ((DbFileHandler) this.context).deleteFile(sourceFile("TS.db"));
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }

    @Override
    public String copyMdFile() {
        return copy("MD.db");
    }

    @Override
    public String runMigration() {
        return copy("TS.db");
    }

    @Override
    public String postProcess() {
        return null;
    }

    public final String copy(String name) {
        try {
            File source = sourceFile(name);
            // A missing source file is not an error: nothing is copied and null is returned.
            if (source.isFile()) {
                File target = targetFile(name);
                // Creates the target's parent directories first, so that the copy can create the
                // file there.
                target.getParentFile().mkdirs();
                FileUtils.copyFile(source, target);
            }
        } catch (Exception e) {
            return e.toString();
        }
        return null;
    }
}
