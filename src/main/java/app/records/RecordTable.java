/*
 * Keeps Record objects in a Hashtable keyed by a Long of each record's key, and serializes them as
 * SerialCodec varints. write emits version, revision, count, then key, value, timestamp and valid
 * per record, the same order the stream constructor reads back. writeFiltered puts a different
 * layout between two marker bytes and leaves out the valid flag, so the stream constructor cannot
 * read its output.
 */
package app.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.serial.SerialCodec;

public class RecordTable
{
   public final Hashtable records = new Hashtable();

   public int version;
   public int revision;

   /**
    * The arguments take revision first and version second.
    */
   public RecordTable(int revision_, int version_)
   {
      version = version_;
      revision = revision_;
   }

   /**
    * Zeros the timestamp of each record in place; keys, values and validity are left unchanged.
    */
   public void clearTimestamps()
   {
      final Enumeration recordTimestamps = records.elements();
      while (recordTimestamps.hasMoreElements())
      {
         final Record record = (Record) recordTimestamps.nextElement();
         record.timestamp = 0;
      }
   }

   public void write(DataOutput out)
      throws IOException
   {
      SerialCodec.writeVarInt(version, out);
      SerialCodec.writeVarInt(revision, out);
      SerialCodec.writeVarInt(records.size(), out);
      final Enumeration pairs = records.elements();
      while (pairs.hasMoreElements())
      {
         final Record record = (Record) pairs.nextElement();
         SerialCodec.writeVarLong(record.key, out);
         SerialCodec.writeVarLong(record.value, out);
         SerialCodec.writeVarLong(record.timestamp, out);
         out.writeBoolean(record.valid);
      }
   }

   public RecordTable(DataInput in)
      throws IOException
   {
      version = SerialCodec.readVarInt(in);
      revision = SerialCodec.readVarInt(in);
      // A later record with a duplicate key overwrites the earlier one, so the table can end up
      // smaller than recordCount.
      final int recordCount = SerialCodec.readVarInt(in);
      for (int i_ = 0; i_ < recordCount; i_++)
      {
         final Record record = new Record(in);
         Object key = new Long(record.key);
         records.put(key, record);
      }
   }

   public void writeFiltered(DataOutput os, boolean includeInvalid)
      throws IOException
   {
      final byte[] filteredEntries = SerialCodec.EMPTY_BYTES;
      os.writeByte(72);
      // The first pass counts the records the second pass will write, so the table must not change
      // between the two loops or the count prefix and the entries disagree. With includeInvalid
      // false, only valid records count.
      int count = 0;
      final Enumeration identifyingRecords = records.elements();
      while (identifyingRecords.hasMoreElements())
      {
         final Record entry = (Record) identifyingRecords.nextElement();
         if (entry.valid || includeInvalid)
            count++;
      }
      SerialCodec.writeVarInt(count, os);
      final Enumeration entries = records.elements();
      while (entries.hasMoreElements())
      {
         final Record entry = (Record) entries.nextElement();
         if (entry.valid || includeInvalid)
         {
            SerialCodec.writeVarLong(entry.key, os);
            SerialCodec.writeVarLong(entry.value, os);
            SerialCodec.writeVarLong(entry.timestamp, os);
         }
      }
      os.writeByte(73);
   }

   public void put(long key_, long identification_, long timestamp_)
   {
      // A record with an existing key is replaced, and the new record is always stored as valid.
      records.put(new Long(key_), new Record(key_, identification_, timestamp_, true));
   }
}
