/*
 * Carries one pool master-data record. Its text filters and description travel as bytes that an
 * ActionResolver produces with a per-field IV, and its domain object travels as serialized,
 * cipher-encrypted data. initialize serializes and encrypts a domain object, and writeTo fills any
 * missing field bytes and streams the record. readFrom followed by decryptFilters and unpackData
 * reverses this. The key and the encryption parameters are not part of the stream, so a caller
 * sets them separately, and apply derives a 10-byte tag from given bytes, the IV, the pool group
 * and the key.
 */
package app.masterdata;

import crypto.BlockCipher;
import app.dispatch.TextBuilder;
import app.error.AppException;
import app.records.ByteCodec;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import buffer.Digest;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import security.CryptoContext;
import cipher.ActionResolver;

/**
 * Master data record of a pool, with encrypted filter fields and an
 * encrypted data payload.
 */
public class MasterdataCbo implements ByteCodec {

  /**
   * Shared by every instance: initialize and unpackData both pass this one context to SerialCodec.
   */
  public static final CryptoContext codec = new CryptoContext();

  
  /**
   * Pool ID.
   */
  public final long poolId;

  /**
   * Pool group name.
   */
  public String poolGroup;

  /**
   * Pool item key or moniker of the pool.
   */
  public String key;

  /**
   * Text filters, stored encrypted.
   */
  public String filter1;
  public String filter2;
  public String filter3;
  public String description;

  /**
   * Long filters.
   */
  public Long filter4;
  public Long filter5;
  public Long filter6;

  /**
   * Encryption parameters that applies to payload.
   */
  public byte encryptionAlgorithm;
  /**
   * This array is also the base of the per-field IVs: suffix byte 1, 2, 3 or 4 is appended for
   * filter1, filter2, filter3 and description respectively.
   */
  public byte[] encryptionIV;
  public byte[] encryptionHMAC;
  
  /**
   * Encrypted filter1, filter2, filter3 and description fields.
   */
  public byte[] encryptedFilter1;
  public byte[] encryptedFilter2;
  public byte[] encryptedFilter3;
  public byte[] encryptedDescription;

  /**
   * Optional domain data object in binary form.
   */
  public byte[] data;

  /**
   * De-serialized domain data object.
   */
  public Object dataObject;

  public MasterdataCbo(final long id) {
    super();
    this.poolId = id;
  }

  public MasterdataCbo(final long id, final String key) {
    super();
    this.poolId = id;
    this.key = key;
  }

  public MasterdataCbo(final long id, final String group, final String key, final String filter1, final String filter2,
      final String filter3, final Long filter4, final Long filter5, final Long filter6, final String description,
      final byte encryptionAlgorithm, final byte[] encryptionIV, final byte[] encryptionHMAC, final byte[] data) {
    super();
    this.poolId = id;
    this.poolGroup = group;
    this.key = key;
    this.filter1 = filter1;
    this.filter2 = filter2;
    this.filter3 = filter3;
    this.filter4 = filter4;
    this.filter5 = filter5;
    this.filter6 = filter6;
    this.description = description;
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.encryptionIV = encryptionIV;
    this.encryptionHMAC = encryptionHMAC;
    this.data = data;
  }

  /**
   * mode, keyBytes and ivBytes expose encryptionAlgorithm, encryptionIV and encryptionHMAC
   * respectively through the ByteCodec interface.
   */
  @Override
  public byte mode() {
    return encryptionAlgorithm;
  }

  @Override
  public byte[] keyBytes() {
    return encryptionIV;
  }

  @Override
  public byte[] ivBytes() {
    return encryptionHMAC;
  }

  /**
   * Two-pass hash using the HMAC pad bytes 0x36 and 0x5c: the inner pass hashes m XOR 0x36
   * followed by encryptionIV and the UTF-8 pool group and key, and the outer pass hashes m XOR
   * 0x5c followed by that inner result.
   */
  @Override
  public byte[] apply(byte[] m) {
    var digest = new Digest();
    digest.reset();
    // m must be non-null; an empty m leaves only the IV, group and key in the inner pass.
    for (int i = 0; i < m.length; i++) {
      digest.update((byte) (m[i] ^ 0x36));
    }
    digest.update(encryptionIV);
    digest.update(StringUtils2.utf8Bytes(poolGroup));
    digest.update(StringUtils2.utf8Bytes(key));
    // perform outer hash computation
    byte[] k0 = digest.digest();
    for (int i = 0; i < m.length; i++) {
      digest.update((byte) (m[i] ^ 0x5c));
    }
    digest.update(k0);
    digest.doFinal(k0, 0);
    // Only the first 10 bytes of the outer result are kept, so the digest must produce at least 10
    // bytes or arraycopy throws.
    var r = new byte[10];
    System.arraycopy(k0, 0, r, 0, 10);
    return r;
  }

  /**
   * Decrypt filter values.
   * 
   * @param codec
   * @param isJson
   */
  public void decryptFilters(ActionResolver codec, boolean isJson) {
    // The suffix bytes 1 to 4 must match those used in writeTo, or a field would be read with a
    // different IV than it was written with.
    filter1 = codec.transformToString(encryptedFilter1, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 1)); 
    filter2 = codec.transformToString(encryptedFilter2, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 2)); 
    filter3 = codec.transformToString(encryptedFilter3, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 3)); 
    description = codec.transformToString(encryptedDescription, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 4)); 
    if (isJson) {
      filter1 = StringUtils2.unwrapString(filter1);
      filter2 = StringUtils2.unwrapString(filter2);
      filter3 = StringUtils2.unwrapString(filter3);
      description = StringUtils2.unwrapString(description);
    }
  }

  /**
   * Decrypt the data and de-serialize it into the local data object.
   * 
   * @param cipher
   * @throws AppException 
   */
  public void unpackData(BlockCipher cipher, ActionResolver extCodec)
      throws AppException {
    try {
      // The outer cipher layer comes off first; the result is then deserialized with the shared
      // codec and this record's encryptionIV, the reverse of the order initialize uses.
      byte[] result = cipher.decrypt(data);
      dataObject = SerialCodec.secureBytesToObject(result, extCodec, codec, encryptionIV);
    } catch (Exception e) {
      // A failure in either step surfaces as AppException code 16, with the cipher and cause
      // attached.
      throw new AppException((short) 16, cipher, e, (byte) 3);
    }
  }

  /**
   * Read object from data input.
   * 
   * @param in
   * @throws IOException 
   */
  public void readFrom(final DataInput in) 
      throws IOException {
    // Field order must mirror writeTo exactly: group, three filter byte arrays, three nullable
    // longs, description bytes, then data. key and the plain filter strings are not read.
    poolGroup = SerialCodec.readString(in);
    encryptedFilter1 = SerialCodec.readByteArray(in);
    encryptedFilter2 = SerialCodec.readByteArray(in);
    encryptedFilter3 = SerialCodec.readByteArray(in);
    filter4 = SerialCodec.readNullableLong(in);
    filter5 = SerialCodec.readNullableLong(in);
    filter6 = SerialCodec.readNullableLong(in);
    encryptedDescription = SerialCodec.readByteArray(in);
    data = SerialCodec.readByteArray(in);
    // encryption params are not in byte buffer
  }
  
  /**
   * Write object to data output.
   * @param out
   * @param extCodec
   * @throws IOException 
   */
  public void writeTo(final DataOutput out, final ActionResolver extCodec)
      throws IOException {
    // Field bytes are produced only when the plain value is set and no bytes exist yet. A record
    // read by readFrom is therefore rewritten with its original bytes, and changing filter1 after
    // bytes exist does not refresh encryptedFilter1.
    if (filter1 != null && (encryptedFilter1 == null)) {
      encryptedFilter1 = extCodec.decryptFromString(filter1, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 1));
    }
    if (filter2 != null && (encryptedFilter2 == null)) {
      encryptedFilter2 = extCodec.decryptFromString(filter2, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 2));
    }
    if (filter3 != null && (encryptedFilter3 == null)) {
      encryptedFilter3 = extCodec.decryptFromString(filter3, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 3));
    }
    if (description != null && (encryptedDescription == null)) {
      encryptedDescription = extCodec.decryptFromString(description, StringUtils2.copyWithAppendedByte(encryptionIV, (byte) 4));
    }
    SerialCodec.writeString(poolGroup, out);
    SerialCodec.writeByteArray(encryptedFilter1, out);
    SerialCodec.writeByteArray(encryptedFilter2, out);
    SerialCodec.writeByteArray(encryptedFilter3, out);
    SerialCodec.writeNullableLong(filter4, out);
    SerialCodec.writeNullableLong(filter5, out);
    SerialCodec.writeNullableLong(filter6, out);
    SerialCodec.writeByteArray(encryptedDescription, out);
    SerialCodec.writeByteArray(data, out);
  }

  /**
   * Initialize the cbo object with data. The data is serialized and encrypted.
   * If error occurs, the error code is reported. 
   * 
   * @param group app group name
   * @param filter1
   * @param filter2
   * @param filter3
   * @param filter4
   * @param filter5
   * @param filter6
   * @param description
   * @param data
   * @param cipher
   * @param extCodec
   * @throws AppException
   */
  public void initialize(final String group, final String filter1, final String filter2, final String filter3,
      final Long filter4, final Long filter5, final Long filter6, final String description, final Object data,
      final BlockCipher cipher, final ActionResolver extCodec) {
    // encryptionIV must already be set, since it feeds the serialization step here and later the
    // per-field IVs in writeTo.
    try {
      this.poolGroup = group;
      this.filter1 = filter1;
      this.filter2 = filter2;
      this.filter3 = filter3;
      this.filter4 = filter4;
      this.filter5 = filter5;
      this.filter6 = filter6;
      this.description = description;
      // perform local byte level encryption as a 
      // final layer of protection
      byte[] result = SerialCodec.non_secy(data, extCodec, codec, encryptionIV);
      // The domain object is wrapped twice, by SerialCodec and then by the block cipher;
      // dataObject keeps the original so it need not be unpacked again.
      this.data = cipher.encrypt(result);
      this.dataObject = data;
    } catch (Exception e) {
      // Failures raise AppException code 19, distinct from the code 16 used when unpacking.
      throw new AppException((short) 19, cipher, e, (byte) 3);
    }
  }

  @Override
  public String toString() {
    // Plain filters print as null until decryptFilters or initialize sets them; the IV and HMAC
    // appear as hex.
    StringBuffer buffer = TextBuilder.of("MasterdataCBO [poolId=");
    buffer.append(poolId);
    buffer.append(", ");
    buffer.append("poolGroup=").append(poolGroup);
    buffer.append(", ");
    buffer.append("key=").append(key);
    buffer.append(", ");
    buffer.append("filter1=").append(filter1);
    buffer.append(", ");
    buffer.append("filter2=").append(filter2);
    buffer.append(", ");
    buffer.append("filter3=").append(filter3);
    buffer.append(", ");
    buffer.append("filter4=").append(filter4);
    buffer.append(", ");
    buffer.append("filter5=").append(filter5);
    buffer.append(", ");
    buffer.append("filter6=").append(filter6);
    buffer.append(", ");
    buffer.append("description=").append(description);
    buffer.append(", ");
    buffer.append("encryptionAlgorithm=").append(encryptionAlgorithm);
    buffer.append(", ");
    buffer.append("encryptionIV=").append(StringUtils2.bytesToHex(encryptionIV));
    buffer.append(", ");
    buffer.append("encryptionHMAC=").append(StringUtils2.bytesToHex(encryptionHMAC));
    buffer.append(", ");
    // Only the data length is shown, with -1 standing for absent data.
    buffer.append("data=").append(data == null ? -1 : data.length);
    buffer.append("]");
    return buffer.toString();
  }
}
