package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.serial.SerialCodec;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

/**
 * The stand-in server alone, spoken to in the client's own encoding (app.serial.SerialCodec):
 * registration and login, a reply upload that comes back in the next download, a file upload.
 */
public class StandInServerTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, Paths.get("stubs/server/standin/screens.txt"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aReplyUploadIsAcknowledgedAndShownBackInTheNextDownload() throws Exception {
        // registration: user id 0 in a full sync gets ids of its own, then every screen
        DataInputStream reply = post(request(0, 0, 33, null));
        assertEquals(255, SerialCodec.readVarInt(reply));
        assertEquals(28, reply.readByte());
        long userId = SerialCodec.readVarLong(reply);
        long secret = SerialCodec.readVarLong(reply);
        SerialCodec.readString(reply);
        assertEquals(29, reply.readByte());
        assertEquals(8, reply.readByte());
        assertEquals(100, SerialCodec.readVarInt(reply));

        // the client answers question 1 of synevel 100 and sends its reply set as reply set 1
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(set);
        out.writeByte(4);
        SerialCodec.writeVarInt(100, out);
        SerialCodec.writeVarInt(1, out);
        SerialCodec.writeVarInt(0, out);
        SerialCodec.writeByteArray(new byte[0], out);
        out.writeByte(32);
        SerialCodec.writeVarInt(1, out);
        SerialCodec.writeVarInt(1, out);
        SerialCodec.writeVarInt(1, out);
        for (int i = 0; i < 64; i++) {
            out.writeByte(i);
            SerialCodec.writeByteArray(null, out);
        }
        out.writeByte(64);
        SerialCodec.writeByteArray(new byte[0], out);
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        DataOutputStream item = new DataOutputStream(items);
        SerialCodec.writeVarInt(-2, item);
        SerialCodec.writeVarInt(1, item);
        SerialCodec.writeVarInt(1, item);
        SerialCodec.writeDate(null, item);
        SerialCodec.writeVarInt(1, item);
        SerialCodec.writeVarInt(1, item);
        SerialCodec.writeString(null, item);
        item.writeByte(8);
        SerialCodec.writeString("Ada Lovelace", item);
        SerialCodec.writeByteArray(items.toByteArray(), out);
        out.writeByte(33);
        out.writeByte(5);

        reply = post(request(userId, secret, 1, set.toByteArray()));
        assertEquals(255, SerialCodec.readVarInt(reply));
        // the reply set is acknowledged: the client may drop synevel 100's set 1
        assertEquals(2, reply.readByte());
        assertEquals(100, SerialCodec.readVarInt(reply));
        assertEquals(1, SerialCodec.readVarInt(reply));
        assertEquals(3, reply.readByte());
        // and synevel 100 alone comes again, in a new version that holds the reply as its value
        assertEquals(8, reply.readByte());
        assertEquals(100, SerialCodec.readVarInt(reply));
        assertEquals(2L, SerialCodec.readVarLong(reply));
        String rest = new String(reply.readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(true, rest.contains("Ada Lovelace"));
        assertEquals(false, rest.contains("Time"));

        // a wrong secret is refused with a message and no data
        reply = post(request(userId, secret + 1, 1, null));
        assertEquals(255, SerialCodec.readVarInt(reply));
        assertEquals(14, reply.readByte());
        reply.readByte();
        assertEquals(true, SerialCodec.readString(reply).startsWith("Login refused"));
        assertEquals(15, reply.readByte());
        assertEquals(-1, reply.readByte());
    }

    @Test
    public void aFileUploadIsKept() throws Exception {
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        TusClient client = new TusClient();
        client.setUploadCreationURL(new URL("http://127.0.0.1:" + server.getPort() + "/dmut"));
        TusUploader uploader = client.createUpload(new TusUpload(file));
        while (uploader.uploadChunk() > -1) {
        }
        uploader.finish();

        HttpURLConnection get = (HttpURLConnection) uploader.getUploadURL().openConnection();
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals("picture".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        file.delete();
    }

    /** A sync request as SyncPayloadBuilder writes it, with the synevels received so far. */
    private static byte[] request(long userId, long secret, int syncType, byte[] uploads) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(16);
        SerialCodec.writeVarLong(userId, out);
        SerialCodec.writeVarLong(secret, out);
        SerialCodec.writeVarInt(0, out);
        SerialCodec.writeVarInt(3, out);
        SerialCodec.writeVarInt(0, out);
        out.writeByte(11);
        out.writeByte(syncType);
        out.writeByte(0);
        out.writeByte(0);
        SerialCodec.writeString("en", out);
        SerialCodec.writeVarInt(1, out);
        SerialCodec.writeVarInt(90, out);
        SerialCodec.writeIntVector(null, out);
        if (userId != 0) {
            Hashtable<Integer, Long> received = new Hashtable<>();
            for (int muid = 100; muid <= 128; muid++) {
                received.put(muid, 1L);
            }
            out.writeByte(6);
            SerialCodec.writeLongTable(received, out);
            out.writeByte(7);
        }
        out.writeByte(66);
        SerialCodec.writeVarInt(0, out);
        out.writeByte(67);
        if (uploads != null) {
            out.write(uploads);
        }
        out.writeByte(255);
        return bytes.toByteArray();
    }

    private DataInputStream post(byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getSyncUrl() + "?u=0").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setChunkedStreamingMode(4096);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            return new DataInputStream(new ByteArrayInputStream(in.readAllBytes()));
        }
    }
}
