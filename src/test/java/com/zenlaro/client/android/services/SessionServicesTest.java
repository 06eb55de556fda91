package com.zenlaro.client.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import app.client.ClientProxy;
import app.client.PropertiesStore;
import app.files3.ExternalStorage;
import app.manager.AppSettings;

import com.sun.net.httpserver.HttpServer;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The services that work for a signed-in client against its server (here a loopback stand-in):
 * auth token, event publishing, user DN and auth lookups, media upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServicesTest {

    private HttpServer server;
    /** Each request as "METHOD path|Authorization|body". */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private ClientStart start;
    private ZenlaroClientMain43 activity;

    @Before
    public void startClientAndServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + path + "|"
                    + exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + new String(body, StandardCharsets.UTF_8));
            int status = 200;
            String reply = "ok";
            if (path.equals("/ui/token-exchange/device")) {
                reply = "{\"auth_token\":\"T1\"}";
            } else if (path.equals("/auth/ldap/get-aduser-by-email")) {
                status = 404;
                reply = "no such user";
            } else if (path.startsWith("/auth/ldap/")) {
                reply = "{\"dn\":\"uid=ann,dc=example,dc=org\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

        start = ClientStart.toMainMenu();
        activity = start.activity;
        AppSettings settings = activity.startup.config;
        settings.userId = 42;
        settings.secret = 7;
        pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/sync");
    }

    /** The user's properties file points the client at a server. */
    private void pointAt(String syncUrl) throws Exception {
        File props = new File(ExternalStorage.getAppExternalDir(activity), "properties.properties");
        Files.write(props.toPath(), ("SyncURL=" + syncUrl + "\n").getBytes(StandardCharsets.UTF_8));
        ((PropertiesStore) ClientProxy.getInstance().registry).load();
    }

    @After
    public void stopServer() {
        server.stop(0);
        start.stop();
    }

    private static final String CREDENTIALS = "Basic " + Base64.encodeToString("42:7".getBytes(), Base64.NO_WRAP);

    @Test
    public void theAuthTokenIsFetchedWithTheSyncCredentialsAndDroppedOnStop() throws Exception {
        AuthTokenService service = Robolectric.buildService(AuthTokenService.class).create().startCommand(0, 1).get();
        File token = service.getTokenFile();
        ClientStart.await(token::exists);

        assertEquals("T1", new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8));
        assertEquals("GET /ui/token-exchange/device|" + CREDENTIALS + "|", requests.take());
        service.onDestroy();
        assertFalse(token.exists());
    }

    @Test
    public void eventsWrittenByTheClientArePublishedAsOneBatchAndLeaveTheQueue() throws Exception {
        EventService service = Robolectric.buildService(EventService.class).create().startCommand(0, 1).get();
        EventService.EventStreamConnection stream = new EventService.EventStreamConnection(activity);
        stream.onServiceConnected(null, service.onBind(new Intent()));
        stream.openOutputStream().write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        stream.flush();
        stream.openOutputStream().write("{\"b\":2}".getBytes(StandardCharsets.UTF_8));
        stream.flush();

        service.publishEvents();
        ClientStart.await(() -> service.queue.size() == 0);
        assertEquals("POST /event-service/v1/publish|" + CREDENTIALS + "|[{\"a\":1},{\"b\":2}]", requests.take());
        service.onDestroy();
    }

    /** Starts an external event service as the program's event link does, answering to the client. */
    private void runExternalEvent(Class<? extends app.external.ExternalEventService> type, JSONObject event)
            throws Exception {
        Intent listener = new Intent("com.zenlaro.client.android.EXT_EVENT");
        listener.setPackage(activity.getPackageName());
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    answers.add(new JSONObject(msg.getData().getString("JSON")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                listener, new ComponentName(activity, "Listener"), client.getBinder());
        Intent start = new Intent(type.getName());
        start.putExtra("JSON", event.toString());
        start.putExtra("callerAppID", activity.getPackageName());
        int before = answers.size();
        Robolectric.buildService(type, start).create().startCommand(0, 1);
        ClientStart.await(() -> answers.size() > before);
    }

    @Test
    public void userLookupsAskTheServerAndHandItsReplyOrErrorBack() throws Exception {
        runExternalEvent(UserDNService.class, new JSONObject().put("externalEventId", 3).put("id", "ann"));
        assertEquals("POST /auth/ldap/get-aduser-by-id|" + CREDENTIALS + "|{\"id\": \"ann\"}", requests.take());
        assertEquals("{\"dn\":\"uid=ann,dc=example,dc=org\"}", answers.get(0).getString("extEventData"));

        runExternalEvent(UserDNService.class, new JSONObject().put("externalEventId", 3).put("email", "x@y"));
        assertEquals("POST /auth/ldap/get-aduser-by-email|" + CREDENTIALS + "|{\"email\": \"x@y\"}", requests.take());
        JSONObject error = new JSONObject(answers.get(1).getString("extEventData"));
        assertEquals(404, error.getInt("errorCode"));
        assertEquals("no such user", error.getString("responseData"));

        runExternalEvent(UserAuthService.class,
                new JSONObject().put("externalEventId", 4).put("id", "ann").put("password", "pw"));
        assertEquals("POST /auth/ldap/authenticate|" + CREDENTIALS + "|{\"id\": \"ann\",\"password\": \"pw\"}",
                requests.take());
    }

    @Test
    public void aMediaFileWithItsMetaFileIsUploadedOverWifiAndThenDeleted() throws Exception {
        pointAt(start.server.getSyncUrl());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        File data = new File(activity.getFilesDir(), "photo.jpg");
        Files.write(data.toPath(), new byte[] {1, 2, 3, 4, 5});
        String uploadPath = activity.config.getEngine().getRemoteService().getUrl();
        File meta = new File(uploadPath, "photo.meta");
        Files.write(meta.toPath(), ("fileName=" + data.toURI()).getBytes(StandardCharsets.UTF_8));

        UploadService service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
        ClientStart.await(() -> !data.exists());

        assertFalse(meta.exists());
        // The stand-in server keeps the file: a later download gives it back.
        try (InputStream in = new URL(start.server.getSyncUrl().replace("/sync", "/dmut/1")).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.readAllBytes());
        }
        service.onDestroy();
    }
}
