/*
 * Base of one data-version migration step. It holds the cipher and task context that each step
 * works with, and lists the setting keys grouped by the type of their value. It declares six
 * steps, and each returns null on success or a text that describes the failure. describe and
 * copyCeFile have defaults, and subclasses supply the rest.
 */
package app.config;

import app.task.TaskContext;

import crypto.BlockCipher;

/**
 * One step of the platform migration from a stored data version to the next. The steps return
 * null, or a description of what went wrong.
 */
public abstract class MigrationTask {

    // The keys of the stored settings by the type of their value (see AppSettings and the record
    // store's users), which a migration copies from one store to the next.
    public static final int[] stringKeys = {4, 20, 22, 23, 268, 278};
    public static final int[] booleanKeys = {8, 12, 28, 31, 67, 68, 210, 219, 221, 223, 333, 335, 337, 363, 382};
    public static final int[] intKeys = {13, 21, 25, 26, 71, 73, 75, 77, 180, 212, 344};
    /**
     * Empty, so no setting is listed as an int list.
     */
    public static final int[] intListKeys = {};
    public static final int[] longKeys = {1, 2, 3, 6, 9, 10, 15, 19, 27, 30, 38};
    public static final int[] bytesKeys = {16, 17, 18, 29};

    public final BlockCipher cipher;
    public final TaskContext context;

    public MigrationTask(BlockCipher cipher, TaskContext context) {
        this.cipher = cipher;
        this.context = context;
    }

    /**
     * Names the step, for the log.
     */
    public String describe() {
        // The runtime class name, so a subclass is named without overriding this, for example
        // "RecordStoreMigration".
        return getClass().getSimpleName();
    }

    /**
     * A step keeps no files beside its databases, so there is nothing to copy back.
     */
    public String copyCeFile() {
        return null;
    }

    /**
     * Each step below reports success as null and failure as a readable text, never as an
     * exception.
     */
    public abstract String releaseStores();

    public abstract String prepareTargetFiles();

    public abstract String prepareSourceFiles();

    public abstract String copyMdFile();

    public abstract String runMigration();

    public abstract String postProcess();
}
