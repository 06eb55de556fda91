package app.access;

import cipher.ActionResolver;

import app.core.AppContext;

import crypto.BlockCipher;

import app.dataaccess.MELDataAccessManager;
import app.dataaccess.VariableDataAccess;

import app.dispatch.AppConfig;

import app.error.AppException;

import app.manager.ServiceManager;

import app.masterdata.Answer;
import app.masterdata.Synevel;
import app.masterdata.Question;
import app.masterdata.Reply;
import app.masterdata.ReplySet;

import app.storage.SynevelStore;
import app.storage.ReplyDataAccessDB;

import app.store.AbstractRecordStore;
import app.store.MelStoreAware;

import app.util2.ValueUtils;

import app.util3.StringUtils2;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one synevel's record link, reply batch, ciphers and question cache. Most public methods
 * call loadSynevel first, so the link and synevel are opened lazily and reused until dispose.
 */
public class DataAccessManager {

    public final Hashtable synevelCache = new Hashtable();
    public final ServiceManager environment;
    public final AppConfig clock;
    public final AbstractRecordStore store;
    public Synevel synevel;
    public final BlockCipher context;
    public MelStoreAware synevelLoader;
    public final int muid;
    public ReplyDataAccessDB replyBatch = null;
    public ReplySet request = null;
    public final byte[][] seeds = new byte[64][];
    public byte[] key;
    public ActionResolver cipher = null;
    public final ActionResolver localCipher;
    public final Hashtable bindings = new Hashtable();
    public final Hashtable visited = new Hashtable();
    public int sequence, epoch;
    public Hashtable tokens = new Hashtable();
    public MELDataAccessManager melDataAccess;
    public int major, minor;
    public boolean ready = false;
    public String[] names = null;

    /**
     * Builds the manager for a known muid. Only seeds.length entries are copied, so a seeds array
     * longer than 64 throws here; shorter arrays leave the rest of the slots null.
     */
    public DataAccessManager(ServiceManager environment, int muid, int sequence, int epoch, byte[][] seeds)
            throws Exception {

        this.environment = environment;
        this.clock = environment.config;
        AppContext mApp = (AppContext) environment.spiFactory;
        this.store = mApp.getEngine();
        this.context = mApp.cipher;
        this.muid = muid;
        this.sequence = sequence;
        this.epoch = epoch;
        System.arraycopy(seeds, 0, this.seeds, 0, seeds.length);

        // Must run before openCipher, because getSynevel needs synevelLoader and synevel to be
        // set.
        loadSynevel();

        this.localCipher = environment.openCipher(getSynevel());
        if (localCipher != null) {
            // names stays null when no local cipher could be opened.
            String[] nameArray = synevel.decodeParts(localCipher);
            this.names = nameArray;
        } else {
            this.names = null;
        }
    }

    /**
     * Builds the manager from an existing reply batch. muid is taken from the stored synevel, not
     * from a parameter, so the link is opened here before muid is known.
     */
    public DataAccessManager(ServiceManager environment, ReplyDataAccessDB replyBatch) throws Exception {

        this.environment = environment;
        this.clock = environment.config;
        AppContext mApp = (AppContext) environment.spiFactory;
        this.store = mApp.getEngine();
        this.context = mApp.cipher;
        this.replyBatch = replyBatch;
        this.request = replyBatch.synevel;

        this.synevelLoader = store.getRecordLinks(this.request.muid);
        this.synevel = ((SynevelStore) this.synevelLoader).fileIo;

        this.muid = synevel.muid;
        this.melDataAccess = null;

        loadSynevel();

        this.localCipher = environment.openCipher(synevel);

    }

    /**
     * Creates and stores a new reply set. The synevel's count is raised and written back before
     * the packet is built, so each set gets a new sequence even when a later step fails.
     */
    public final ReplyDataAccessDB sendRequest() {
        ReplySet mIncomingPacket;
        try {
            loadSynevel();

            int mPacketSequence = ++getSynevel().count;
            ((SynevelStore) this.synevelLoader).updateSynevel(synevel);

            long mPacketIndex;
            try {
                // The running packet index lives in long slot 3 of the store. A missing or
                // unreadable value restarts at 0, since -1 + 1 also gives 0.
                mPacketIndex = store.getLong(3, -1L) + 1;
            } catch (Exception ex) {
                mPacketIndex = 0;
            }
            store.setLong(3, mPacketIndex);

            Date mPacketTime = clock.now();

            // The index is narrowed to int here, so values above Integer.MAX_VALUE wrap around.
            mIncomingPacket = new ReplySet(this.context, this.synevel.muid, this.synevel.layout, mPacketSequence,
                    (int) mPacketIndex, mPacketTime, this.sequence, this.epoch, this.seeds, this.cipher, synevel.mode,
                    this.key);

            mIncomingPacket.qnum = this.synevel.seq;
            // -2 marks a set with no previous question. hasPrecedingReply treats pnum -2 as always
            // satisfied.
            mIncomingPacket.pnum = -2;

            return store.createFilter(mIncomingPacket);
        } catch (Exception e) {
            throw new AppException((short) 241, this, e, (byte) 4, new Integer(muid));
        }
    }

    /**
     * Opens the record link and synevel only once. A missing link throws 261 and a missing synevel
     * throws 262; both, and any other failure, are rethrown wrapped as 260.
     */
    public final void loadSynevel() {
        try {

            if (this.synevelLoader == null) {
                this.synevelLoader = this.store.getRecordLinks(this.muid);
                if (synevelLoader == null)
                    throw new AppException((short) 261, muid, null, (byte) 3);

                this.synevel = ((SynevelStore) this.synevelLoader).fileIo;
                if (synevel == null) {
                    throw new AppException((short) 262, muid, null, (byte) 3);
                }
            }
        } catch (Exception e) {
            throw new AppException((short) 260, muid + "/" + this.store, e, (byte) 3,
                    new Integer(muid));
        }
    }

    /**
     * Fills replyBatch, request and cipher when they are missing. A new reply set is created only
     * when warmLinkDownloads is true and no batch exists yet; otherwise both may stay null.
     */
    public final void ensureLoaded(boolean warmLinkDownloads) {
        try {
            loadSynevel();

            if (this.request == null || replyBatch == null) {
                this.replyBatch = this.store.getRecordMeta(this.muid);

                if (replyBatch != null && this.request == null) {
                    this.request = replyBatch.synevel;
                }

                // Without a stored request, a key is made from the current time. With one, the
                // salt saved in it is reused, so the cipher matches the stored data.
                if (cipher == null) {
                    if (request == null) {
                        key = environment.currentTimeBytes();
                    } else {
                        request.unpack(this.context);
                        key = request.salt;
                    }

                    cipher = environment.openCipherWith(synevel, key);
                }

                if (replyBatch == null || this.request == null) {
                    if (warmLinkDownloads) {
                        if (replyBatch == null) {
                            if (warmLinkDownloads) {
                                replyBatch = sendRequest();
                                request = replyBatch.synevel;
                            }
                        }

                    }
                }

            }

        } catch (Exception e) {
            throw new AppException((short) 240, warmLinkDownloads, e, (byte) 3);
        }
    }

    /**
     * Clears the variable caches and the question cache but keeps the link and batch open. Use
     * dispose to close them.
     */
    public void release() {
        if (melDataAccess != null) {
            VariableDataAccess mVariableAccessor = melDataAccess.localVariables;
            if (mVariableAccessor != null)
                mVariableAccessor.clearCache();

            mVariableAccessor = melDataAccess.globalVariables;
            if (mVariableAccessor != null)
                mVariableAccessor.clearCache();

            Enumeration mVariableAccessorCollection = melDataAccess.namespaceVariables.elements();
            while (mVariableAccessorCollection.hasMoreElements()) {
                mVariableAccessor = (VariableDataAccess) mVariableAccessorCollection.nextElement();
                mVariableAccessor.clearCache();
            }
        }

        synevelCache.clear();
    }

    public void markNotReady() {
        ready = false;
    }

    /**
     * Closes the link before the batch. A close failure throws at once, and the later resources
     * are left open.
     */
    public void dispose() {
        this.synevelCache.clear();
        if (this.synevelLoader != null) {
            try {
                this.synevelLoader.close();

            } catch (Exception e) {
                throw new AppException((short) 264, this, e, (byte) 3, new Integer(muid));
            }
            this.synevelLoader = null;
        }
        if (replyBatch != null) {
            try {
                this.replyBatch.close();

            } catch (Exception e) {
                throw new AppException((short) 265, this, e, (byte) 3, new Integer(muid));
            }
            this.replyBatch = null;
        }

        if (melDataAccess != null)
            melDataAccess.close();

    }

    /**
     * Negative question ids give null instead of a lookup.
     */
    public Question getSynevelById(short quid) {
        if (quid < 0)
            return null;
        return loadSynevelById(new Short(quid));
    }

    /**
     * Cache miss path: read, parse and validate the question, then cache it. A question with no
     * answers fails with 209 and is never cached.
     */
    public Question loadSynevelById(Short quidKey) {
        try {
            short quid = quidKey.shortValue();
            Question synevel = (Question) this.synevelCache.get(quidKey);

            if (synevel == null) {
                loadSynevel();

                synevel = ((SynevelStore) synevelLoader).readQuestion(quid);
                if (synevel == null) {
                    throw new AppException((short) 211, quidKey, (byte) 3, new Integer(muid));
                }
                synevel.parse(context, localCipher, getSynevel().key);

                Answer anss[] = synevel.getAnswers();
                if (anss.length <= 0) {
                    throw new AppException((short) 209, this, (byte) 3, new Integer(muid));
                } else if (!this.store.isOpen()) {
                    ValueUtils.sortArray(anss, 0, anss.length - 1, null);
                    ValueUtils.sortAll(synevel.getRestrictions());
                    ValueUtils.sortAll(synevel.getValidations());
                }

                this.synevelCache.put(quidKey, synevel);
            }
            return synevel;

        } catch (Exception e) {
            throw new AppException((short) 210, this + "/" + quidKey, e, (byte) 3,
                    new Integer(muid));
        }
    }

    public Reply[] getReplies(short questionNo, long questionUid, byte[][] parentInstances) {
        try {
            this.ensureLoaded(false);
            if (this.replyBatch == null)
                return new Reply[0];

            return this.replyBatch.filterQuestions(questionNo, questionUid, parentInstances);
        } catch (Exception e) {
            throw new AppException((short) 248, this.replyBatch, e);
        }
    }

    /**
     * Returns a copy of all replies in which invalid replies are revalidated by repeated passes
     * until a pass changes nothing. The input array itself is not modified.
     */
    public Reply[] processReplies() throws Exception {
        Reply[] replies;
        try {
            this.ensureLoaded(false);
            if (this.replyBatch == null) {
                replies = new Reply[0];
            } else {
                replies = this.replyBatch.loadAllQuestions();
            }
        } catch (Exception e) {
            throw new AppException((short) 248, this.replyBatch, e, (byte) 3, new Integer(muid));
        }
        try {
            int count = replies.length;
            Reply[] incomingPacketsTemp = new Reply[count];
            System.arraycopy(replies, 0, incomingPacketsTemp, 0, count);

            synevel.load(this.context, false);

            boolean hasStartReply = false;
            // Repeat the passes until one of them revalidates no further replies.
            while (true) {
                boolean validThisPass = false;
                for (int replyIndex = 0; replyIndex < count; replyIndex++) {
                    Reply reply = incomingPacketsTemp[replyIndex];
                    if (reply == null)
                        throw new IllegalStateException("ReplySet contains null reply");
                    reply.unpack(this.context);

                    // Only replies whose predecessor is present and valid are candidates for
                    // revalidation.
                    if (!reply.isValid() && hasPrecedingReply(incomingPacketsTemp, reply)) {
                        long mMask, mMatchMask;
                        boolean validate;
                        byte[][] pids;
                        Question question = getSynevelById(reply.qnum);
                        if (question.exponent < 0)
                            continue;

                        mMask = question.usedBits;
                        short versionOf1 = reply.qnum, versionOf2 = reply.nnum;
                        // A negative nnum blocks revalidation. An equal nnum always allows it.
                        // Otherwise both questions must use the same bits.
                        if (versionOf2 < 0)
                            validate = false;
                        else if (versionOf2 == versionOf1) {
                            validate = true;
                        } else {
                            Question question1 = getSynevelById(versionOf1), question2 = getSynevelById(versionOf2);
                            mMatchMask = question2.getUsedBits();

                            validate = question1.usedBits == mMatchMask;
                        }

                        if (!validate)
                            continue;

                        long invalidated = reply.invalidated == null ? 0 : reply.invalidated.longValue();

                        pids = reply.pidValues;
                        boolean validChange = false;
                        // Every invalid reply with the same invalidated stamp and matching pids
                        // under this question's mask is swapped for a validated copy.
                        for (int replyIndex1 = 0; replyIndex1 < count; replyIndex1++) {
                            Reply reply1 = incomingPacketsTemp[replyIndex1];

                            if (reply1.isValid())
                                continue;
                            long inv1 = reply1.invalidated == null ? 0 : reply1.invalidated.longValue();
                            if (inv1 != invalidated || !reply1.matches(mMask, pids))
                                continue;

                            reply1 = new Reply(reply1, true);

                            incomingPacketsTemp[replyIndex1] = reply1;
                            validThisPass = validChange = true;
                        }

                        if (!validChange)
                            continue;
                    }
                    if (reply.isValid()) {
                        if (synevel.seq == reply.qnum) {
                            hasStartReply = true;
                        }
                    }

                }

                // The loop ends because each pass can only turn invalid replies valid, never the
                // reverse.
                if (!validThisPass)
                    break;
            }

            // A missing start reply is only reported, one error for the set and one per reply. The
            // replies are still returned.
            if (!hasStartReply) {

                environment.errorDelegate.reportException(new AppException((short) 250,
                        "ReplySet with " + count + " replies has no start: " + this.request, (byte) 3,
                        new Integer(muid)));
                for (int i = 0; i < count; i++) {
                    Reply inPack = incomingPacketsTemp[i];
                    environment.errorDelegate.reportException(
                            new AppException(
                                    (short) 250, "Reply " + (i) + ": " + inPack, (byte) 3,
                                    new Integer(muid)));
                }
            }
            return incomingPacketsTemp;

        } catch (Exception e) {
            throw new AppException((short) 249, StringUtils2.arrayToString(replies), e,
                    (byte) 3, new Integer(muid));
        }
    }

    public Synevel getSynevel() {
        if (this.synevel == null)
            this.loadSynevel();
        synevel.load(this.context, false);
        return synevel;
    }

    /**
     * True when a valid reply leads to this one: its nnum equals reply.qnum, its qnum equals
     * reply.pnum, and its pids match under its question's used bits.
     */
    public final boolean hasPrecedingReply(Reply[] incomingPacketsTemp, Reply reply) throws Exception {
        if (reply.pnum == -2)
            return true;

        for (int replyIndex = 0; replyIndex < incomingPacketsTemp.length; replyIndex++) {
            Reply inPack = incomingPacketsTemp[replyIndex];

            if (inPack.isValid()) {
                inPack.unpack(this.context);

                if (inPack.nnum == reply.qnum) {
                    if (inPack.qnum == reply.pnum) {
                        Question synevel = getSynevelById(inPack.qnum);
                        byte[][] pids = reply.pidValues, inputPids = inPack.pidValues;
                        long bits = synevel.usedBits;
                        if (Reply.matchPids(bits, pids, inputPids))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets the visited table and marks the manager ready.
     */
    public void setVersion(int major, int minor) {
        this.visited.clear();
        this.ready = true;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Writes the navigation state into the current request, creating one if needed. With persist
     * set and the synevel not enabled, the synevel flags are also stored.
     */
    public void submitCommand(short questionNo, short parameterNumber, short nextNumber, short previousQuestion,
            boolean persist) {
        try {
            this.ensureLoaded(true);
            request.qnum = questionNo;
            request.qctn = parameterNumber;
            request.qcta = nextNumber;
            request.pnum = previousQuestion;
            if (persist) {
                request.flags = 1;
                if (!getSynevel().enabled) {
                    Synevel synevel = this.synevel;
                    synevel.flags = 1;

                    try {
                        loadSynevel();

                        ((SynevelStore) synevelLoader).updateSynevel(synevel);
                    } catch (Exception e) {
                        throw new AppException((short) 243, synevel, e);
                    }
                }
            }
            this.replyBatch.updateSynevel(this.request);
        } catch (Exception e) {
            throw new AppException((short) 244, this.request, e);
        }
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer().append("DataacsMgr").append("=[");

        buf.append("_muid=").append(muid);
        buf.append(", _synevel=").append(synevel);
        buf.append(", _melDataAccess=").append(melDataAccess);

        return buf.append("]").toString();
    }

}
