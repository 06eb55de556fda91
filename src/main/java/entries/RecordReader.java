/*
 * Reads an error record from a DataInput in a fixed order: time, module uid, code, message, class
 * name, severity, then the two trace line arrays.
 */
package entries;

import app.synevel.ErrorRecord;
import app.serial.SerialCodec;

import java.io.DataInput;
import java.io.IOException;

public final class RecordReader extends ErrorRecord {
    public void readFrom(DataInput input) throws IOException {
        this.time = SerialCodec.readVarLong(input);
        this.moduleUid = SerialCodec.readVarInt(input);
        this.code = (short) SerialCodec.readVarInt(input);
        this.message = SerialCodec.readString(input);
        this.className = SerialCodec.readString(input);
        this.severity = input.readByte();
        // Fills only as many lines as itrcLines and etrcLines already hold; no line count is read
        // from the input.
        int length = this.itrcLines.length;

        int i;
        for (i = 0; i < length; i++) {
            this.itrcLines[i] = SerialCodec.readString(input);
        }

        length = this.etrcLines.length;

        for (i = 0; i < length; i++) {
            this.etrcLines[i] = SerialCodec.readString(input);
        }

    }
}
