/*
 * Contract for a remote store reached by numeric id. Its operations cover access checks, record
 * creation and blob writes, revisions, entry listing, configuration tables, and removal and
 * renaming, most of which may throw. Nearly all of them take the id.
 */
package app.service;

import app.model2.TimedKey;
import app.records.RecordTable;

public interface RemoteService {

    void init() throws Exception;

    boolean checkAccess(long id, String user, String pass) throws Exception;

    int getStatus();

    /**
     * The returned Object is what writeBlob and release later accept as ptr.
     */
    Object createRecord(long id, String name, String type, boolean flag, Long recId) throws Exception;

    void writeBlob(Object ptr, long id, byte[] data) throws Exception;

    long getRevision(long id, String user) throws Exception;

    TimedKey[] listEntries(long id) throws Exception;

    void setConfig(RecordTable table) throws Exception;

    RecordTable getConfig() throws Exception;

    void remove(long id) throws Exception;

    String getName(long id, String kind) throws Exception;

    void rename(long id, String name) throws Exception;

    void release(Object ptr) throws Exception;

    String getUrl();
}
