/*
 * Wraps a pool entry whose version, two digests, primary and secondary MasterdataCbo, count and
 * flags travel as one encrypted payload. pack streams these fields in a fixed order and encrypts
 * the bytes. unpack decrypts them, rebuilds both cbos including their data objects, and sets
 * loaded so that it runs only once. compareTo orders records by timestamp.
 */
package app.masterdata;

import crypto.BlockCipher;
import app.error.AppException;
import app.synevel.LogEntry;
import app.model4.Sortable;
import app.serial.SerialCodec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import cipher.ActionResolver;

public class PoolRecord implements Sortable {

  public final long id;

  public final String poolGroup;

  public final long timestamp;

  public MasterdataCbo primary;

  public MasterdataCbo secondary;

  public int count;

  public boolean enabledFlag;

  public boolean visibleFlag;
  
  /**
   * Structure version.
   */
  public byte version;
  
  public byte[] digestA;
  public byte[] digestB;
  
  /**
   * Encrypted packed data.
   */
  public byte[] payload;

  /**
   * Flag to check whether object has been de-cyphered.
   */
  public boolean loaded = false;

  /**
   * Maps entry.timestamp to id, entry.source to poolGroup and entry.sequence to timestamp; the
   * other fields stay unset until unpack.
   */
  public PoolRecord(final LogEntry entry) {
    super();
    this.id = entry.timestamp;
    this.poolGroup = entry.source;
    this.timestamp = entry.sequence;
    this.payload = entry.payload;
  }

  public PoolRecord(final long id, String poolGroup, final long timeStamp,
      final MasterdataCbo primary, final MasterdataCbo secondary, final int count,
      final boolean enabledFlag, final boolean visibleFlag) {
    super();
    this.id = id;
    this.poolGroup = poolGroup;
    this.timestamp = timeStamp;
    this.primary = primary;
    this.secondary = secondary;
    this.count = count;
    this.enabledFlag = enabledFlag;
    this.visibleFlag = visibleFlag;
  }

  /**
   * The serial argument becomes timestamp, which compareTo sorts on.
   */
  public PoolRecord(final long id, final String poolGroup, final long serial, final byte[] payload) {
    super();
    this.id = id;
    this.poolGroup = poolGroup;
    this.timestamp = serial;
    this.payload = payload;
  }

  /**
   * Pack object into payload.
   */
  public void pack(final BlockCipher cipher, ActionResolver codec) throws Exception {
    // primary and secondary must be non-null; their writeTo calls may also fill their encrypted
    // field bytes as a side effect.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // pack data to binary & encrypt via linked cipher obj
    dos.writeByte(version);
    SerialCodec.writeByteArray(digestA, dos);
    SerialCodec.writeByteArray(digestB, dos);
    // pack objects
    primary.writeTo(dos, codec);
    secondary.writeTo(dos, codec);
    // The order version, digests, primary, secondary, count, flags is the format that unpack reads
    // back.
    SerialCodec.writeVarInt(count, dos);
    dos.writeBoolean(enabledFlag);
    dos.writeBoolean(visibleFlag);
    // encrypt payload
    payload = cipher.encrypt(baos.toByteArray());
  }

  public void unpack(BlockCipher cipher, ActionResolver codec, boolean unload) throws AppException {
    try {
      // Once loaded, further calls do nothing; a null payload leaves loaded false, so a later call
      // can still unpack.
      if (!loaded) {
        if (this.payload != null) {
          byte[] decrypted = cipher.decrypt(this.payload);
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decrypted));
          // fill object
          this.version = dis.readByte();
          this.digestA = SerialCodec.readByteArray(dis);
          this.digestB = SerialCodec.readByteArray(dis);
          // The record's poolGroup goes to the two-argument constructor and so lands in the cbo's
          // key field; the cbo's own poolGroup then comes from the stream.
          this.primary = new MasterdataCbo(this.id, this.poolGroup);
          this.primary.readFrom(dis);
          // The same cipher that decrypted the payload also decrypts each cbo's data.
          this.primary.unpackData(cipher, codec);
          this.secondary = new MasterdataCbo(this.id, this.poolGroup);
          this.secondary.readFrom(dis);
          this.secondary.unpackData(cipher, codec);
          // count
          this.count = SerialCodec.readVarInt(dis);
          // enabled
          this.enabledFlag = dis.readBoolean();
          // visible
          this.visibleFlag = dis.readBoolean();
          // set flag
          loaded = true;
          // Dropping the payload frees its buffer, but because loaded stays true, a new payload
          // exists only after pack.
          if (unload) {
            // free payload buffer
            this.payload = null;
          }
        }
      }
    } catch (Exception e) {
      // A failure part-way leaves earlier fields filled and loaded false, then surfaces as
      // AppException code 16.
      throw new AppException((short) 16, cipher, e, (byte) 3);
    }
  }

  @Override
  public int compareTo(final Object o) {
    if ((o == null) || !(o instanceof PoolRecord)) {
      return 0;
    }
    PoolRecord anotherEntry = (PoolRecord) o;
    // Example: timestamp 9 against 5 gives 1; null or another type gives 0.
    if (timestamp > anotherEntry.timestamp) {
      return 1;
    } else if (timestamp < anotherEntry.timestamp) {
      return -1;
    }
    return 0;
  }

}
