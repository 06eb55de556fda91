/*
 * Fills a reply from its parts, copying the pid rows into the inherited pids array and decoding
 * nnumCount answers from answerBytes.
 */
package entries;

import app.synevel.Reply;
import app.serial.SerialCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class BlockRecord extends Reply {
    public BlockRecord(short qnum, short qctn, int nnumCount, byte[][] pids, byte[] answerBytes, Long inval, byte[] data) throws IOException {
        this.qnum = qnum;
        this.qctn = qctn;
        this.nnumCount = nnumCount;
        int pidsLength = pids.length;
        // The existing pids array must hold at least pids.length rows; the rows are shared, not
        // cloned.
        System.arraycopy(pids, 0, this.pids, 0, pidsLength);
        this.answers = new byte[this.nnumCount][];
        ByteArrayInputStream input = new ByteArrayInputStream(answerBytes);
        DataInputStream stream = new DataInputStream(input);

        // Reads the arrays in turn with SerialCodec; any extra bytes stay unread.
        for (int i = 0; i < this.nnumCount; i++) {
            this.answers[i] = SerialCodec.readByteArray(stream);
        }

        this.inval = inval;
        this.data = data;

    }
}
