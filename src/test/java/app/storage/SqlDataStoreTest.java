/*
 * Tests SqlDataStore on a database opened fresh for each test. It covers long properties with
 * their cache and the sync/rollback pair, variables per named store, synevel records and their
 * questions, reply sets with large chunked replies, and the reading of masterdata
 * acknowledgements. Every test goes through the store's own accessors, except the ack test, which
 * inserts its rows with raw SQL.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.QuestionBlocks;
import app.codec.SynevelPayload;
import app.dispatch.AppConfig;
import app.masterdata.MasterdataAck;
import app.masterdata.Question;
import app.masterdata.Reply;
import app.masterdata.ReplySet;
import app.masterdata.Variable;
import app.serial.SerialCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The record store as AppContext.getEngine() makes it and the startup opens it (open2). */
@RunWith(RobolectricTestRunner.class)
public class SqlDataStoreTest {
    /**
     * Built and opened before each test and closed after it, so no data carries over between
     * tests.
     */
    private SqlDataStore store;

    @Before
    public void open() {
        store = new SqlDataStore(RuntimeEnvironment.getApplication(), new AppConfig(), null, null, null, null);
        // Every test uses the store only after open2 has run.
        store.open2();
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void propertiesOutliveTheCacheAndTheSoftResetButNotTheHardReset() throws Exception {
        store.setLong(15, 6L);
        // Clearing the cache after each step makes getLong read from the database, so the asserts
        // test what was persisted, not what was cached. The value survives sync(); after
        // rollback() the read falls back to the default 0.
        store.cache.clear();
        assertEquals(6L, store.getLong(15, 0L));
        store.sync();
        store.cache.clear();
        assertEquals(6L, store.getLong(15, 0L));
        store.rollback();
        store.cache.clear();
        assertEquals(0L, store.getLong(15, 0L));
    }

    @Test
    public void variablesReadBackInTheirOwnNamespace() throws Exception {
        // Variables are kept per store name: "colour" saved under "app" is absent under "other".
        store.findStore("app").saveVariable(new Variable("colour", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, store.findStore("app").getVariable("colour").value);
        assertNull(store.findStore("other").getVariable("colour"));
    }

    @Test
    public void aSynevelAndItsQuestionsReadBackUntilTheSynevelIsDeleted() throws Exception {
        // The synevel is created with id 42, a count of 3 and a header value of 5. getRecordLinks
        // and getHeaders both find it under 42.
        store.createRecord(new SynevelPayload(42, 3, new byte[] {7}, (byte) 1, new byte[] {9}, 5L));
        SynevelStore synevel = store.getRecordLinks(42);
        assertEquals(3, synevel.fileIo.count);
        assertEquals(Long.valueOf(5L), store.getHeaders().get(Integer.valueOf(42)));

        // The question's blocks are two length-prefixed arrays written with writeByteArray.
        // readQuestion splits them again, so block 1 reads back {2, 2} and the entry count is 2.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        SerialCodec.writeByteArray(new byte[] {1}, out);
        SerialCodec.writeByteArray(new byte[] {2, 2}, out);
        synevel.writeQuestion(new QuestionBlocks((short) 4, 2, bytes.toByteArray(), new byte[] {8}));
        Question question = synevel.readQuestion((short) 4);
        assertEquals(2, question.entryCount);
        assertArrayEquals(new byte[] {2, 2}, (byte[]) question.blocks[1].value);

        // touchRecord(42) removes the synevel along with its questions. Even the SynevelStore
        // obtained earlier then finds no question 4.
        store.touchRecord(42);
        assertNull(store.getRecordLinks(42));
        assertNull(synevel.readQuestion((short) 4));
    }

    @Test
    public void anOpenReplyIsFoundByItsSynevel() throws Exception {
        // The set for synevel 42 carries 7 as mcnt, 2 as qnum and {5} as cipherText. Synevel 43
        // has no set, so its lookup gives null.
        store.createFilter(new ReplySet(42, 7, (short) 2, (short) 1, (short) 3, (short) 4, (short) 0, (byte) 0,
                new byte[] {5}));
        ReplyDataAccessDB reply = store.getRecordMeta(42);
        assertEquals(7, reply.synevel.mcnt);
        assertEquals(2, reply.synevel.qnum);
        assertArrayEquals(new byte[] {5}, reply.synevel.cipherText);
        assertNull(store.getRecordMeta(43));
    }

    /** Two replies of one question that differ in their parameter values, each stored in two chunks. */
    @Test
    public void repliesOfOneQuestionWithOtherParametersReadBackWhole() throws Exception {
        store.createFilter(new ReplySet(42, 7, (short) 2, (short) 1, (short) 3, (short) 4, (short) 0, (byte) 0,
                new byte[] {5}));
        ReplyDataAccessDB replies = store.getRecordMeta(42);
        for (byte pid = 1; pid <= 2; pid++) {
            Reply reply = new Reply();
            reply.qnum = 4;
            reply.recordCount = 1;
            // Each record is 800000 bytes filled with its pid. A read that loses or swaps a chunk,
            // or mixes up the two replies, fails the byte-by-byte comparison.
            reply.recordData = new byte[][] {new byte[800000]};
            Arrays.fill(reply.recordData[0], pid);
            // The two replies share qnum 4 and differ only in their first pid value.
            reply.pidValues[0] = new byte[] {pid};
            replies.insertQuestion(reply);
        }
        // Both the full load and the load by qnum must return both replies whole.
        for (Reply[] read : new Reply[][] {replies.loadAllQuestions(), replies.loadQuestionsByNum((short) 4)}) {
            assertEquals(2, read.length);
            for (Reply reply : read) {
                byte[] whole = new byte[800000];
                // The expected bytes are rebuilt from the reply's own pid, so the order in which
                // the replies come back does not matter.
                Arrays.fill(whole, reply.pidValues[0][0]);
                assertArrayEquals(whole, reply.recordData[0]);
            }
        }
    }

    @Test
    public void onlyMasterdataAcksThatStillNeedSendingAreRead() throws Exception {
        // Row 1 has 1 in its last column and row 2 has 0, so readAcks(true) returns only row 1. It
        // reads poolId from the first column and ackTimestamp from the fourth (11).
        store.mdDatabase.execSQL("INSERT INTO MasterdataAck VALUES (?, ?, ?, ?, ?)", new Object[] {1, "a", 10, 11, 1});
        store.mdDatabase.execSQL("INSERT INTO MasterdataAck VALUES (?, ?, ?, ?, ?)", new Object[] {2, "b", 20, 1, 0});
        MasterdataAck[] acks = store.getStoreStatus().readAcks(true);
        assertEquals(1, acks.length);
        assertEquals(1L, acks[0].poolId);
        assertEquals(11L, acks[0].ackTimestamp);
        assertTrue(acks[0].needsAck);
        // The flag comes from needsAck, not from the timestamp beside it (1 here).
        for (MasterdataAck ack : store.getStoreStatus().readAcks(false)) {
            assertEquals(ack.poolId == 1L, ack.needsAck);
        }
    }
}
