/*
 * Builds a question from its parts. Number and points come from the arguments, points media
 * holders are read one by one from the serialized pids bytes with SerialCodec, and inval becomes
 * the secret.
 */
package entries;

import app.imagecodec.CacheHolder;
import app.synevel.Question;
import app.serial.SerialCodec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class IndexRecord extends Question {
    public IndexRecord(short nnum, int pnumCount, byte[] pids, byte[] inval) throws IOException {
        this.number = nnum;
        this.points = pnumCount;
        this.media = new CacheHolder[this.points];
        ByteArrayInputStream input = new ByteArrayInputStream(pids);
        DataInputStream stream = new DataInputStream(input);

        for (int index = 0; index < this.points; index++) {
            this.media[index] = new CacheHolder(SerialCodec.readByteArray(stream));
        }

        this.secret = inval;

    }
}
