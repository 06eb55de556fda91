/*
 * Wraps a DataInput and, after each successful read, reports the bytes it consumed to a SyncQoS
 * counter through onBytesTransferred. Fixed-size reads report their primitive width of 1, 2, 4 or
 * 8 bytes. String reads report the length of the returned string re-encoded in the platform
 * default charset, and skipBytes reports how many bytes were actually skipped. Both readFully
 * forms copy in chunks of at most 8192 bytes, so the counter grows step by step during a large
 * read. A null counter makes every method a plain pass-through.
 */
package app.io;

import app.sync.qos.SyncQoS;

import java.io.DataInput;
import java.io.IOException;

public class CountingDataInput implements DataInput
{
    public DataInput source;
    public SyncQoS byteCounter;

    public CountingDataInput(DataInput source, SyncQoS byteCounter)
    {
        this.source = source;
        this.byteCounter = byteCounter;
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        // The count is reported only after the source read returns, so a read that throws reports
        // nothing.
        boolean val = this.source.readBoolean();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(1);

        return val;
    }

    @Override
    public byte readByte() throws IOException
    {
        byte val = this.source.readByte();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(1);

        return val;
    }

    @Override
    public char readChar() throws IOException
    {
        char val = this.source.readChar();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(2);

        return val;
    }

    @Override
    public double readDouble() throws IOException
    {
        double val = this.source.readDouble();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(8);

        return val;
    }

    @Override
    public float readFloat() throws IOException
    {
        float val = this.source.readFloat();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(4);

        return val;
    }

    @Override
    public void readFully(byte[] p) throws IOException
    {
        int i = 0;
        int l = p.length;
        while (l > 0) {
            int chunk = l >= 8192 ? 8192 : l;
            byte[] pc = new byte[chunk];
            this.source.readFully(pc);

            if (this.byteCounter != null)
                this.byteCounter.onBytesTransferred(chunk);

            System.arraycopy(pc, 0,p,i,chunk);
            i += chunk;
            l -= chunk;
        }
    }

    @Override
    public int readInt() throws IOException
    {
        int val = this.source.readInt();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(4);

        return val;
    }

    @Override
    public String readLine() throws IOException
    {
        // Reports nothing for a null result at end of input; the count is the default-charset
        // length of the returned text, so the line terminator is not included.
        String val = this.source.readLine();

        if (this.byteCounter != null && val != null)
            this.byteCounter.onBytesTransferred(val.getBytes().length);

        return val;
    }

    @Override
    public long readLong() throws IOException
    {
        long val = this.source.readLong();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(8);

        return val;
    }

    @Override
    public short readShort() throws IOException
    {
        short val = this.source.readShort();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(2);

        return val;
    }

    @Override
    public String readUTF() throws IOException
    {
        // Counts the default-charset length of the decoded string, not the source's encoded form
        // with its two-byte length prefix.
        String val = this.source.readUTF();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(val.getBytes().length);

        return val;
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        int val = this.source.readUnsignedByte();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(1);

        return val;
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        int val = this.source.readUnsignedShort();

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(2);

        return val;
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        // The source may skip fewer than n bytes, so its return value is what gets counted.
        int val = this.source.skipBytes(n);

        if (this.byteCounter != null)
            this.byteCounter.onBytesTransferred(val);

        return val;
    }

    @Override
    public void readFully(byte[] p, int off, int len) throws IOException
    {
        int i = 0;
        int l = len;
        while (l > 0) {
            int chunk = l >= 8192 ? 8192 : l;
            byte[] pc = new byte[chunk];
            this.source.readFully(pc, 0, chunk);

            if (this.byteCounter != null)
                this.byteCounter.onBytesTransferred(chunk);

            System.arraycopy(pc, 0,p,off + i,chunk);
            i += chunk;
            l -= chunk;
        }
    }

}
