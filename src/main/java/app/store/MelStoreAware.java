/*
 * Reads and writes the stored questions of one synevel, updates its header row and acknowledgement
 * timestamp, and is closed when done; every call except close may throw.
 */
package app.store;

import app.masterdata.Question;
import app.masterdata.Synevel;

/**
 * Access to the stored questions and header row of one synevel, as the record store hands it out
 * (see app.storage.SynevelStore).
 */
public interface MelStoreAware {
    Question readQuestion(short questionNum) throws Exception;

    void writeQuestion(Question question) throws Exception;

    void updateSynevel(Synevel synevel) throws Exception;

    void updateAckTimestamp(int synevelId, long ackTimestamp) throws Exception;

    void close();
}
