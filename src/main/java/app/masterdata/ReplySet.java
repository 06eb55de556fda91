/*
 * Holds a reply set header whose mode, salt, mac, counters, timestamp and 64 pid slots travel
 * inside one encrypted content block. The full constructor builds that block and encrypts it with
 * a BlockCipher, and unpack decrypts it and refills the same fields in the same order, so the two
 * must change together. In non-zero mode the stored mac comes from apply, a keyed digest over the
 * resolver key, the salt and mcnt. writeHeader emits only muid, mcnt, seq and the ciphertext, so
 * qnum, pnum, qctn, qcta and flags are not part of that output.
 */
package app.masterdata;

import static app.serial.SerialCodec.readByteArray;
import static app.serial.SerialCodec.readDate;
import static app.serial.SerialCodec.readVarInt;
import static app.serial.SerialCodec.writeByteArray;
import static app.serial.SerialCodec.writeDate;
import static app.serial.SerialCodec.writeVarInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import app.masterdata.IncrementalDigest;
import cipher.ActionResolver;
import crypto.BlockCipher;
import app.error.AppException;
import app.records.ByteCodec;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import buffer.Digest;

/**
 * Reply set header with an encrypted content block.
 */
public class ReplySet implements ByteCodec {

    /**
     * Indexed by pid number 0 to 63; a null slot means that pid has no value.
     */
    public final byte[][] ppids = new byte[64][];
    public int muid;
    public int mcnt;
    public short qnum;
    public short pnum;
    public short qctn;
    public short qcta;
    public short seq;
    public byte flags;
    public byte[] cipherText;

    public byte mode;
    public byte[] salt;
    public byte[] mac;
    public int gcnt;
    public Date timestamp;
    public int pmid;
    public int pmc;

    /**
     * Keeps the given ciphertext as it is; mode, salt, mac, gcnt, timestamp, pmid, pmc and the pid
     * slots stay unset until unpack is called.
     */
    public ReplySet(int smid, int cnt, short qnum, short pnum, short qctn,
            short qcta, short seq, byte flags, byte[] cipherText) {
        this.muid = smid;
        this.mcnt = cnt;
        this.qnum = qnum;
        this.pnum = pnum;
        this.qctn = qctn;
        this.qcta = qcta;
        this.seq = seq;
        this.flags = flags;
        this.cipherText = cipherText;
    }

    /* (non-Javadoc)
     * @see ByteCodec#mode()
     */
    @Override
    public byte mode() {
        return mode;
    }

    /* (non-Javadoc)
     * @see ByteCodec#keyBytes()
     */
    @Override
    public byte[] keyBytes() {
        // The salt serves as the key bytes of the ByteCodec contract.
        return salt;
    }

    /* (non-Javadoc)
     * @see ByteCodec#ivBytes()
     */
    @Override
    public byte[] ivBytes() {
        // The stored mac serves as the IV bytes of the ByteCodec contract.
        return mac;
    }

    /* (non-Javadoc)
     * @see ByteCodec#apply(byte[])
     */
    @Override
    public byte[] apply(byte[] text) {
        // A null input yields null rather than a mac.
        if (text == null) {
            return null;
        }
        // Two-pass keyed digest (text ^ 0x36 with salt and counter, then
        // text ^ 0x5c with the first result), cut to half the digest length
        IncrementalDigest md = new Digest();
        byte[] mac = null;
        byte b = 0;
        // SIGNLEN is the digest length; the mac keeps only the first MACLEN = 10 bytes.
        int SIGNLEN = 20;
        int MACLEN = SIGNLEN / 2;
        int LENLEN = 2;
        md.reset(); // Prepare digest
        int i = 0;
        for (i = 0; i < text.length; i++) {
            b = text[i];
            b ^= 0x36;
            md.update(b);
        }
        md.update(salt);
        byte[] xbuf = new byte[LENLEN];
        // Only the low 16 bits of mcnt enter the digest, high byte first. For example, mcnt 300
        // gives the bytes 0x01 0x2C, and mcnt 70000 wraps to 4464 and gives 0x11 0x70.
        short len = (short) (mcnt);
        xbuf[0] = (byte) (len >>> 8);
        xbuf[1] = (byte) (len);
        md.update(xbuf);
        // Complete the First Pass
        byte[] tempDigest = md.digest();
        for (i = 0; i < text.length; i++) {
            b = text[i];
            b ^= 0x5c;
            md.update(b);
        }
        // The second pass hashes the 0x5c-masked text followed by the first-pass result, and
        // doFinal writes the outer digest into tempDigest, from which the mac is cut.
        md.update(tempDigest);
        md.doFinal(tempDigest, 0);
        mac = new byte[MACLEN];
        System.arraycopy(tempDigest, 0, mac, 0, MACLEN);
        return mac;
    }

    /**
     * Decrypts the content block and reads its fields.
     *
     * @param crypt
     * @throws AppException
     */
    public void unpack(BlockCipher crypt) throws AppException {
        try {
            // The read order below mirrors the write order in the full constructor: mode, salt,
            // mac, gcnt, timestamp, pmid, pmc, then exactly 64 pid arrays.
            byte[] content = crypt.decrypt(cipherText);
            ByteArrayInputStream bais = new ByteArrayInputStream(content);
            DataInputStream dais = new DataInputStream(bais);
            byte[] digest = SerialCodec.EMPTY_BYTES;
            this.mode = dais.readByte();
            this.salt = readByteArray(dais);
            this.mac = readByteArray(dais);
            this.gcnt = readVarInt(dais);
            this.timestamp = readDate(dais);
            this.pmid = readVarInt(dais);
            this.pmc = readVarInt(dais);
            for (int i = 0; i < 64; i++) {
                this.ppids[i] = readByteArray(dais);
            }
        } catch (Exception e) {
            throw new AppException((short) 14, crypt, e, (byte) 3);
        }
    }

    /**
     * Writes the header fields and the encrypted content.
     *
     * @param out
     * @return length of the encrypted content
     * @throws IOException
     */
    public int writeHeader(DataOutput out) throws IOException {
        // qnum, pnum, qctn, qcta and flags are not written here.
        writeVarInt(muid, out);
        writeVarInt(mcnt, out);
        writeVarInt(seq, out);
        writeByteArray(cipherText, out);
        // The returned count is the ciphertext length only and excludes the bytes written for the
        // three varints.
        return cipherText.length;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("replyset=[");
        sb.append("MUID=").append(muid);
        sb.append("; MCNT=").append(mcnt);
        sb.append("; QNUM=").append(qnum);
        sb.append("; PNUM=").append(pnum);
        sb.append("; QCTN=").append(qctn);
        sb.append("; QCTA=").append(qcta);
        sb.append("; FLAG=").append(flags);
        sb.append("; GCNT=").append(gcnt);
        // A missing timestamp prints as 0.
        sb.append("; CDAT=").append((timestamp != null) ? timestamp.getTime() : 0);
        sb.append("; PMID=").append(pmid);
        sb.append("; PMC=").append(pmc);
        if (ppids != null) {
            for (int i = 0; i < 64; i++) {
                if (ppids[i] != null) {
                    sb.append("; PPID").append(i).append('=');
                    sb.append(StringUtils2.bytesToArrayString(ppids[i]));
                }
            }
            sb.append(']');
        }
        return sb.toString();
    }

    public ReplySet(BlockCipher crypt, int smid, short smseq, int mcnt, int gcnt, Date contentDate, int pmid, int pmc, byte[][] ppids,
    		ActionResolver resolver, byte mode, byte[] salt) throws IOException {
        this.muid = smid;
        this.mcnt = mcnt;
        this.seq = smseq;
        this.flags = 0;
        // Sets built by this constructor always carry qnum and pnum -2 and zero flags, qcta and
        // qctn.
        this.qnum = (short) -2;
        this.pnum = (short) -2;
        this.qcta = 0;
        this.qctn = 0;
        this.mode = mode; 
        // Mode 0 stores an empty salt and mac and never calls apply. In any other mode, apply
        // reads this.salt and this.mcnt, so both are assigned before the mac is computed.
        if (mode == 0) {
        	this.salt = new byte[0];
        	this.mac = new byte[0];
        }
        else {
            this.salt = salt;
            this.mac = apply(resolver.key);
        }
        this.gcnt = gcnt;
        this.timestamp = contentDate;
        this.pmid = pmid;
        this.pmc = pmc;
        // A ppids array longer than 64 throws IndexOutOfBoundsException. A shorter one leaves the
        // remaining slots null, and those slots are still written below.
        System.arraycopy(ppids, 0, this.ppids, 0, ppids.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] digest = SerialCodec.EMPTY_BYTES;
        dos.writeByte(this.mode);
        writeByteArray(this.salt, dos);
        writeByteArray(this.mac, dos);
        writeVarInt(this.gcnt, dos);
        writeDate(this.timestamp, dos);
        writeVarInt(this.pmid, dos);
        writeVarInt(this.pmc, dos);
        for (int i = 0; i < 64; i++) {
        	byte[] ppid = this.ppids[i];
            writeByteArray(ppid, dos);
         }
        // Only the encrypted form of the content is kept. muid, mcnt and seq go outside it through
        // writeHeader.
        cipherText = crypt.encrypt(baos.toByteArray());
    }

    /**
     * The pid slots are copied into this instance's own array, but the byte arrays inside them,
     * cipherText, salt, mac and timestamp are shared with the source.
     */
    public ReplySet(ReplySet set) {
        this.muid = set.muid;
        this.mcnt = set.mcnt;
        this.qnum = set.qnum;
        this.pnum = set.pnum;
        this.qcta = set.qcta;
        this.qctn = set.qctn;
        this.flags = set.flags;
        this.seq = set.seq;
        this.cipherText = set.cipherText;
        this.mode = set.mode;
        this.salt = set.salt;
        this.mac = set.mac;
        this.gcnt = set.gcnt;
        this.timestamp = set.timestamp;
        this.pmid = set.pmid;
        this.pmc = set.pmc;
        System.arraycopy(set.ppids, 0, this.ppids, 0, set.ppids.length);
    }

}
