/*
 * Holds one keyed entry with a long value, a timestamp and a validity flag. The stream constructor
 * reads key, value, timestamp and valid in the order RecordTable.write emits them.
 */
package app.records;

import java.io.DataInput;
import java.io.IOException;

import app.serial.SerialCodec;

public class Record
{
   public long value;
   public long key;
   public long timestamp;
   public boolean valid;

   public Record(long key_, long value_, long timestamp_, boolean valid_)
   {
      key = key_;
      value = value_;
      timestamp = timestamp_;
      valid = valid_;
   }

   public Record(DataInput in)
      throws IOException
   {
      key = SerialCodec.readVarLong(in);
      value = SerialCodec.readVarLong(in);
      timestamp = SerialCodec.readVarLong(in);
      valid = in.readBoolean();
   }
}
