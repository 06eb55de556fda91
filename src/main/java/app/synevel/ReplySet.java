package app.synevel;

import app.records.ByteCodec;
import app.util3.StringUtils2;
import buffer.Digest;
import app.model.ReplyRecord;

import java.util.Date;

/**
 * ReplySet holds the values of a replyset.
 */
public class ReplySet implements ByteCodec {

  /**
   * the muidId parameter value
   */
  public int  muid;

  /**
   * the mcntId parameter value
   */
  public int mcnt;

  /**
   * the qnumId parameter value
   */
  public short qnum;

  /**
   * the pnumId parameter value
   */
  public short pnum;

  /**
   * the qctnId parameter value
   */
  public short qctn;

  /**
   * the qctaId parameter value
   */
  public short qcta;

  /**
   * the nnumId parameter value
   */
  public short nnum;

  /**
   * the flagId parameter value
   */
  public byte flag;

  /**
   * the restrict parameter value
   */
  public byte[] payload;

  /**
   * the PPID values by index
   */
  public final byte[][] ppids = new byte[64][];

  /**
   * the value returned by mode()
   */
  public byte auth;

  /**
   * the key used by apply()
   */
  public byte[] key;

  /**
   * the value returned by ivBytes()
   */
  public byte[] mac;

  /**
   * the GCNT value
   */
  public int  gcnt;

  /**
   * the CDAT value
   */
  public Date cdate;

  /**
   * the PMID value
   */
  public int pmid;

  /**
   * the PMC value
   */
  public int pmc;

  /**
   * Constructs a new instance through duplication
   * @param other the instance to be duplicated
   */
  public ReplySet(ReplySet other) {
    // Copies fields one by one; payload, key, mac and cdate are shared references with the source,
    // not fresh copies.
    this.muid = other.muid;
    this.mcnt = other.mcnt;
    this.qnum = other.qnum;
    this.pnum = other.pnum;
    this.qcta = other.qcta;
    this.qctn = other.qctn;
    this.flag = other.flag;
    this.nnum = other.nnum;
    this.payload = other.payload;
    this.auth = other.auth;
    this.key = other.key;
    this.mac = other.mac;
    this.gcnt = other.gcnt;
    this.cdate = other.cdate;
    this.pmid = other.pmid;
    this.pmc = other.pmc;
    // Copies the slot references of the 64-entry ppids table, so both instances point at the same
    // per-index arrays.
    System.arraycopy(other.ppids, 0, this.ppids, 0, other.ppids.length);
  }

  /**
   * Constructs a new instance
   */
  public ReplySet(int muidId, int mcntId, short qnumId, short pnumId,
                  short qctnId, short qctaId, short nnumId, byte flagId,
                  byte[] restrict) {
    // Only the reply header fields are set here; auth, key, mac, gcnt, cdate, pmid, pmc and ppids
    // keep their defaults until assigned.
    this.muid = muidId;
    this.mcnt = mcntId;
    this.qnum = qnumId;
    this.pnum = pnumId;
    this.qctn = qctnId;
    this.qcta = qctaId;
    this.nnum = nnumId;
    this.flag = flagId;
    this.payload = restrict;
  }

  /**
   * Constructs a new instance
   * @param record the data source
   */
  public ReplySet(ReplyRecord record) {
    // Takes the same header fields as the value constructor from the record; the remaining fields
    // stay at their defaults.
    this.muid = record.muid;
    this.mcnt = record.mcnt;
    this.qnum = record.qnum;
    this.pnum = record.pnum;
    this.qctn = record.qctn;
    this.qcta = record.qcta;
    this.nnum = record.nnum;
    this.flag = record.flag;
    this.payload = record.payload;
  }

  @Override
  public byte[] apply(byte[] buf) {
    // keyed digest over the key and the reply count, computed in an inner
    // and an outer pass
    Digest dgst = new Digest();

    // Inner pass: each byte of buf XOR 0x36, then key, then the low 16 bits of mcnt in big-endian
    // order.
    dgst.reset();
    for (int i = 0; i < buf.length; i++) {
      dgst.update((byte)(buf[i]^0x36));
    }
    dgst.update(key);
    byte[] buf2 = new byte[2];

    // Only the low two bytes of mcnt enter the digest, so counts that differ by a multiple of
    // 65536 produce the same input.
    buf2[0] = (byte)(mcnt>>>8);
    buf2[1] = (byte)mcnt;
    dgst.update(buf2);
    byte[] buf3 = dgst.digest();

    // Outer pass: each byte of buf XOR 0x5C, followed by the inner digest; this assumes digest()
    // has reset the Digest.
    for (int i = 0; i < buf.length; i++) {
      dgst.update((byte)(buf[i]^0x5C));
    }
    dgst.update(buf3);
    // The outer result overwrites buf3 in place, so buf3 must be at least as long as the digest
    // output.
    dgst.doFinal(buf3, 0);

    // The result is truncated to 10 bytes, so the digest must produce at least 10 bytes or
    // arraycopy throws.
    byte[] buf4 = new byte[10];
    // keep the first 10 bytes only
    System.arraycopy(buf3, 0, buf4, 0, 10);

    return(buf4);
  }

  @Override
  public byte mode() {
    return(auth);
  }

  @Override
  public byte[] keyBytes() {
    return(key);
  }

  @Override
  public byte[] ivBytes() {
    return(mac);
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer(256);

    // A null cdate prints as 0 instead of throwing.
    buf.append("replyset=[MUID=").append(muid).
      append("; MCNT=").append(mcnt).
      append("; QNUM=").append(qnum).
      append("; PNUM=").append(pnum).
      append("; QCTN=").append(qctn).
      append("; QCTA=").append(qcta).
      append("; FLAG=").append(flag).
      append("; GCNT=").append(gcnt).
      append("; CDAT=").append(cdate != null? cdate.getTime(): 0L).
      append("; PMID=").append(pmid).
      append("; PMC=").append(pmc);
    if (ppids != null) {
      for (int i = 0; i < ppids.length; i++) {
        if (ppids[i] != null) {
          buf.append("; PPID"+i+"=").append(StringUtils2.bytesToHex(ppids[i]));
        }
      }
      // The closing bracket is appended only inside the ppids check; ppids is final and always
      // set, so it is always added.
      buf.append(']');
    }

    return(buf.toString());
  }
}
