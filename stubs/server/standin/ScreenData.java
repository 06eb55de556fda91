package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app server (see StandInServer): the screens, masterdata and users
 * that it serves, read from one plain data file (screens.txt beside it). One item a line, "#"
 * starts a comment, words are split at blanks, "double quotes" hold blanks, name=value options
 * follow the words:
 * <pre>
 * user ID PASSWORD
 * synevel MUID TITLE [sub=SUBTITLE] [path=CATEGORY/SUBCATEGORY] [hidden] [serial=N]
 *        [webapp=FOLDER]: the folder FOLDER of content/ goes along as a web app (Records.document)
 * question NUMBER TYPE TITLE [text=TEXT] [mode=N] [flags=N] [exit=HEX]  (of the synevel above;
 *        exit= is the MEL code, in hex, of its exit script: app.script.ScriptInterpreter)
 *        [cell=N]: its place among the questions of a shared page
 *        [ondialog=HEX]: the MEL code, in hex, of the function that its dialog's result goes to
 *        (dialog slot, cancelled, the values by answer id, then by client key)
 *        [listen=ID]: its on-enter script listens to the external event ID (registers it)
 *        [onevent=HEX]: the MEL code, in hex, of the function that an external event goes to
 *        (its source id, then its data: the other app's JSON as tables)
 * answer ID ATTRIBUTE_TYPE TEXT [value=V] [next=QUESTION] [column=WIDTH] [filter]  (of the question above;
 *        column= makes it a column of a table question, WIDTH wide, filter gives it a filter field;
 *        {server} in TEXT is the server's address)
 *        [label=L]: the value that a tile shows; [required]: it must have a value before OK (a
 *        tile: it takes taps)
 *        [dialog=SLOT] [key=K] [required-input]: an input of the question's dialog SLOT, which the
 *        question's on-enter script opens; K is its client key; required-input: the dialog's OK
 *        takes no empty value
 *        [chart=ID] [datacolumn=ID] [axis=ID] [xaxis=ID] [yaxis=ID]  (a chart question's ids)
 * item KEY VALUE                                                (of the answer above)
 * row KEY VALUE...      (of the question above: a table row, its client key and one value a column,
 *        in the order of the column answers; sent as the question's on-enter script)
 * masterdata POOL GROUP KEY [f1= f2= f3= desc= f4= f5= f6=] [NAME=VALUE ...]
 * </pre>
 * A synevel is one entry of the main menu; its first question opens first, and an answer leads
 * to the next question listed (-1, the end, after the last) unless next= says otherwise.
 */
final class ScreenData {

    static final class Synevel {
        int muid;
        String title;
        String subtitle;
        String[] path = new String[0];
        boolean hidden;
        long serial = 1;
        String webapp;
        final List<Question> questions = new ArrayList<>();
    }

    static final class Question {
        int number;
        byte type;
        String title;
        String text;
        byte mode;
        byte flags;
        Byte cell;
        byte[] exit;
        byte[] onDialog;
        Long listen;
        byte[] onEvent;
        final List<Answer> answers = new ArrayList<>();
        final List<String[]> rows = new ArrayList<>();
    }

    static final class Answer {
        int id;
        byte attributeType;
        String text;
        String value;
        Integer next;
        byte columnWidth;
        boolean filter;
        String label;
        boolean required;
        Byte dialog;
        String key;
        boolean requiredInput;
        /** The chart, data column, axis, x axis and y axis ids (CHART_IDS), or null. */
        final Byte[] chartIds = new Byte[CHART_IDS.length];
        final List<String[]> items = new ArrayList<>();
    }

    static final String[] CHART_IDS = {"chart", "datacolumn", "axis", "xaxis", "yaxis"};

    /** One masterdata entry: the fields of the client's MasterdataCbo, filters in plain text. */
    static final class Entry {
        String key;
        String group;
        byte[] filter1;
        byte[] filter2;
        byte[] filter3;
        Long filter4;
        Long filter5;
        Long filter6;
        byte[] description;
        /** The serialized data object, as the client's local block cipher stores it. */
        byte[] data;
    }

    final Map<Integer, Synevel> synevels = new LinkedHashMap<>();
    /** Masterdata entries by "pool/group", then by key. */
    final Map<String, Map<String, Entry>> masterdata = new LinkedHashMap<>();
    final Map<Long, String> users = new LinkedHashMap<>();

    static ScreenData read(Path file) throws IOException {
        ScreenData data = new ScreenData();
        Synevel synevel = null;
        Question question = null;
        Answer answer = null;
        int lineNo = 0;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (String line; (line = reader.readLine()) != null; ) {
                lineNo++;
                List<String> words = new ArrayList<>();
                Map<String, String> options = new LinkedHashMap<>();
                split(line, words, options);
                if (words.isEmpty()) {
                    continue;
                }
                try {
                    switch (words.get(0)) {
                        case "user":
                            data.users.put(Long.parseLong(words.get(1)), words.get(2));
                            break;
                        case "synevel":
                            synevel = new Synevel();
                            synevel.muid = Integer.parseInt(words.get(1));
                            synevel.title = words.get(2);
                            synevel.subtitle = options.get("sub");
                            if (options.containsKey("path")) {
                                synevel.path = options.get("path").split("/");
                            }
                            synevel.hidden = words.contains("hidden");
                            synevel.serial = Long.parseLong(options.getOrDefault("serial", "1"));
                            synevel.webapp = options.get("webapp");
                            data.synevels.put(synevel.muid, synevel);
                            question = null;
                            break;
                        case "question":
                            question = new Question();
                            question.number = Integer.parseInt(words.get(1));
                            question.type = Byte.parseByte(words.get(2));
                            question.title = words.get(3);
                            question.text = options.get("text");
                            question.mode = Byte.parseByte(options.getOrDefault("mode", "0"));
                            question.flags = Byte.parseByte(options.getOrDefault("flags", "0"));
                            question.cell = options.containsKey("cell") ? Byte.valueOf(options.get("cell")) : null;
                            if (options.containsKey("exit")) {
                                question.exit = java.util.HexFormat.of().parseHex(options.get("exit"));
                            }
                            if (options.containsKey("ondialog")) {
                                question.onDialog = java.util.HexFormat.of().parseHex(options.get("ondialog"));
                            }
                            question.listen = options.containsKey("listen") ? Long.valueOf(options.get("listen")) : null;
                            if (options.containsKey("onevent")) {
                                question.onEvent = java.util.HexFormat.of().parseHex(options.get("onevent"));
                            }
                            synevel.questions.add(question);
                            answer = null;
                            break;
                        case "answer":
                            answer = new Answer();
                            answer.id = Integer.parseInt(words.get(1));
                            answer.attributeType = Byte.parseByte(words.get(2));
                            answer.text = words.get(3);
                            answer.value = options.get("value");
                            if (options.containsKey("next")) {
                                answer.next = Integer.valueOf(options.get("next"));
                            }
                            answer.columnWidth = Byte.parseByte(options.getOrDefault("column", "0"));
                            answer.filter = words.subList(4, words.size()).contains("filter");
                            answer.label = options.get("label");
                            answer.required = words.subList(4, words.size()).contains("required");
                            answer.dialog = options.containsKey("dialog") ? Byte.valueOf(options.get("dialog")) : null;
                            answer.key = options.get("key");
                            answer.requiredInput = words.subList(4, words.size()).contains("required-input");
                            for (int i = 0; i < CHART_IDS.length; i++) {
                                answer.chartIds[i] = options.containsKey(CHART_IDS[i]) ? Byte.valueOf(options.get(CHART_IDS[i])) : null;
                            }
                            question.answers.add(answer);
                            break;
                        case "row":
                            question.rows.add(words.subList(1, words.size()).toArray(new String[0]));
                            break;
                        case "item":
                            answer.items.add(new String[] {words.get(1), words.get(2)});
                            break;
                        case "masterdata":
                            data.putEntry(Long.parseLong(words.get(1)), words.get(2), words.get(3), options);
                            break;
                        default:
                            throw new IllegalArgumentException("unknown item " + words.get(0));
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + lineNo + ": " + e, e);
                }
            }
        }
        return data;
    }

    private void putEntry(long pool, String group, String key, Map<String, String> options) throws IOException {
        Entry entry = new Entry();
        entry.key = key;
        entry.group = group;
        entry.filter1 = Wire.utf8(options.remove("f1"));
        entry.filter2 = Wire.utf8(options.remove("f2"));
        entry.filter3 = Wire.utf8(options.remove("f3"));
        entry.description = Wire.utf8(options.remove("desc"));
        entry.filter4 = parseLong(options.remove("f4"));
        entry.filter5 = parseLong(options.remove("f5"));
        entry.filter6 = parseLong(options.remove("f6"));
        entry.data = Wire.localBlock(Records.secureTable(options));
        masterdata.computeIfAbsent(pool + "/" + group, k -> new LinkedHashMap<>()).put(key, entry);
    }

    private static Long parseLong(String text) {
        return text == null ? null : Long.valueOf(text);
    }

    private static void split(String line, List<String> words, Map<String, String> options) {
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == '#') {
                return;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder word = new StringBuilder();
            String name = null;
            while (i < n && !Character.isWhitespace(line.charAt(i))) {
                c = line.charAt(i++);
                if (c == '"') {
                    while (i < n && line.charAt(i) != '"') {
                        word.append(line.charAt(i++));
                    }
                    i++;
                } else if (c == '=' && name == null) {
                    name = word.toString();
                    word.setLength(0);
                } else {
                    word.append(c);
                }
            }
            if (name != null) {
                options.put(name, word.toString());
            } else {
                words.add(word.toString());
            }
        }
    }
}
