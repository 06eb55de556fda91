package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import com.zenlaro.client.android.extevents.ExternalEventListenerService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The LDAP external event: bind and search against a directory on loopback, the answer going back
 * through the caller's external event listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapServiceTest {

    private InMemoryDirectoryServer directory;
    private final List<JSONObject> answers = new ArrayList<>();

    @Before
    public void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.addAdditionalBindCredentials("cn=reader", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: uid=ann,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: ann",
                "cn: Ann Smith", "sn: Smith", "mail: ann@example.org");
        directory.add("dn: uid=bob,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bob",
                "cn: Bob Jones", "sn: Jones");
        directory.startListening();
    }

    @After
    public void stopDirectory() {
        directory.shutDown(true);
    }

    /**
     * Starts the service as another app's event would; it binds back to the caller's event
     * listener, where this test is registered as a client.
     */
    private LdapService runEvent(JSONObject event) throws Exception {
        ExternalEventListenerService listenerService =
                Robolectric.buildService(ExternalEventListenerService.class).create().get();
        Intent listener = new Intent("com.zenlaro.client.android.EXT_EVENT");
        listener.setPackage("org.example.caller");
        IBinder listenerBinder = listenerService.onBind(listener);
        Message register = Message.obtain(null, 1111);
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
        new Messenger(listenerBinder).send(register);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                listener, new ComponentName("org.example.caller", "Listener"), listenerBinder);

        Intent start = new Intent("com.zenlaro.client.android.services.LdapService");
        start.putExtra("JSON", event.toString());
        start.putExtra("callerAppID", "org.example.caller");
        LdapService service = Robolectric.buildService(LdapService.class, start).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        service.worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private JSONObject event(String filter, String password) throws Exception {
        return new JSONObject().put("externalEventId", 7).put("host", "127.0.0.1")
                .put("port", directory.getListenPort()).put("bindDN", "cn=reader")
                .put("bindPassword", password).put("baseDN", "dc=example,dc=org")
                .put("searchFilter", filter);
    }

    @Test
    public void searchesTheDirectoryAndSendsTheEntriesBack() throws Exception {
        runEvent(event("(uid=ann)", "secret"));

        assertEquals(1, answers.size());
        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("success", data.getString("status"));
        JSONArray entries = data.getJSONArray("searchResult");
        assertEquals(1, entries.length());
        JSONObject ann = entries.getJSONObject(0);
        assertEquals("uid=ann,dc=example,dc=org", ann.getString("dn"));
        assertEquals("ann@example.org", ann.getJSONObject("attributes").getJSONArray("mail").getString(0));
    }

    @Test
    public void aRefusedBindIsReportedWithItsResultCode() throws Exception {
        runEvent(event("(uid=ann)", "wrong"));

        assertEquals(1, answers.size());
        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("fail", data.getString("status"));
        assertEquals(49, data.getInt("errorCode"));
        assertTrue(data.getString("errorMessage").contains("invalid credentials"));
    }
}
