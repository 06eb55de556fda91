package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app server (see StandInServer): encoders of the records that the
 * client reads in a sync download, each written field by field from the client's reader
 * (app.sync.DownloadProcessor, app.masterdata.Synevel.readFrom/load, Question(DataInput)/parse,
 * Answer(DataInput), AnswerItem, app.sync.MasterdataSync, MasterdataCbo.readFrom). Every record is
 * sent in mode 0, so the client reads its text fields through its pass-through resolver.
 */
final class Records {

    private Records() {
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] block(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Command 8: one synevel (a main menu entry) with its questions; predefined holds the values
     * to show in its answers by "question/answer", count the reply sets it has had.
     */
    static void synevel(ScreenData.Synevel s, long serial, int count, Map<String, String> predefined, DataOutput out)
            throws IOException {
        out.writeByte(8);
        Wire.varInt(s.muid, out);
        Wire.varInt(serial, out);
        Wire.varInt(count, out);
        Wire.bytes(null, out); // header (no filter)
        out.writeBoolean(false); // compressed (not read-only)
        Wire.bytes(s.webapp != null ? deployScript(s) : null, out); // extra: the script to run on download
        Wire.bytes(Wire.localBlock(block(b -> packedSynevel(s, b))), out);
        Wire.varInt(0, out); // no synevels deleted along with it
        for (int i = 0; i < s.questions.size(); i++) {
            ScreenData.Question q = s.questions.get(i);
            int defaultNext = i + 1 < s.questions.size() ? s.questions.get(i + 1).number : -1;
            out.writeByte(22);
            Wire.varInt(q.number, out);
            Wire.varInt(q.answers.size(), out);
            Wire.bytes(Wire.localBlock(block(b -> questionContent(q, defaultNext, predefined, b))), out);
            for (int a = 0; a < q.answers.size(); a++) {
                Wire.bytes(new byte[0], out); // the answer's raw data block
            }
            out.writeByte(23);
        }
        out.writeByte(9);
    }

    /**
     * Command 68 (app.sync.BlobEntryWriter): a document of the synevel's pool, its data in one
     * block; the client keeps it as docdata/P{pool in hex}/NAME.EXTENSION of its files folder.
     */
    static void document(ScreenData.Synevel s, String name, String extension, byte[] data, DataOutput out)
            throws IOException {
        out.writeByte(68);
        Wire.varInt(s.muid, out); // pool
        Wire.string(name, out);
        Wire.string(extension, out);
        Wire.varInt(-1, out); // no download progress kept
        Wire.varInt(0, out); // offset
        Wire.varInt(data.length, out); // remaining
        Wire.bytes(data, out);
        Wire.varInt(-1, out); // the last block
        out.writeByte(69);
    }

    /**
     * The download script of a synevel with a web app: deployWebapp(its zip document, below the
     * files folder, null) unpacks it into the client's web app folder (MelFunctions.deployWebapp).
     */
    static byte[] deployScript(ScreenData.Synevel s) throws IOException {
        return block(out -> {
            out.writeByte(45); // NATIVE
            out.writeUTF("deployWebapp");
            out.writeByte(2);
            out.writeByte(5); // STRING
            out.writeUTF("docdata/P" + Long.toHexString(s.muid) + "/" + s.webapp + ".zip");
            out.writeByte(0); // NULL: into the web app folder itself
        });
    }

    /** The packed block of app.masterdata.Synevel, in the order of its load(). */
    static void packedSynevel(ScreenData.Synevel s, DataOutput out) throws IOException {
        byte[] empty = new byte[0];
        Wire.varInt(s.questions.isEmpty() ? -1 : s.questions.get(0).number, out); // first question
        out.writeBoolean(true); // enabled
        Wire.varInt(System.currentTimeMillis(), out);
        Wire.varInt(0, out); // upload priority of its reply sets
        Wire.string(s.title, out);
        Wire.bytes(null, out); // hotkey
        // the category path: one row a level (key, shown name, kind, subtext, level, size, voice
        // command, label, selected)
        Wire.varInt(s.path.length, out);
        for (String part : s.path) {
            Wire.string(part, out);
            Wire.string(part, out);
            out.writeByte(0);
            Wire.bytes(null, out);
            out.writeByte(0);
            out.writeByte(0);
            Wire.bytes(null, out);
            Wire.string(null, out);
            out.writeBoolean(false);
        }
        out.writeByte(0); // codeA
        out.writeByte(0); // codeB (icon)
        Wire.bytes(empty, out); // salt
        out.writeByte(0); // mode 0: no cipher
        Wire.bytes(empty, out); // key
        Wire.bytes(empty, out); // key check
        out.writeBoolean(s.hidden);
        out.writeByte(0); // priority
        Wire.string(s.subtitle, out);
        out.writeBoolean(false); // verified
        Wire.string("s" + s.muid, out); // name of its variable store
        for (int i = 0; i < 8; i++) {
            Wire.bytes(null, out); // prefix, suffix, trailer, metaA, metaB, metaC, footer, padding
        }
        Wire.varInt(0, out); // bonus: no restart interval
        Wire.bytes(null, out); // extraData
        out.writeByte(0); // no stamps
        Wire.bytes(null, out); // hashBytes
        out.writeByte(0); // no counters
        out.writeBoolean(false); // no extension
        out.writeByte(0); // no names
        Wire.string(null, out); // sourceId
        Wire.bytes(null, out); // payload
        out.writeBoolean(false); // flagged
    }

    /** The encrypted content of app.masterdata.Question, in the order of its parse(). */
    static void questionContent(ScreenData.Question q, int defaultNext, Map<String, String> predefined, DataOutput out)
            throws IOException {
        out.writeByte(q.type);
        out.writeByte(0); // exponent
        out.writeByte(0); // patternType
        Wire.varInt(0, out); // usedBits
        Wire.bytes(new byte[0], out); // key
        Wire.string(q.title, out);
        Wire.string(q.text, out);
        out.writeByte(0); // icon
        Wire.varInt(0, out); // code (timeout)
        out.writeByte(q.mode);
        out.writeByte(0); // level
        out.writeByte(0); // subtype
        Wire.string(null, out); // hint
        out.writeByte(q.flags);
        Wire.varInt(0, out); // imageId
        out.writeByte(0); // imageType
        Wire.bytes(rowScript(q, predefined), out); // enable (ENA): the on-enter script, which makes a table's rows
        Wire.bytes(q.exit, out); // loe: the exit script, run as the question is left forward
        for (int i = 0; i < 4; i++) {
            Wire.bytes(null, out); // lot, lvb, pexp, extra
        }
        Wire.bytes(q.onEvent, out); // alt: the function that an external event goes to
        Wire.bytes(q.onDialog, out); // spare: the function that the question's dialog's result goes to
        out.writeBoolean(false); // scaled
        out.writeByte(-1); // timeCode: unset
        out.writeByte(-1); // selectMode: unset
        Wire.varInt(0, out); // restrictions
        Wire.varInt(0, out); // validations
        out.writeByte(0); // auxByteA
        out.writeByte(0); // auxByteB
        for (int i = 0; i < 6; i++) {
            Wire.nullableByte(null, out); // low, high, step, default, max, offset
        }
        Wire.nullableInt(null, out); // startTime
        Wire.nullableInt(null, out); // endTime
        Wire.string(null, out); // label
        Wire.nullableByte(q.cell, out); // tagA: the question's place among the cells of a shared page
        Wire.nullableByte(null, out); // tagB
        Wire.nullableInt(0, out); // rank (a cell of a shared page reads it)
        Wire.string(null, out); // note
        Wire.nullableByte(null, out); // markA
        Wire.nullableByte(null, out); // markB
        Wire.nullableInt(null, out); // sortKey
        Wire.nullableInt(null, out); // sortKey2
        out.writeByte(0); // variant
        out.writeBoolean(false); // shuffled
        Wire.nullableByte(null, out); // defaultChoice
        for (int i = 0; i < 5; i++) {
            Wire.sameFour(null, out); // choice sets A to E
        }
        out.writeByte(0); // flag bit 7 clear
        for (ScreenData.Answer a : q.answers) {
            String value = predefined.getOrDefault(q.number + "/" + a.id, a.value);
            answer(a, a.next != null ? a.next : defaultNext, value, out);
        }
    }

    /**
     * The on-enter script of a table with rows (app.script.ScriptInterpreter's op codes): for each
     * column, defineClass(column answer, row key to text, row key to value) makes that column's
     * cell of every row (SynevelMelRunner.defineClass, from the column as a dummy answer). Tables
     * of types 7 and 13 show a cell's text as its segment 3; predefined gives a cell's value by
     * "question/answer/row". Then, where answers have a dialog slot, defineRecordOp(slot, with a
     * Cancel button, title, text, no icon, the client's own Cancel and OK) opens that dialog and
     * waits for it. Then pushLong(id) listens to the question's external event. Null without rows,
     * a dialog or an event.
     */
    static byte[] rowScript(ScreenData.Question q, Map<String, String> predefined) throws IOException {
        List<ScreenData.Answer> columns = new ArrayList<>();
        Byte dialog = null;
        for (ScreenData.Answer a : q.answers) {
            if (a.columnWidth != 0) {
                columns.add(a);
            }
            dialog = a.dialog != null ? a.dialog : dialog;
        }
        if (q.rows.isEmpty() && dialog == null && q.listen == null) {
            return null;
        }
        Byte slot = dialog;
        String text = q.type == 7 || q.type == 13 ? "\u00a4\u00a4\u00a4" : ""; // these show segment 3
        return block(out -> {
            out.writeByte(40); // SEQ
            out.writeShort(columns.size() + (slot != null ? 1 : 0) + (q.listen != null ? 1 : 0));
            for (int c = 0; c < columns.size(); c++) {
                out.writeByte(45); // NATIVE
                out.writeUTF("defineClass");
                out.writeByte(9);
                out.writeByte(3); // LONG: the column's answer id
                out.writeLong(columns.get(c).id);
                for (String prefix : new String[] {text, ""}) { // the texts, then the values
                    out.writeByte(8); // TABLE
                    out.writeShort(q.rows.size());
                    for (String[] row : q.rows) {
                        out.writeByte(5); // STRING
                        out.writeUTF(row[0]);
                        out.writeByte(5);
                        out.writeUTF(prefix + predefined.getOrDefault(q.number + "/" + columns.get(c).id + "/" + row[0], row[c + 1]));
                    }
                }
                for (int i = 0; i < 6; i++) {
                    out.writeByte(0); // NULL: no data, hints, tags, help, labels or visibility
                }
            }
            if (slot != null) {
                out.writeByte(45); // NATIVE
                out.writeUTF("defineRecordOp");
                out.writeByte(7);
                out.writeByte(3); // LONG: the slot
                out.writeLong(slot);
                out.writeByte(1); // TRUE: with a Cancel button
                for (String shown : new String[] {q.title, q.text}) {
                    out.writeByte(shown != null ? 5 : 0); // STRING or NULL
                    if (shown != null) {
                        out.writeUTF(shown);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    out.writeByte(0); // NULL: no icon, the client's own Cancel and OK
                }
            }
            if (q.listen != null) {
                out.writeByte(45); // NATIVE
                out.writeUTF("pushLong");
                out.writeByte(1);
                out.writeByte(3); // LONG: the event id
                out.writeLong(q.listen);
            }
        });
    }

    /** One answer, in the order of app.masterdata.Answer(DataInput, ...). */
    static void answer(ScreenData.Answer a, int next, String value, DataOutput out) throws IOException {
        Wire.varInt(a.id, out);
        Wire.varInt(a.id, out); // position
        Wire.string(null, out); // hotkey
        Wire.string(a.key, out); // client key (a table's rows come from its on-enter script)
        Wire.varInt(next, out);
        Wire.string(a.text, out);
        out.writeByte(a.attributeType);
        Wire.string(value, out); // predefined value
        out.writeByte(127); // ignored (the client's default)
        Wire.varInt(a.items.size(), out);
        // flags: no action, a table column (and the dummy that its cells are made from) or not, filtered or not, required or not
        out.writeByte((a.columnWidth != 0 ? 1 << 3 | 1 : 0) | (a.filter ? 1 << 1 : 0) | (a.required ? 1 << 4 : 0));
        out.writeByte(a.requiredInput ? 1 << 3 : 0); // flags: no icon, horizontal, a dialog's input required or not, no border
        out.writeByte(0); // flags: shown, unlocked, optional
        for (int i = 0; i < 16; i++) {
            Wire.nullableByte(null, out); // column size, label/value/sublabel/info fonts, date format
        }
        Wire.sameFour(null, out); // margins
        Wire.sameFour(null, out); // paddings
        Wire.nullableByte(null, out); // label vertical alignment
        Wire.nullableByte(null, out); // value vertical alignment
        out.writeByte(-1); // groupId: in no group
        out.writeByte(0); // colPriority
        out.writeByte(a.columnWidth != 0 ? a.id : 0); // colIndex
        out.writeByte(a.columnWidth); // colWidth
        Wire.nullableByte(null, out); // numAnswerItems
        Wire.nullableByte(null, out); // fillStyle
        Wire.nullableByte(null, out); // maxValue
        Wire.varInt(0, out); // groupX
        Wire.varInt(0, out); // groupY
        Wire.string(null, out); // subText
        Wire.string(null, out); // valueHint
        Wire.string(null, out); // valueInfo
        out.writeBoolean(false); // no extra
        for (int i = 0; i < 8; i++) {
            Wire.nullableInt(null, out); // width, height, align, spacing, precision, range, step
        }
        Wire.nullableByte(null, out); // radio button group
        Wire.nullableByte(a.dialog, out); // radio button style: the dialog slot
        Wire.nullableFloat(null, out); // scaleX
        Wire.nullableFloat(null, out); // scaleY
        Wire.string(null, out); // format
        Wire.nullableFloat(null, out); // weight
        Wire.nullableByte(null, out); // icon size
        Wire.nullableByte(null, out); // icon align
        Wire.nullableByte(null, out); // icon style
        Wire.nullableInt(null, out); // answerCount
        for (Byte id : a.chartIds) {
            Wire.nullableByte(id, out); // chart, data column, axis, x axis, y axis
        }
        Wire.nullableByte(null, out); // axis data type
        Wire.nullableFloat(null, out); // axis tick count
        Wire.string(a.label, out); // the label (PreparedAnswer.labelText: the value that a tile shows)
        for (String[] item : a.items) {
            Wire.string(item[0], out);
            Wire.string(item[1], out);
            Wire.string(null, out); // voice command
            out.writeBoolean(false);
        }
    }

    /** Command 58: a masterdata pool group, replaced whole (64 clears it, 60 puts each entry). */
    static void masterdataGroup(long pool, String group, long timestamp, Iterable<ScreenData.Entry> entries,
            DataOutput out) throws IOException {
        out.writeByte(58);
        Wire.varInt(pool, out);
        Wire.string(group, out);
        Wire.varInt(timestamp, out);
        out.writeByte(64);
        out.writeByte(65);
        for (ScreenData.Entry e : entries) {
            out.writeByte(60);
            Wire.string(e.key, out);
            out.writeByte(0); // mode 0: no cipher
            Wire.bytes(new byte[0], out); // key
            Wire.bytes(new byte[0], out); // key check
            Wire.string(group, out);
            Wire.bytes(e.filter1, out);
            Wire.bytes(e.filter2, out);
            Wire.bytes(e.filter3, out);
            Wire.nullableLong(e.filter4, out);
            Wire.nullableLong(e.filter5, out);
            Wire.nullableLong(e.filter6, out);
            Wire.bytes(e.description, out);
            Wire.bytes(e.data, out);
            out.writeByte(61);
        }
        out.writeByte(59);
    }

    /**
     * A data object as SerialCodec.writeSecureObject writes it in mode 0: a table (tag 1) of plain
     * keys and string values (tag 7).
     */
    static byte[] secureTable(Map<String, String> fields) throws IOException {
        return block(out -> {
            out.writeByte(1);
            Wire.varInt(fields.size(), out);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                Wire.string(f.getKey(), out);
                out.writeByte(7);
                Wire.string(f.getValue(), out);
            }
        });
    }

    /** Commands that carry a few plain fields, each closed by its code + 1. */
    static void command(DataOutput out, int code, Object... fields) throws IOException {
        out.writeByte(code);
        for (Object f : fields) {
            if (f instanceof String || f == null) {
                Wire.string((String) f, out);
            } else if (f instanceof Byte) {
                out.writeByte((Byte) f);
            } else {
                Wire.varInt(((Number) f).longValue(), out);
            }
        }
        out.writeByte(code + 1);
    }
}
