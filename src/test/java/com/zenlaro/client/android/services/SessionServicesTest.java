/*
 * Tests the services a signed-in client uses against the loopback server that ClientStart runs.
 * Before every test the client is run to its main menu and its activity and AppSettings are kept
 * in fields; after every test the server is stopped. Three static helpers are shared with other
 * tests. started finds the start intent the program issued and builds that service; exec opens a
 * service's exec: link with a JSON header; listen registers a Messenger with the external event
 * listener and collects the answers in a list. The usual order is listen, exec, started, then
 * await an answer.
 */
package com.zenlaro.client.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.core.ConnectionManager;
import app.manager.AppSettings;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.extevents.ExternalEventListenerService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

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
 * The services that work for a signed-in client against its server (here the loopback stand-in),
 * each started as the program starts it: auth token, event publishing, user DN and auth lookups
 * (their exec: links), media upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServicesTest {

    private ClientStart start;
    private ZenlaroClientMain43 activity;
    /**
     * This holds activity.startup.config itself, so setting userId here changes what every later
     * reader of that object sees.
     */
    private AppSettings settings;

    @Before
    public void startClient() throws Exception {
        start = ClientStart.toMainMenu();
        activity = start.activity;
        settings = activity.startup.config;
    }

    @After
    public void stopServer() {
        start.stop();
    }

    /** Creates and starts the service that the program has asked Android to start. */
    static <T extends Service> T started(Class<T> type) {
        Intent started;
        // Every start intent before the wanted one is taken off the queue and dropped, and intents
        // without a component are skipped; the first whose class name matches is used.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()));
        // Builds the service with that intent, then runs onCreate followed by onStartCommand with
        // flags 0 and start id 1.
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /** Opens a service's exec: link as a script's connect call does, with the event as its JSON. */
    static void exec(ZenlaroClientMain43 activity, Class<?> service, String json) throws Exception {
        Hashtable header = new Hashtable();
        // The request travels as the header's JSON entry. The URL names the service by its full
        // class name between asterisks, e.g.
        // exec:*com.zenlaro.client.android.services.LdapService*.
        header.put("JSON", json);
        ((ConnectionManager) activity.config.dataStore).openConnection((short) 9, (short) 0,
                "exec:*" + service.getName() + "*", (short) 0, null, header, null, 0, null, 0, 0);
    }

    /** The answers of the external event services, as the app's event listener hands them on to its clients. */
    static List<JSONObject> listen(ZenlaroClientMain43 activity) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // The listener is built by the test, not started by Android. Registering its binder for
        // the EXT_EVENT intent makes any bindService with that action and package receive this
        // instance.
        ExternalEventListenerService listener = Robolectric.buildService(ExternalEventListenerService.class).create().get();
        Intent intent = new Intent("com.zenlaro.client.android.EXT_EVENT").setPackage(activity.getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, ExternalEventListenerService.class), listener.onBind(intent));
        Message register = Message.obtain(null, 1111);
        // Answers come back to this Messenger and are handled on the main looper, so they appear
        // only as that looper runs. Each message's JSON string is parsed and added, and an
        // unparsable one fails the test.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    answers.add(new JSONObject(msg.getData().getString("JSON")));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // The registration goes straight to the listener's messenger field rather than through a
        // bind.
        listener.messenger.send(register);
        // The list is filled later, so callers poll it with ClientStart.await.
        return answers;
    }

    @Test
    public void theSignedInUserGetsTheServersTokenUntilTheServiceStops() throws Exception {
        AuthTokenService service = started(AuthTokenService.class);
        File token = service.getTokenFile();
        // The token arrives in the background, so await polls until the file exists.
        ClientStart.await(token::exists);

        // The file must hold exactly the token the server issued for the configured user.
        assertEquals(start.server.token(settings.userId), new String(Files.readAllBytes(token.toPath()), StandardCharsets.UTF_8));
        service.onDestroy();
        // Stopping the service must delete the token file.
        assertFalse(token.exists());
    }

    @Test
    public void anUnknownUserGetsNoTokenAndAsksAgainInThreeHours() throws Exception {
        // 999 is a user id the server does not know.
        settings.userId = 999;
        AuthTokenService service = started(AuthTokenService.class);
        // 10800000 ms is 3 × 60 × 60 × 1000, three hours, the interval expected when no token
        // comes back.
        ClientStart.await(() -> service.refreshIntervalMs == 10800000);
        assertFalse(service.getTokenFile().exists());
        service.onDestroy();
    }

    @Test
    public void eventsWrittenToAnEventConnectionArePublishedAndLeaveTheQueue() throws Exception {
        EventService service = started(EventService.class);
        // This EventService instance is registered as the binder for its explicit intent, so the
        // event: connection binds to this very object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(activity, EventService.class), new ComponentName(activity, EventService.class), service.onBind(null));
        ConnectionManager connections = (ConnectionManager) activity.config.dataStore;
        connections.openConnection((short) 13, (short) 1, "event:", (short) 1, null, new Hashtable(), null, 0, null, 0, 0);
        // The connection is opened with the event: URL, and the writes below address it as 1.
        shadowOf(Looper.getMainLooper()).idle(); // the connection binds to the service
        connections.writeBinary((short) 1, "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // Each write is expected to become one queued event, in the order written.
        connections.writeBinary((short) 1, "{\"b\":\"x\"}".getBytes(StandardCharsets.UTF_8));

        service.publishEvents(); // as its publisher thread does every 30 seconds
        // An empty queue means both events were sent; the server must then list them in that same
        // order.
        ClientStart.await(() -> service.queue.size() == 0);
        assertEquals(List.of("{\"a\":1}", "{\"b\":\"x\"}"), start.server.events(settings.userId));
        service.onDestroy();
    }

    @Test
    public void aUserIsFoundByEmailAndAnUnknownIdIsRefused() throws Exception {
        List<JSONObject> answers = listen(activity);
        exec(activity, UserDNService.class, "{\"externalEventId\":3,\"email\":\"bob@example.org\"}");
        started(UserDNService.class);
        ClientStart.await(() -> answers.size() == 1);
        JSONObject bob = new JSONObject(answers.get(0).getString("extEventData")).getJSONArray("searchResult").getJSONObject(0);
        assertEquals("uid=bob,dc=example,dc=org", bob.getString("dn"));
        assertEquals("Bob Jones", bob.getJSONObject("attributes").getJSONArray("cn").getString(0));

        // Same event id, now looking up an id the directory lacks; its answer is the second one,
        // at index 1.
        exec(activity, UserDNService.class, "{\"externalEventId\":3,\"id\":\"carl\"}");
        started(UserDNService.class);
        ClientStart.await(() -> answers.size() == 2);
        assertEquals(404, new JSONObject(answers.get(1).getString("extEventData")).getInt("errorCode"));
    }

    @Test
    public void aUserIsAuthenticatedAndAWrongPasswordIsRefused() throws Exception {
        List<JSONObject> answers = listen(activity);
        exec(activity, UserAuthService.class, "{\"externalEventId\":4,\"id\":\"ann\",\"password\":\"ann-pw\"}");
        started(UserAuthService.class);
        ClientStart.await(() -> answers.size() == 1);
        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("uid=ann,dc=example,dc=org", data.getJSONArray("searchResult").getJSONObject(0).getString("dn"));

        // ann's own password is accepted; another user's password is refused with 401.
        exec(activity, UserAuthService.class, "{\"externalEventId\":4,\"id\":\"ann\",\"password\":\"bob-pw\"}");
        started(UserAuthService.class);
        ClientStart.await(() -> answers.size() == 2);
        assertEquals(401, new JSONObject(answers.get(1).getString("extEventData")).getInt("errorCode"));
    }

    @Test
    public void aMediaFileWithItsMetaFileIsUploadedOverWifiAndThenDeleted() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is given Wi-Fi transport, since the upload is expected over Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        File data = new File(activity.getFilesDir(), "photo.jpg");
        Files.write(data.toPath(), new byte[] {1, 2, 3, 4, 5});
        String uploadPath = activity.config.getEngine().getRemoteService().getUrl();
        File meta = new File(uploadPath, "photo.meta");
        // The meta file goes into the directory named by the remote service's URL. Its fileName
        // line points at the data file by its file: URI.
        Files.write(meta.toPath(), ("fileName=" + data.toURI()).getBytes(StandardCharsets.UTF_8));

        UploadService service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
        // The data file disappearing marks the end of the upload, and the meta file must be gone
        // too.
        ClientStart.await(() -> !data.exists());

        assertFalse(meta.exists());
        // The stand-in server keeps the file: a later download gives it back.
        try (InputStream in = new URL(start.server.getSyncUrl().replace("/sync", "/dmut/1")).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.readAllBytes());
        }
        service.onDestroy();
    }
}
