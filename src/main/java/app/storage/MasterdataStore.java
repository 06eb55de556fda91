/*
 * Stores masterdata entries in the Masterdata table, one entry per poolId and key, with the data
 * payload split over chunk rows. The first row, dataChunkNum 0, also carries the pool group, six
 * filters, description and encryption fields. writeMasterdata replaces all rows of an entry, and
 * readMasterdata puts the attributes and the joined payload back together. query builds a SELECT
 * over chunk 0 rows from QueryOptions and Condition objects and turns each row into a
 * MasterdataCbo or a Hashtable through readRow. readAcks reads the MasterdataAck table into an
 * array.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;



import app.files.ChunkSplitter;
import app.masterdata.MasterdataAck;
import app.masterdata.MasterdataCbo;
import app.synevel.Variable;
import app.query.Condition;
import app.query.QueryOptions;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class MasterdataStore {

    public final SQLiteDatabase database;

    public MasterdataStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The cursor must sit on a row from query; the column positions follow SELECT * in the
     * fetchAll case and the column list query builds otherwise.
     */
    public final Object readRow(Cursor cursor, QueryOptions queryOptions, String key, long poolId) throws Exception {
        Object obj = null;
        if (queryOptions.fetchAll) {
            // entries split over several chunks are read again as a whole
            if (cursor.getInt(15) > 1) {
                obj = readMasterdata(poolId, key);
            } else {
                // Positions follow the Masterdata table's column order: 1 poolGroup, 3 to 5 the
                // text filters, 6 to 8 the number filters, 9 description, 10 to 12 encryption, 13
                // data.
                String poolGroup = cursor.getString(1);
                String filter1 = cursor.getString(3);
                String filter2 = cursor.getString(4);
                String filter3 = cursor.getString(5);
                Long filter4 = readNullableLong(cursor, 6);
                Long filter5 = readNullableLong(cursor, 7);
                Long filter6 = readNullableLong(cursor, 8);
                String description = cursor.getString(9);
                byte encryptionAlgorithm = (byte) cursor.getInt(10);
                byte[] encryptionIV = cursor.getBlob(11);
                byte[] encryptionHMAC = cursor.getBlob(12);
                byte[] data = cursor.getBlob(13);
                obj = new MasterdataCbo(
                        poolId,
                        poolGroup,
                        key,
                        filter1,
                        filter2,
                        filter3,
                        filter4,
                        filter5,
                        filter6,
                        description,
                        encryptionAlgorithm,
                        encryptionIV,
                        encryptionHMAC,
                        data
                );
            }
        } else {

            // Columns follow the select query built: key at 0, then the set filters in ascending
            // number, then description. With filters 2 and 5 and the description set, filter2 is
            // column 1, filter5 column 2 and description column 3.
            int col = 1;
            Hashtable hashtable = new Hashtable();
            hashtable.put("key", key);

            for (int i = 0; i < 3; i++) {
                if (queryOptions.isFilterSet(i + 1)) {
                    String text = cursor.getString(col);
                    // A null text filter is left out of the table rather than stored, since
                    // Hashtable takes no null values.
                    if (text != null) {
                        hashtable.put("filter" + (i + 1), text);
                    }
                    col++;
                }
            }

            for (int i = 0; i < 3; i++) {
                if (queryOptions.isFilterSet(i + 4)) {
                    Long value = new Long(cursor.getLong(col));
                    // Hashtable takes no null values, so an unset (zero) filter is left out
                    if (value.longValue() != 0L) {
                        hashtable.put("filter" + (i + 4), value);
                    }
                    col++;
                }
            }

            // Description is read at whatever col has reached after the set filters.
            if (queryOptions.fetchDescription) {
                String description = cursor.getString(col);
                if (description != null) {
                    hashtable.put("description", description);
                }
            }

            obj = hashtable;
        }
        return obj;
    }

    public final Long readNullableLong(Cursor cursor, int index) {
        long value = cursor.getLong(index);
        // getLong reads a SQL NULL as 0, so both NULL and a stored 0 come back as null; e.g. a
        // filter4 never set gives null, and 42 gives 42.
        return value == 0L ? null : new Long(value);
    }

    public void deleteMasterdata(long poolId, String key) throws Exception {
        String[] args = new String[]{String.valueOf(poolId), key};
        // Removes every chunk row of the entry, whatever its chunk number.
        this.database.delete("Masterdata", "poolId = ? AND key = ?", args);
    }

    public MasterdataCbo readMasterdata(long poolId, String key) throws Exception {
        String[] cursorQueryArgs = new String[]{String.valueOf(poolId), key};
        // The attributes come from the first row only, because writeMasterdata stores them on
        // chunk 0 alone.
        Cursor cursor = database.rawQuery("SELECT * FROM Masterdata WHERE poolId = ? AND key = ? ORDER BY dataChunkNum", cursorQueryArgs);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        MasterdataCbo dataTransfer = null;

        try {
            if (cursor.moveToFirst()) {
                String poolGroup = cursor.getString(1);
                String filter1 = cursor.getString(3);
                String filter2 = cursor.getString(4);
                String filter3 = cursor.getString(5);
                Long filter4 = this.readNullableLong(cursor, 6);
                Long filter5 = this.readNullableLong(cursor, 7);
                Long filter6 = this.readNullableLong(cursor, 8);
                String description = cursor.getString(9);
                byte encryptionAlgorithm = (byte) cursor.getInt(10);
                byte[] encryptionIV = cursor.getBlob(11);
                byte[] encryptionHMAC = cursor.getBlob(12);

                while (!cursor.isAfterLast()) {
                    byte[] data = cursor.getBlob(13);
                    // A null blob, as on the single row stored for an empty payload, adds nothing.
                    if (data != null) {
                        byteArrayOutputStream.write(data);
                    }
                    cursor.moveToNext();
                }

                // When no rows match, the method skips this block and returns null.
                byte[] data = byteArrayOutputStream.toByteArray();

                dataTransfer = new MasterdataCbo(
                        poolId,
                        poolGroup,
                        key,
                        filter1,
                        filter2,
                        filter3,
                        filter4,
                        filter5,
                        filter6,
                        description,
                        encryptionAlgorithm,
                        encryptionIV,
                        encryptionHMAC,
                        data
                );
            }
        } finally {
            cursor.close();
            byteArrayOutputStream.close();
        }

        return dataTransfer;
    }

    public MasterdataAck[] readAcks(boolean onlyUnackedAcks) throws Exception {
        MasterdataAck[] ack = null;
        Cursor cursor =
                onlyUnackedAcks
                        ? this.database.rawQuery("SELECT * FROM MasterdataAck WHERE needsAck = 1", (String[]) null)
                        : this.database.rawQuery("SELECT * FROM MasterdataAck", (String[]) null);
        try {
            // The array is sized from the row count, so every row fills one slot and an empty
            // table gives an empty array, not null.
            ack = new MasterdataAck[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int count = 0;
                for (; !cursor.isAfterLast(); count++) {
                    boolean isack = false;
                    // Column 4 counts as true only when it holds exactly 1; any other value gives
                    // false.
                    if (cursor.getInt(4) == 1) {
                        isack = true;
                    }
                    ack[count] = new MasterdataAck(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), isack);
                    cursor.moveToNext();
                }

            }

        } finally {
            cursor.close();
        }
        return ack;
    }

    public void writeMasterdata(MasterdataCbo masterdataCbo) throws Exception {
        // Clearing the old rows first keeps a shorter payload from leaving stale higher-numbered
        // chunks behind.
        this.deleteMasterdata(masterdataCbo.poolId, masterdataCbo.key);
        ContentValues values = new ContentValues();

        try {
            values.put("poolId", masterdataCbo.poolId);
            values.put("poolGroup", masterdataCbo.poolGroup);
            values.put("key", masterdataCbo.key);
            values.put("filter1", masterdataCbo.filter1);
            values.put("filter2", masterdataCbo.filter2);
            values.put("filter3", masterdataCbo.filter3);
            values.put("filter4", masterdataCbo.filter4);
            values.put("filter5", masterdataCbo.filter5);
            values.put("filter6", masterdataCbo.filter6);
            values.put("description", masterdataCbo.description);
            values.put("encryptionAlgorithm", Byte.valueOf(masterdataCbo.encryptionAlgorithm));
            values.put("encryptionIV", masterdataCbo.encryptionIV);
            values.put("encryptionHMAC", masterdataCbo.encryptionHMAC);
            if (!StringUtils2.isEmpty(masterdataCbo.data)) {
                // A payload split into 3 chunks gives rows 0, 1 and 2, each with
                // totalNumDataChunks 3 and the same poolId, poolGroup and key.
                byte[][] chunks = ChunkSplitter.split(masterdataCbo.data);
                int chunkCount = chunks.length;
                values.put("totalNumDataChunks", Integer.valueOf(chunkCount));

                for (int i = 0; i < chunkCount; i++) {
                    // only the first chunk carries the entry's attributes
                    if (i == 1) {
                        values.remove("filter1");
                        values.remove("filter2");
                        values.remove("filter3");
                        values.remove("filter4");
                        values.remove("filter5");
                        values.remove("filter6");
                        values.remove("description");
                        values.remove("encryptionAlgorithm");
                        values.remove("encryptionIV");
                        values.remove("encryptionHMAC");
                    }

                    values.put("data", chunks[i]);
                    values.put("dataChunkNum", Integer.valueOf(i));
                    this.database.insertOrThrow("Masterdata", (String) null, values);
                }
            } else {
                // An empty payload is still stored as a single chunk 0 row with a total of 0, so
                // query's dataChunkNum = 0 filter finds it.
                values.put("totalNumDataChunks", Integer.valueOf(0));
                values.put("data", masterdataCbo.data);
                values.put("dataChunkNum", Integer.valueOf(0));
                this.database.insertOrThrow("Masterdata", (String) null, values);
            }
        } finally {
            values.clear();
        }

    }

    public Object query(long poolId, String poolGroup, Variable variable, QueryOptions options) throws Exception {
        // A pool id of zero or below is refused before any SQL is built.
        if (poolId <= 0L) {
            throw new IllegalArgumentException("Pool ID must be set");
        } else {
            StringBuilder sql = new StringBuilder();
            // fetchAll comes before fetchCount; only when both are off are key and the chosen
            // columns selected.
            if (options.fetchAll) {
                sql.append("SELECT * ");
            } else if (options.fetchCount) {
                sql.append("SELECT COUNT(*) ");
            } else {
                sql.append("SELECT key ");

                int filterNum;
                // Filters are appended in ascending number, the order readRow uses to walk the
                // columns.
                for (filterNum = 1; filterNum <= 6; ++filterNum) {
                    if (options.isFilterSet(filterNum)) {
                        sql.append(", filter");
                        sql.append(filterNum);
                    }
                }

                if (options.fetchDescription) {
                    sql.append(", description");
                }
            }

            // Only chunk 0 rows are matched, so each entry is returned or counted once however
            // many chunks it has.
            sql.append(" FROM Masterdata WHERE dataChunkNum = 0 AND ");
            StringBuffer where = new StringBuffer();
            where.append("poolid = ?");
            // The pool group placeholder is added only when a group is given; the argument list
            // below adds its value under the same test, so the two stay aligned.
            if (poolGroup != null) {
                where.append(" and poolgroup = ?");
            }

            StringBuffer conditions = new StringBuffer();

            int i;
            for (i = 0; i < ((Condition[]) variable.key).length; ++i) {
                // Each Condition's text is joined as it comes, with no separator added here.
                conditions.append(((Condition[]) variable.key)[i].j(false));
            }

            if (conditions.length() > 0) {
                where.append(" and ");
                where.append(conditions.toString());
            }

            sql.append(where.toString());
            String orderBy = "";
            if (options.order != null && options.order.length >= 1) {
                StringBuffer orderBuffer = new StringBuffer();

                // Each order entry is a pair of column name and direction; "A" in any case gives
                // ASC and anything else gives DESC. E.g. {{"filter1","A"},{"description","D"}}
                // gives " ORDER BY filter1 ASC, description DESC".
                for (int orderIndex = 0; orderIndex < options.order.length; ++orderIndex) {
                    if (orderIndex > 0) {
                        orderBuffer.append(", ");
                    } else {
                        orderBuffer.append(" ORDER BY ");
                    }

                    String direction = "DESC";
                    if (options.order[orderIndex][1].equalsIgnoreCase("A")) {
                        direction = "ASC";
                    }

                    orderBuffer.append(options.order[orderIndex][0]);
                    orderBuffer.append(" ");
                    orderBuffer.append(direction);
                }

                orderBy = orderBuffer.toString();
            }

            sql.append(orderBy);
            // Limit and offset are the last placeholders, and their values are added last below to
            // match.
            if (options.hasPaging) {
                sql.append(" LIMIT ?");
                sql.append(" OFFSET ?");
            }

            ArrayList args = new ArrayList();
            Vector values = new Vector();
            values.add(new Long(poolId));
            if (poolGroup != null) {
                values.add(poolGroup);
            }

            i = 0;

            int conditionCount;
            // Conditions give their values in the same order their SQL text was built above, so
            // the values line up with their placeholders after poolId and poolGroup.
            for (conditionCount = ((Condition[]) variable.key).length; i < conditionCount; ++i) {
                ((Condition[]) variable.key)[i].h(values);
            }

            // Every bound value must be non-null; a Long is turned into its decimal text, and any
            // other value is cast to String.
            for (i = 0; i < values.size(); ++i) {
                Object value = values.get(i);
                if (value == null) {
                    throw new IllegalArgumentException("Cannot filter with null value.");
                }

                String arg;
                if (value instanceof Long) {
                    Long longValue = (Long) value;
                    arg = longValue.toString();
                } else {
                    arg = (String) value;
                }

                args.add(arg);
            }

            if (options.hasPaging) {
                args.add(String.valueOf(options.limit));
                args.add(String.valueOf(options.offset));
            }

            String[] argArray = (String[]) args.toArray(new String[0]);
            Cursor cursor = this.database.rawQuery(sql.toString(), argArray);
            Hashtable result = new Hashtable();

            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Object row;
                        // In count mode, the first row's count is returned at once as a Long.
                        if (options.fetchCount) {
                            row = new Long((long) cursor.getInt(0));
                            return row;
                        }

                        String key = "";
                        if (options.fetchAll) {
                            // Under SELECT * the key is column 2; in the key-first select it is
                            // column 0.
                            key = cursor.getString(2);
                        } else {
                            key = cursor.getString(0);
                        }

                        row = this.readRow(cursor, options, key, poolId);
                        // Rows are keyed by their key, so a later row with the same key would
                        // replace an earlier one.
                        result.put(key, row);
                        cursor.moveToNext();
                    }
                }

                // If nothing matched, the result is an empty Hashtable.
                return result;
            } finally {
                cursor.close();
            }
        }
    }
}
