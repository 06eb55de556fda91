package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.util.json.JSONArray;
import com.unboundid.util.json.JSONException;
import com.unboundid.util.json.JSONField;
import com.unboundid.util.json.JSONObject;
import com.unboundid.util.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app server, which cannot be had here. A plain HTTP server on loopback (the
 * JDK's com.sun.net.httpserver) that
 * <ul>
 * <li>answers the client's sync requests (POST /sync, app.sync.SyncManager through
 * app.core.HttpDataConnection) in the binary form that the client's own readers parse: it
 * registers a new client (user id 0) or logs a known user in, sends the screens (synevels with
 * their questions and answers) and the masterdata of screens.txt that the client does not have
 * yet, and acknowledges the reply sets, containers and masterdata updates that the client
 * uploaded;</li>
 * <li>keeps what the client uploads and shows it back: the last reply to each answer comes back
 * as that answer's value when the screen is sent again, a masterdata update comes back in its
 * pool group;</li>
 * <li>answers the map screen's route requests (POST /directions, app.directions.DirectionsFetcher)
 * with a route that runs straight from each waypoint to the next;</li>
 * <li>takes resumable file uploads (tus 1.0.0 at /dmut, as the client's UploadService sends them) and
 * keeps them (GET gives a file back);</li>
 * <li>serves the files that answers link to (GET /content/NAME: a page, a document, a video).</li>
 * </ul>
 * Everything is kept in memory for the run. Start: {@code java standin.StandInServer [PORT [DATA
 * [PROPERTIES]]]}: PORT 0 (the default) takes any free port; DATA is the screens file (default
 * screens.txt beside this source); PROPERTIES, if given, is written with the SyncURL that points
 * the client here (the client reads it from its external files directory).
 */
public class StandInServer {

    /** What the server knows of one user. */
    static final class User {
        final long id;
        final long secret;
        /** Serial of each synevel that the client has, as far as the server knows. */
        final Map<Integer, Long> synevels = new HashMap<>();
        /** Timestamp of each masterdata pool group ("pool/group") that the client has. */
        final Map<String, Long> groups = new HashMap<>();
        /** Last reply text by synevel, then "question/answer" (or "question/answer/row" in a table). */
        final Map<Integer, Map<String, String>> replies = new HashMap<>();
        /** The raw data that came with a reply (an image, a signature), by the same keys. */
        final Map<Integer, Map<String, byte[]>> data = new HashMap<>();
        /** Reply sets taken, by synevel (raises its serial) and the highest set count. */
        final Map<Integer, Integer> replyRounds = new HashMap<>();
        final Map<Integer, Integer> setCounts = new HashMap<>();

        User(long id, long secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    /** A file upload (tus). */
    static final class Upload {
        long length;
        String metadata;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    final ScreenData data;
    /** The files that answers link to (GET /content/NAME): the folder content beside the screens file. */
    final Path content;
    final HttpServer http;
    final Map<Long, User> users = new HashMap<>();
    /** Timestamp of each masterdata pool group, raised when an upload changes it. */
    final Map<String, Long> groupTimes = new HashMap<>();
    /** Uploaded containers by "store/name", and uploaded files by id. */
    final Map<String, byte[]> containers = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();
    /** Uploaded error reports, device descriptions and variables, as text. */
    public final List<String> log = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    long clock = 1;
    int nextFile = 1;

    public StandInServer(int port, Path dataFile) throws IOException {
        this.data = ScreenData.read(dataFile);
        this.content = dataFile.resolveSibling("content");
        for (Map.Entry<Long, String> u : data.users.entrySet()) {
            users.put(u.getKey(), new User(u.getKey(), checksum(u.getValue())));
        }
        directory = new Directory(dataFile.resolveSibling("directory.ldif"), data);
        for (String group : data.masterdata.keySet()) {
            groupTimes.put(group, clock);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync", this::handleSync);
        http.createContext("/dmut", this::handleUpload);
        http.createContext("/directions", this::handleDirections);
        http.createContext("/ui/token-exchange/device", this::handleToken);
        http.createContext("/event-service/v1/publish", this::handlePublish);
        http.createContext("/auth/ldap/authenticate", e -> handleDirectoryUser(e, "id", true));
        http.createContext("/auth/ldap/get-aduser-by-id", e -> handleDirectoryUser(e, "id", false));
        http.createContext("/auth/ldap/get-aduser-by-email", e -> handleDirectoryUser(e, "email", false));
        http.createContext("/content/", this::handleContent);
        http.start();
        // an answer's text names the server's own address as {server}, known once it listens
        for (ScreenData.Synevel s : data.synevels.values()) {
            for (ScreenData.Question q : s.questions) {
                for (ScreenData.Answer a : q.answers) {
                    a.text = a.text.replace("{server}", "http://127.0.0.1:" + getPort());
                }
            }
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address that the client's SyncURL setting names. */
    public String getSyncUrl() {
        return "http://127.0.0.1:" + getPort() + "/sync";
    }

    public void stop() {
        http.stop(0);
        directory.stop();
    }

    /**
     * The replies that the server keeps of a synevel, of every user: "question/answer" to the
     * value, and "question/answer/row" (the row's client key) for a cell of a table's row.
     */
    public synchronized Map<String, String> keptReplies(int synevel) {
        Map<String, String> kept = new HashMap<>();
        for (User user : users.values()) {
            kept.putAll(user.replies.getOrDefault(synevel, new HashMap<>()));
        }
        return kept;
    }

    /** The raw data kept with the replies of a synevel, by "question/answer". */
    public synchronized Map<String, byte[]> keptData(int synevel) {
        Map<String, byte[]> kept = new HashMap<>();
        for (User user : users.values()) {
            kept.putAll(user.data.getOrDefault(synevel, new HashMap<>()));
        }
        return kept;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/standin/screens.txt");
        StandInServer server = new StandInServer(port, dataFile);
        if (args.length > 2) {
            Path properties = Paths.get(args[2]);
            if (properties.getParent() != null) {
                Files.createDirectories(properties.getParent());
            }
            Files.write(properties, ("SyncURL=" + server.getSyncUrl() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println("stand-in server listening on " + server.getSyncUrl());
    }

    /** The client's secret for a password (app.checksum.Checksum: 31 * sum + each char). */
    static long checksum(String text) {
        long sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum = 31L * sum + text.charAt(i);
        }
        return sum;
    }

    // ---- sync ----

    void handleSync(HttpExchange exchange) throws IOException {
        try {
            byte[] request = readAll(exchange.getRequestBody());
            byte[] reply;
            synchronized (this) {
                reply = sync(request);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Reads a request (app.sync.SyncPayloadBuilder) and builds the reply that DownloadProcessor reads. */
    byte[] sync(byte[] request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Wire.varInt(255, out);

        expect(in, 16);
        long userId = Wire.readVarLong(in);
        long secret = Wire.readVarLong(in);
        Wire.readVarInt(in); // sync id
        Wire.readVarInt(in); // signature width
        Wire.readVarInt(in); // language index
        expect(in, 11);
        int syncType = in.readByte() & 0xFF;
        in.readByte(); // flags
        in.readByte(); // layout mode
        Wire.readString(in); // language
        Wire.readVarInt(in); // round
        Wire.readVarInt(in); // timeout
        readInts(in); // the path of synevels open on the client

        User user = users.get(userId);
        if (userId == 0) {
            do {
                userId = 1000 + random.nextInt(1000000);
            } while (users.containsKey(userId));
            user = new User(userId, random.nextLong() & Long.MAX_VALUE);
            users.put(userId, user);
            Records.command(out, 28, user.id, user.secret, "device-" + user.id); // its id, secret and device address
        } else if (user == null || user.secret != secret) {
            // A refused login: a reply whose header is not 255, which the client takes as a
            // failed sync (DownloadProcessor.processDownloadHeader).
            bytes.reset();
            Wire.varInt(403, out);
            return bytes.toByteArray();
        }
        // A full sync (type 33) tells all that the client has: start afresh.
        if (syncType == 33) {
            user.synevels.clear();
            user.groups.clear();
        }
        List<Integer> requested = new ArrayList<>();
        for (int tag; (tag = in.readByte() & 0xFF) != 255; ) {
            switch (tag) {
                case 12: // device info
                    for (int i = 0; i < 5; i++) {
                        Wire.readVarInt(in);
                    }
                    Wire.readVarLong(in);
                    log.add("device " + Wire.readString(in) + " " + Wire.readString(in) + " " + Wire.readString(in)
                            + " features " + java.util.Arrays.toString(readInts(in)));
                    expect(in, 13);
                    break;
                case 40: // acknowledgements that the client has dropped
                    readInts(in);
                    expect(in, 41);
                    break;
                case 6: // synevels received: id and serial
                    for (int n = Wire.readVarInt(in); n > 0; n--) {
                        user.synevels.put(Wire.readVarInt(in), Wire.readVarLong(in));
                    }
                    expect(in, 7);
                    break;
                case 66: // masterdata received: pool, group, old and new timestamp
                    for (int n = Wire.readVarInt(in); n > 0; n--) {
                        String group = Wire.readVarLong(in) + "/" + Wire.readString(in);
                        Wire.readVarLong(in);
                        long received = Wire.readVarLong(in);
                        if (received != 0) {
                            user.groups.put(group, received);
                        } else {
                            user.groups.remove(group);
                        }
                    }
                    expect(in, 67);
                    break;
                case 72: // queued acknowledgements
                    for (int n = Wire.readVarInt(in); n > 0; n--) {
                        Wire.readVarLong(in);
                        Wire.readVarLong(in);
                        Wire.readVarLong(in);
                    }
                    expect(in, 73);
                    break;
                case 20: // error report
                    log.add(readError(in));
                    break;
                case 84: // masterdata update
                    takeUpdate(in, out);
                    break;
                case 46: // container
                    takeContainer(in, out);
                    break;
                case 4: // reply set
                    takeReplySet(in, user, out);
                    break;
                case 50: // variable (full sync 49)
                    log.add("variable " + Wire.readString(in) + " " + Wire.readVarInt(in) + " " + Wire.readBytes(in).length);
                    expect(in, 51);
                    break;
                case 74: // text (full sync 49)
                    log.add("text " + Wire.readVarLong(in) + " " + Wire.readString(in));
                    expect(in, 75);
                    break;
                case 42: // synevels asked for
                    for (int id : readInts(in)) {
                        requested.add(id);
                    }
                    expect(in, 43);
                    break;
                default:
                    throw new IOException("unknown request section " + tag);
            }
        }

        // synevels that the client has and the server does not: delete
        for (Integer muid : new ArrayList<>(user.synevels.keySet())) {
            if (!data.synevels.containsKey(muid)) {
                Records.command(out, 10, muid);
                user.synevels.remove(muid);
            }
        }
        // synevels that the client lacks, has in another version or asks for
        for (ScreenData.Synevel s : data.synevels.values()) {
            long serial = s.serial + user.replyRounds.getOrDefault(s.muid, 0);
            Long known = user.synevels.get(s.muid);
            if (known == null || known != serial || requested.contains(s.muid)) {
                if (s.webapp != null) {
                    Records.document(s, s.webapp, "zip", zip(s.webapp), out);
                }
                Records.synevel(s, serial, user.setCounts.getOrDefault(s.muid, 0),
                        user.replies.getOrDefault(s.muid, Map.of()), out);
                user.synevels.put(s.muid, serial);
            }
        }
        // masterdata groups that the client lacks or has in an older version
        for (Map.Entry<String, Map<String, ScreenData.Entry>> g : data.masterdata.entrySet()) {
            long time = groupTimes.get(g.getKey());
            Long known = user.groups.get(g.getKey());
            if (known == null || known != time) {
                String[] poolGroup = g.getKey().split("/", 2);
                Records.masterdataGroup(Long.parseLong(poolGroup[0]), poolGroup[1], time, g.getValue().values(), out);
                user.groups.put(g.getKey(), time);
            }
        }
        Records.command(out, 80, System.currentTimeMillis());
        out.writeByte(0xFF);
        return bytes.toByteArray();
    }

    /** The folder of content/ as a zip, its entries named FOLDER/FILE. */
    byte[] zip(String folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(content.resolve(folder))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(content.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A reply set (SyncPayloadBuilder.writeRecordGroups, ReplySet.writeHeader, Reply.writeTo):
     * its replies are kept, and command 2 tells the client that the set has arrived.
     */
    void takeReplySet(DataInput in, User user, DataOutputStream out) throws IOException {
        int muid = Wire.readVarInt(in);
        int count = Wire.readVarInt(in);
        Wire.readVarInt(in); // upload priority
        Wire.readBytes(in); // set header (mode, salt, mac, counters, date, ids)
        Map<String, String> kept = user.replies.computeIfAbsent(muid, k -> new HashMap<>());
        Map<String, byte[]> keptData = user.data.computeIfAbsent(muid, k -> new HashMap<>());
        for (int tag; (tag = in.readByte() & 0xFF) != 5; ) {
            if (tag != 32) {
                throw new IOException("reply expected, not " + tag);
            }
            int question = Wire.readVarInt(in);
            Wire.readVarInt(in); // qctn
            int records = Wire.readVarInt(in);
            while ((in.readByte() & 0xFF) != 64) {
                Wire.readBytes(in); // parameter id values
            }
            byte[][] raw = new byte[records][];
            for (int i = 0; i < records; i++) {
                raw[i] = Wire.readBytes(in); // each answer's raw data
            }
            DataInputStream payload = new DataInputStream(new ByteArrayInputStream(Wire.localBlock(Wire.readBytes(in))));
            expect(in, 33);
            Wire.readVarInt(payload); // pnum
            Wire.readVarInt(payload); // nnum
            Wire.readVarInt(payload); // qcta
            Wire.skipDate(payload);
            for (int i = 0; i < records; i++) {
                String key = question + "/" + Wire.readVarInt(payload);
                Wire.readVarInt(payload); // position
                String row = Wire.readString(payload); // the client key: a table's row
                payload.readByte(); // type
                String keyed = row == null || row.isEmpty() ? key : key + "/" + row;
                kept.put(keyed, Wire.readString(payload));
                if (raw[i] != null && raw[i].length > 0) {
                    keptData.put(keyed, raw[i]);
                } else {
                    keptData.remove(keyed);
                }
            }
        }
        user.replyRounds.merge(muid, 1, Integer::sum);
        user.setCounts.merge(muid, count, Math::max);
        Records.command(out, 2, muid, count);
    }

    /**
     * A masterdata update of the client (SyncPayloadBuilder.writeHistory, PoolRecord.pack): its
     * first entry is put into its pool group, which the client then gets again; command 86 tells
     * the client that the update has arrived.
     */
    void takeUpdate(DataInput in, DataOutputStream out) throws IOException {
        long pool = Wire.readVarLong(in);
        String key = Wire.readString(in);
        long changed = Wire.readVarLong(in);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(Wire.localBlock(Wire.readBytes(in))));
        expect(in, 85);
        record.readByte(); // version
        Wire.readBytes(record);
        Wire.readBytes(record);
        ScreenData.Entry entry = new ScreenData.Entry();
        entry.key = key;
        entry.group = Wire.readString(record);
        entry.filter1 = Wire.readBytes(record);
        entry.filter2 = Wire.readBytes(record);
        entry.filter3 = Wire.readBytes(record);
        entry.filter4 = record.readBoolean() ? null : record.readLong();
        entry.filter5 = record.readBoolean() ? null : record.readLong();
        entry.filter6 = record.readBoolean() ? null : record.readLong();
        entry.description = Wire.readBytes(record);
        entry.data = Wire.readBytes(record);
        String group = pool + "/" + entry.group;
        data.masterdata.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(key, entry);
        groupTimes.put(group, ++clock);
        Records.command(out, 86, pool, key, changed);
    }

    /** A container (SyncPayloadBuilder.writeRecords): kept; command 48 lets the client drop it. */
    void takeContainer(DataInput in, DataOutputStream out) throws IOException {
        String store = Wire.readString(in);
        String name = Wire.readString(in);
        Wire.readVarInt(in); // kind
        containers.put(store + "/" + name, Wire.readBytes(in));
        expect(in, 47);
        Records.command(out, 48, store, name);
    }

    static String readError(DataInput in) throws IOException {
        StringBuilder text = new StringBuilder("error");
        Wire.readVarLong(in);
        text.append(' ').append(Wire.readVarInt(in));
        text.append(' ').append(Wire.readString(in));
        text.append(' ').append(Wire.readString(in));
        in.readByte();
        Wire.readVarInt(in);
        Wire.readVarLong(in);
        Wire.readVarLong(in);
        for (int i = 0; i < 32; i++) {
            Wire.readString(in);
        }
        expect(in, 21);
        return text.toString();
    }

    static int[] readInts(DataInput in) throws IOException {
        int[] values = new int[Math.max(0, Wire.readVarInt(in))];
        for (int i = 0; i < values.length; i++) {
            values[i] = Wire.readVarInt(in);
        }
        return values;
    }

    static void expect(DataInput in, int tag) throws IOException {
        int read = in.readByte() & 0xFF;
        if (read != tag) {
            throw new IOException("expected " + tag + ", read " + read);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    // ---- file uploads (tus 1.0.0) ----

    void handleUpload(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            String id = path.length() > "/dmut/".length() ? path.substring("/dmut/".length()) : null;
            // The Tus-Resumable header is only set on answers here; the client's own Tus-Resumable
            // header is never checked. A tus 1.0.0 server answers a version it does not support
            // with 412 Precondition Failed and a Tus-Version header.
            exchange.getResponseHeaders().set("Tus-Resumable", "1.0.0");
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                Upload upload = id == null ? null : files.get(id);
                if (id == null && method.equals("POST")) {
                    upload = new Upload();
                    upload.length = Long.parseLong(exchange.getRequestHeaders().getFirst("Upload-Length"));
                    upload.metadata = decodeMetadata(exchange.getRequestHeaders().getFirst("Upload-Metadata"));
                    id = Integer.toString(nextFile++);
                    files.put(id, upload);
                    exchange.getResponseHeaders().set("Location", "/dmut/" + id);
                    exchange.sendResponseHeaders(201, -1);
                } else if (upload == null) {
                    // An OPTIONS request ends here with 404 when it has no upload id, and at the
                    // final branch with 405 when it has one. A tus 1.0.0 server answers OPTIONS
                    // with 200 or 204 and a Tus-Version header that names the versions it
                    // supports.
                    exchange.sendResponseHeaders(404, -1);
                } else if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Upload-Offset", Long.toString(upload.data.size()));
                    exchange.getResponseHeaders().set("Upload-Length", Long.toString(upload.length));
                    exchange.getResponseHeaders().set("Cache-Control", "no-store");
                    exchange.sendResponseHeaders(200, -1);
                } else if (method.equals("PATCH")) {
                    // The PATCH body is taken whatever its Content-Type, where tus 1.0.0 asks for
                    // application/offset+octet-stream and says a server should refuse any other
                    // type with 415 Unsupported Media Type.
                    long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("Upload-Offset"));
                    if (offset != upload.data.size()) {
                        exchange.sendResponseHeaders(409, -1);
                    } else {
                        upload.data.write(body);
                        exchange.getResponseHeaders().set("Upload-Offset", Long.toString(upload.data.size()));
                        exchange.sendResponseHeaders(204, -1);
                    }
                } else if (method.equals("GET")) {
                    byte[] file = upload.data.toByteArray();
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            }
        } finally {
            exchange.close();
        }
    }

    // ---- the services' endpoints: auth token, events, the directory's users ----

    final Directory directory;
    /** Auth tokens given out, by user id. */
    final Map<Long, String> tokens = new HashMap<>();
    /** Events published, by user id, each as compact JSON. */
    final Map<Long, List<String>> events = new HashMap<>();
    final byte[] tokenKey = new byte[32];

    {
        random.nextBytes(tokenKey);
    }

    /** The auth token last given to a user. */
    public synchronized String token(long userId) {
        return tokens.get(userId);
    }

    /** The events that a user has published, each as compact JSON. */
    public synchronized List<String> events(long userId) {
        return new ArrayList<>(events.getOrDefault(userId, List.of()));
    }

    public int getDirectoryPort() {
        return directory.server.getListenPort();
    }

    /**
     * The id of the user whose basic credentials ("id:secret", as the sync sends them) the request
     * carries; -401 for none or a wrong secret, -404 for an unknown user.
     */
    synchronized long authorize(HttpExchange exchange) {
        try {
            String[] idSecret = new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("Authorization")
                    .substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(Long.parseLong(idSecret[0]));
            return user == null ? -404 : user.secret == Long.parseLong(idSecret[1]) ? user.id : -401;
        } catch (RuntimeException e) {
            return -401;
        }
    }

    /** A refusal as {"errorCode": STATUS, "errorMessage": TEXT} (the client's readers take the status from an answer with a body). */
    static void refuse(HttpExchange exchange, int status) throws IOException {
        reply(exchange, status, new JSONObject(new JSONField("errorCode", status),
                new JSONField("errorMessage", status == 404 ? "No such user" : "Invalid credentials")).toString());
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * An auth token for a user (AuthTokenService): a JSON web token (HS256, a key of this run) that
     * names the user and runs out in three hours, as {"auth_token": TOKEN}.
     */
    void handleToken(HttpExchange exchange) throws IOException {
        try {
            long id = authorize(exchange);
            if (id < 0) {
                refuse(exchange, (int) -id);
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String token = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(("{\"sub\":\"" + id + "\",\"iat\":" + now + ",\"exp\":" + (now + 3 * 3600) + "}")
                    .getBytes(StandardCharsets.UTF_8));
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(tokenKey, "HmacSHA256"));
            token += "." + base64.encodeToString(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));
            synchronized (this) {
                tokens.put(id, token);
            }
            reply(exchange, 200, new JSONObject(new JSONField("auth_token", token)).toString());
        } catch (java.security.GeneralSecurityException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** A user's events (EventService: a JSON array of them): each is kept. */
    void handlePublish(HttpExchange exchange) throws IOException {
        try {
            long id = authorize(exchange);
            if (id < 0) {
                refuse(exchange, (int) -id);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            List<String> kept = new ArrayList<>();
            for (JSONValue event : ((JSONArray) new JSONObject("{\"events\":" + body + "}").getField("events")).getValues()) {
                kept.add(event.toNormalizedString(false, false, false));
            }
            synchronized (this) {
                events.computeIfAbsent(id, k -> new ArrayList<>()).addAll(kept);
            }
            reply(exchange, 200, "");
        } catch (JSONException | ClassCastException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * A user of the directory, for a known client (UserAuthService, UserDNService): the request
     * names the user by its field ("id", the uid, or "email", the mail address); authenticate binds
     * as the user with its "password". The answer is {"status": "success", "searchResult": [the
     * user's entry]}; an unknown user is refused with 404, a wrong password or client with 401,
     * as {"errorCode": STATUS, "errorMessage": TEXT}.
     */
    void handleDirectoryUser(HttpExchange exchange, String field, boolean authenticate) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String name = request.getFieldAsString(field);
            JSONObject user = name == null ? null : directory.find(field.equals("email") ? "mail" : "uid", name);
            String password = request.getFieldAsString("password");
            int status = authorize(exchange) < 0 ? 401 : user == null ? 404
                    : authenticate && (password == null || password.isEmpty() || !directory.bind(user.getFieldAsString("dn"), password)) ? 401 : 200;
            if (status != 200) {
                refuse(exchange, status);
                return;
            }
            reply(exchange, status, new JSONObject(new JSONField("status", "success"), new JSONField("searchResult", new JSONArray(user))).toString());
        } catch (JSONException | LDAPException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    // ---- content ----

    /** A file of the content folder (GET, or HEAD as the web screens check a page first). */
    void handleContent(HttpExchange exchange) throws IOException {
        try {
            Path file = content.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- routes ----

    /**
     * A route request (form fields secret, waypoints "lat,lng|lat,lng|...", mode) of a known
     * client: one directions result per pair of waypoints that follow each other, each a straight
     * leg of one step, with its great-circle distance in metres and its line as an encoded
     * polyline, in the JSON form that DirectionsFetcher reads ({"directionsResult": [...]}).
     */
    void handleDirections(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            boolean known = false;
            synchronized (this) {
                for (User user : users.values()) {
                    known |= Long.toString(user.secret).equals(form.get("secret"));
                }
            }
            String[] points = form.getOrDefault("waypoints", "").split("\\|");
            if (!known || points.length < 2) {
                exchange.sendResponseHeaders(known ? 400 : 403, -1);
                return;
            }
            StringBuilder json = new StringBuilder("{\"directionsResult\":[");
            for (int i = 1; i < points.length; i++) {
                String[] from = points[i - 1].split(",");
                String[] to = points[i].split(",");
                double lat1 = Double.parseDouble(from[0]), lng1 = Double.parseDouble(from[1]);
                double lat2 = Double.parseDouble(to[0]), lng2 = Double.parseDouble(to[1]);
                long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2))));
                String line = polyline(lat1, lng1, lat2, lng2).replace("\\", "\\\\");
                String distance = "{\"value\":" + metres + "}";
                if (i > 1) {
                    json.append(',');
                }
                json.append("{\"routes\":[{\"legs\":[{\"start_address\":\"").append(points[i - 1])
                        .append("\",\"end_address\":\"").append(points[i]).append("\",\"distance\":").append(distance)
                        .append(",\"steps\":[{\"start_location\":{\"lat\":").append(lat1).append(",\"lng\":").append(lng1)
                        .append("},\"distance\":").append(distance).append(",\"html_instructions\":\"").append(form.get("mode"))
                        .append(" to <b>").append(points[i]).append("</b>\",\"polyline\":{\"points\":\"").append(line)
                        .append("\"}}]}],\"copyrights\":\"stand-in\",\"warnings\":[],\"overview_polyline\":{\"points\":\"")
                        .append(line).append("\"}}]}");
            }
            reply(exchange, 200, json.append("]}").toString());
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** The encoded polyline (five bits a character, values in 1e-5 degrees) of the line from one point to another. */
    static String polyline(double lat1, double lng1, double lat2, double lng2) {
        StringBuilder text = new StringBuilder();
        long lat = Math.round(lat1 * 1e5), lng = Math.round(lng1 * 1e5);
        long[] deltas = {lat, lng, Math.round(lat2 * 1e5) - lat, Math.round(lng2 * 1e5) - lng};
        for (long delta : deltas) {
            long value = delta < 0 ? ~(delta << 1) : delta << 1;
            while (value >= 0x20) {
                text.append((char) ((0x20 | (value & 0x1f)) + 63));
                value >>= 5;
            }
            text.append((char) (value + 63));
        }
        return text.toString();
    }

    /** Upload-Metadata: "key base64value,key base64value" as text. */
    static String decodeMetadata(String header) {
        if (header == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String pair : header.split(",")) {
            String[] kv = pair.trim().split(" ", 2);
            text.append(kv[0]).append('=');
            if (kv.length > 1) {
                text.append(new String(Base64.getDecoder().decode(kv[1]), StandardCharsets.UTF_8));
            }
            text.append(';');
        }
        return text.toString();
    }
}
