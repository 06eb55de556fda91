/*
 * Wires the application's services around one shared context and holds three stored keys from
 * which cipher keys are derived. The constructor builds the customization, settings, push, list
 * and sync services in turn, and loads the keys from record slots 16 to 18 of the context's record
 * store. resolveCipher picks a cipher spec from a codec's mode and tries each key through
 * deriveKey until the codec accepts the result. setKey replaces a key with a hash of a string and
 * writes it back. onFinished shuts down the push service, the connections and the record store.
 */
package app.manager;

import app.masterdata.IncrementalDigest;

import app.core.AppContext;
import app.core.ConnectionManager;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dataaccess.KeyRegistry;
import app.dispatch.AppConfig;
import app.dispatch.AttributeSource;
import app.dispatch.Dispatcher;
import app.dispatch.EventHandler;
import app.dispatch.Host;
import app.dispatch.Listener;
import app.dispatch.ListenerList;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.list.ListManager;
import app.records.ByteCodec;
import app.screen.ScreenManager;
import app.screen.DialogRunnable;
import app.store.AbstractRecordStore;
import app.storage.DatabaseManager;
import app.sync.DatagramProcessor;
import app.sync.SyncManager;
import app.util3.StringUtils2;

import buffer.HashDigest;
import buffer.KeyedHash;

import cipher.CipherSpec;
import cipher.CipherSpecA;
import cipher.CipherSpecC;
import cipher.CipherSpecD;
import cipher.CipherSpecE;
import cipher.CipherSpecF;

import cipher.ActionResolver;
import cipher.DecryptSuccess;
import cipher.NoDecryptResult;

import java.util.Objects;

import app.entry.NotificationHelper;

import app.wrapper.SectionAdapter;

import app.result.ResultSettings;

public class ServiceManager implements Listener {
    /**
     * Cast to AppContext in the constructor and elsewhere, so any other kind fails with
     * ClassCastException.
     */
    public final ResultSettings spiFactory;
    public final Host screenManager;
    public final Translator platform;
    public final ListenerList managerQueue;
    public final EventHandler propProxy;
    public final AttributeSource propProxyDelegate;
    public final StartupDelegate errorDelegate;
    public final AppConfig config;
    public final AppSettings syncHelper;
    public final CustomizationManager synevelManager;
    public final ListManager synevelService;
    /**
     * Not final because it stays null when its construction throws; onFinished checks for that.
     */
    public DatagramProcessor pushManager;
    public final SyncManager syncManager;
    public final AbstractRecordStore dataAccess;
    public final DatabaseManager connectionTable;
    public final KeyRegistry timer;

    /**
     * Key slots 0 to 2, shared by resolveCipher and setKey; a null slot makes deriveKey return
     * null, so resolveCipher skips it.
     */
    public byte[][] keys = new byte[3][];
    public final ParamTable cache;
    public byte[] token = null;
    public long logoutInterval = -1L;
    public String host = null;
    /**
     * Compared with System.currentTimeMillis; the initial -1 makes timeRemaining return 0.
     */
    public long expiryTime = -1L;
    public byte[] payload = null;

    /**
     * Zero means inactive to isActive and matchesHost; any other value counts as active.
     */
    public int state = 0;
    public String userId = null;
    public String sessionName = null;
    public long startTime = 0L;
    public boolean paused = false;
    public boolean ready = false;
    public String region = null;
    public String locale = null;
    public boolean enabled = false;
    public boolean verified = false;
    public boolean locked = false;
    public boolean dirty = false;

    public ServiceManager(AppConfig config, ResultSettings spiFactory, Host screenManager, AttributeSource propProxyDelegate, ListenerList managerQueue, StartupDelegate errorDelegate, EventHandler propProxy, Dispatcher dispatcher) throws Exception {
        this.config = config;
        this.cache = new ParamTable();
        this.spiFactory = spiFactory;
        this.dataAccess = ((AppContext) spiFactory).getEngine();
        this.screenManager = screenManager;
        this.propProxy = propProxy;
        this.propProxyDelegate = propProxyDelegate;
        this.managerQueue = managerQueue;
        this.platform = ((AppContext) spiFactory).strings;
        this.errorDelegate = errorDelegate;
        // Built before syncHelper exists, so its settings field is assigned two steps later.
        this.synevelManager = new CustomizationManager(spiFactory, propProxyDelegate, errorDelegate);
        this.syncHelper = new AppSettings(this, dispatcher);
        this.synevelManager.settings = this.syncHelper;
        // Reads records 16, 17 and 18 into slots 0, 1 and 2; setKey writes to the same index + 16
        // record, so both offsets must change together.
        for (int i = 0; i < 3; i++) {
            this.keys[i] = this.dataAccess.getRecord(i + 16);
        }
        Objects.requireNonNull(config);
        // A failing push service is reported with code 155 and construction goes on; on success it
        // joins the listener queue's entries.
        try {
            this.pushManager = new DatagramProcessor(this);
            this.managerQueue.entries.addElement(this.pushManager);
        } catch (Exception e) {
            this.errorDelegate.reportException(new AppException((short) 155, "Exception upon PushManager initialization", e, (byte) 3));
        }
        this.timer = new KeyRegistry();
        Objects.requireNonNull(((AppContext) this.spiFactory).dataStore);
        this.connectionTable = new DatabaseManager(4);
        this.synevelService = new ListManager(this, this.dataAccess, errorDelegate, config, this.spiFactory, propProxy, screenManager);
        Objects.requireNonNull(config);
        Objects.requireNonNull(((AppContext) this.pushManager.settings.spiFactory).settings);
        this.syncManager = new SyncManager(this);
    }

    /**
     * Returns a NoDecryptResult for a mode outside 1 to 5, null when no stored key passes, and
     * otherwise a DecryptSuccess with the spec and key. Key i is derived with codec.keyBytes() as
     * hash key and passes when codec.apply on it gives codec.ivBytes(); with a non-null secret the
     * returned key is then re-derived from that same stored key using the secret instead.
     */
    public static ActionResolver resolveCipher(ByteCodec codec, byte[] secret, byte[][] storedKeys) {
        CipherSpec spec;
        ActionResolver result;
        switch (codec.mode()) {
            case 1:
                spec = new CipherSpecA();
                break;
            case 2:
                spec = new CipherSpecF();
                break;
            case 3:
                spec = new CipherSpecD();
                break;
            case 4:
                spec = new CipherSpecE();
                break;
            case 5:
                spec = new CipherSpecC();
                break;
            default:
                result = new NoDecryptResult();
                return result;
        }

        byte[] derived = null;

        // Try each stored key until the key derived from it verifies against the codec
        for (int i = 0; i < storedKeys.length; i++) {
            derived = deriveKey(storedKeys[i], codec.keyBytes(), spec.getKeyLength());
            if (derived != null && StringUtils2.bytesEqual(codec.ivBytes(), codec.apply(derived))) {
                if (secret != null) {
                    derived = deriveKey(storedKeys[i], secret, spec.getKeyLength());
                }
                break;
            }
            // Cleared so that a key that failed the check is never returned; an empty storedKeys
            // array also ends with null.
            derived = null;
        }

        if (derived == null) {
            return null;
        } else {
            result = new DecryptSuccess(spec, derived);
            return result;
        }
    }

    /**
     * Stretches text into length bytes with a keyed hash, key being the hash key; a null text
     * gives null. Later blocks hash the previous full block followed by text again. With a 20-byte
     * digest and length 32, the first block fills bytes 0 to 19 and 12 bytes of the second fill 20
     * to 31.
     */
    public static byte[] deriveKey(byte[] text, byte[] key, int length) {
        if (text == null) {
            return null;
        } else {
            byte[] encrypted = null;
            HashDigest digest = new HashDigest();
            IncrementalDigest hmac = new KeyedHash(digest, 10, key);
            int blockSize = hmac.getDigestSize();
            byte[] lastBlock = new byte[blockSize];
            encrypted = new byte[length];
            hmac.reset();

            // Each further block is the hash of the previous one, until length bytes are filled
            int pos;
            int offset = 0;
            // length is reused as the chunk just copied, so pos, the bytes still to fill, drops by
            // that chunk each pass.
            for (pos = length; pos > 0; pos -= length) {
                hmac.update(text, 0, text.length);
                hmac.doFinal(lastBlock, 0);
                if (pos > blockSize) {
                    length = blockSize;
                } else {
                    length = pos;
                }

                System.arraycopy(lastBlock, 0, encrypted, offset, length);
                offset += length;
                // Only while bytes remain is the hash reset and fed the whole previous block, not
                // just the copied part.
                if (pos - length > 0) {
                    hmac.reset();
                    hmac.update(lastBlock, 0, blockSize);
                }
            }

            return encrypted;
        }
    }

    public ActionResolver openCipher(ByteCodec codec) {
        return resolveCipher(codec, null, this.keys);
    }

    /**
     * Same check as openCipher, but the returned key is derived with secret; a null secret makes
     * the two equal.
     */
    public ActionResolver openCipherWith(ByteCodec codec, byte[] secret) {
        return resolveCipher(codec, secret, this.keys);
    }

    /**
     * Folds the 64-bit clock into 4 bytes: >>> binds before ^, so the low 32 bits XOR the high 32
     * bits are written; 2^32 + 5 milliseconds gives 5 XOR 1 = 4.
     */
    public byte[] currentTimeBytes() {
        Objects.requireNonNull(config);
        long now = System.currentTimeMillis();
        byte[] bytes = new byte[4];
        StringUtils2.writeInt((int) (now ^ now >>> 32), bytes, 0);
        return bytes;
    }

    /**
     * Each shutdown step has its own try, so a failure in one, including a data store that is not
     * a ConnectionManager, is dropped and the later steps still run.
     */
    @Override
    public void onFinished() {
        try {
            if (this.pushManager != null) {
                this.pushManager.onFinished();
            }
        } catch (Exception ignored) {
        }
        try {
            NotificationHelper provider = ((AppContext) this.spiFactory).dataStore;
            if (provider != null) {
                ConnectionManager connections = (ConnectionManager) provider;
                for (short i = 0; i < connections.connections.length; i++) {
                    connections.closeConnection(i);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            this.dataAccess.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Indexes 0 to 2 only; the stored array itself is returned, not a copy.
     */
    public byte[] getKey(int index) {
        return this.keys[index];
    }

    /**
     * Makes a 16-byte key from a non-empty string by the same block scheme as deriveKey, with the
     * string's bytes as input; an empty value gives a zero-length array. Each block lands at
     * result.length - remainingBytes, so with a 20-byte digest the first block fills all 16 bytes
     * and the loop ends.
     */
    public byte[] hashToKey(String value) {
        byte[] result;
        if (!StringUtils2.isEmpty(value)) {
            HashDigest text = new HashDigest();
            byte[] data = StringUtils2.toBytes(value);
            IncrementalDigest hmac = new KeyedHash(text, 1000, new byte[0]);
            int blockSize = hmac.getDigestSize();
            int remainingBytes = 16;
            byte[] block = new byte[blockSize];
            result = new byte[16];
            hmac.reset();

            int offset;
            for (; remainingBytes > 0; remainingBytes -= offset) {
                hmac.update(data, 0, data.length);
                hmac.doFinal(block, 0);
                if (remainingBytes > blockSize) {
                    offset = blockSize;
                } else {
                    offset = remainingBytes;
                }

                System.arraycopy(block, 0, result, result.length - remainingBytes, offset);
                if (remainingBytes - offset > 0) {
                    hmac.reset();
                    hmac.update(block, 0, blockSize);
                }
            }
        } else {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Milliseconds left before expiryTime, never negative.
     */
    public long timeRemaining() {
        return Math.max(0L, this.expiryTime - System.currentTimeMillis());
    }

    public ResultSettings getSpiFactory() {
        return this.spiFactory;
    }

    public Translator getPlatform() {
        return this.platform;
    }

    public boolean isActive() {
        return this.state != 0;
    }

    public boolean matchesHost(String value) {
        if (StringUtils2.stringsEqual(value, this.host)) {
            return this.isActive();
        } else {
            return false;
        }
    }

    /**
     * Stores hashToKey(value) in slot index, in record index + 16 and in the store settings, then
     * puts the list service into refresh mode. Any failure, an index outside 0 to 2 included,
     * becomes AppException code 30; the slot may already be replaced when a later write fails.
     */
    public void setKey(int index, String value) {
        try {
            byte[] keyBytes = hashToKey(value);
            this.keys[index] = keyBytes;
            this.dataAccess.setRecord(index + 16, this.keys[index]);
            this.dataAccess.getStoreSettings().writeBytes(index, this.keys[index]);
            this.synevelService.setRefreshMode(true);
        } catch (Exception ex) {
            throw new AppException((short) 30, index, ex, (byte) 3);
        }
    }

    /**
     * Posts the dialog for actionName to the screen manager's handler, so it runs when the handler
     * processes it, not during this call; screenManager must be a ScreenManager.
     */
    public void postAction(String actionName) {
        SectionAdapter adapter = new SectionAdapter(this.synevelManager, this.syncHelper);
        ScreenManager manager = (ScreenManager) this.screenManager;
        manager.appContext.handler.post(new DialogRunnable(manager, actionName, adapter));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The labels do not match the fields: "_propProxy" prints propProxyDelegate and
        // "_synevelManager" prints synevelService.
        builder.append("ManagerFact=[");
        builder.append("_spiFactory=");
        builder.append(this.spiFactory);
        builder.append("; ");
        builder.append("_dataAccess=");
        builder.append(this.dataAccess);
        builder.append("; ");
        builder.append("_propProxy=");
        builder.append(this.propProxyDelegate);
        builder.append("; ");
        builder.append("_synevelManager=");
        builder.append(this.synevelService);
        builder.append("; ");
        builder.append("_syncManager=");
        builder.append(this.syncManager);
        builder.append("; ");
        builder.append("_errorDelegate=");
        builder.append(this.errorDelegate);
        builder.append("; ");
        builder.append("_screenManager=");
        builder.append(this.screenManager);
        builder.append("]");
        return builder.toString();
    }

}
