/*
 * Loads reply data from SQLite. The constructor fetches one ReplySynevel row for a synevel and
 * count number into a SegmentRecord, or null when no row exists. readReplies merges consecutive
 * rows of a caller-supplied cursor into BlockRecords by joining their data blobs.
 */
package app.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.synevel.Reply;
import entries.BlockRecord;
import entries.SegmentRecord;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReplySynevelLoader
{
    public final SQLiteDatabase db;
    public SegmentRecord reply;

    public ReplySynevelLoader(SQLiteDatabase db, int synevelUID, int countNo) throws Exception {
        this.db = db;
        String query = "SELECT * FROM ReplySynevel WHERE synevelUID = ? AND countNo = ?";
        String[] params = new String[] { String.valueOf(synevelUID), String.valueOf(countNo) };
        Cursor cursor = db.rawQuery(query, params);
        try {
            if (cursor.moveToFirst()) {
                // Columns are read by position from SELECT *, so this depends on the table's
                // column order: 2 through 8 hold version, customer, packet, part, old state,
                // status and the vector blob.
                short version = cursor.getShort(2);
                short customerNo = cursor.getShort(3);
                short packetNo = cursor.getShort(4);
                short partNo = cursor.getShort(5);
                byte oldState = (byte) cursor.getInt(6);
                short mvstatus = cursor.getShort(7);
                byte[] vector = cursor.getBlob(8);
                reply = new SegmentRecord(synevelUID, countNo, version, customerNo, packetNo, partNo, mvstatus, oldState, vector);
            } else {
                reply = null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The cursor must be sorted so that rows of one group are adjacent, and the caller closes it,
     * since only the buffer is closed here.
     */
    public final BlockRecord[] readReplies(Cursor cursor) throws Exception {
        // read data structure
        List<BlockRecord> list = new ArrayList<>();
        ByteArrayOutputStream capsule = new ByteArrayOutputStream();
        try {
            if (!cursor.moveToFirst()) {
                return new BlockRecord[0];  // no data
            }
            // last_synevel_uid 0 with last_count_no -1 means no group is pending yet.
            int last_synevel_uid = 0;
            int last_count_no = -1;
            short last_customer_no = -1;
            String last_pid_list_string = null;
            short last_packet_no = -1;
            int last_part_no = -1;
            Long last_event_uid = null;
            byte[] last_from_pid = null;

            while (!cursor.isAfterLast()) {
                int synevel_uid = cursor.getInt(0);
                int count_no = cursor.getInt(1);
                short customer_no = cursor.getShort(2);
                String pid_list_string = cursor.getString(3);

                // A group is a run of rows with the same synevel uid, count, customer and pid
                // list; its packet, part, event uid and from-pid come from its first row.
                if (
                    last_synevel_uid == synevel_uid &&
                    last_count_no == count_no &&
                    last_customer_no == customer_no &&
                    StringUtils2.equalsNullable(last_pid_list_string, pid_list_string)
                ) {
                    capsule.write(cursor.getBlob(6));
                } else {
                    // Example: rows (7,1,2,"a") with blob A, (7,1,2,"a") with B, then (7,2,2,"a")
                    // with C give two records, with data AB and C.
                    if (last_synevel_uid != 0 && last_count_no != -1) { // there is something to store
                        BlockRecord second = new BlockRecord(
                                last_customer_no,
                                last_packet_no,
                                last_part_no,
                                Reply.parsePids(last_pid_list_string),
                                capsule.toByteArray(),
                                last_event_uid,
                                last_from_pid
                        );
                        list.add(second);
                        capsule.close();
                        capsule = new ByteArrayOutputStream();
                    }
                    last_synevel_uid = cursor.getInt(0);
                    last_count_no = cursor.getInt(1);
                    last_customer_no = cursor.getShort(2);
                    last_pid_list_string = cursor.getString(3);
                    last_packet_no = cursor.getShort(4);
                    last_part_no = cursor.getInt(5);
                    capsule.write(cursor.getBlob(6));
                    last_event_uid = SerialCodec.bytesToNullableLong(cursor.getBlob(8));
                    last_from_pid = cursor.getBlob(9);
                }
                cursor.moveToNext();
            }
            // The group still pending when the loop ends is stored here, because no later row
            // triggers its flush.
            BlockRecord last = new BlockRecord(
                    last_customer_no,
                    last_packet_no,
                    last_part_no,
                    Reply.parsePids(last_pid_list_string),
                    capsule.toByteArray(),
                    last_event_uid,
                    last_from_pid);
            list.add(last);
        } finally {
            capsule.close();
        }
        // deliver the replies
        return list.toArray(new BlockRecord[0]);
    }
}
