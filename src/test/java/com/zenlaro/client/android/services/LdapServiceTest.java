/*
 * Checks the LDAP external event service against the directory of the server that ClientStart
 * runs. Each test first registers with the external event listener through
 * SessionServicesTest.listen. The service is then started, either by leaving entry 135, whose exit
 * script opens its exec: link, or by calling exec directly with a JSON request.
 * SessionServicesTest.started builds the service, and the test waits for the first answer. That
 * answer's extEventData is itself a JSON string with a status and either a searchResult array or
 * an errorCode.
 */
package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.survey.SurveyItemListTest;

import com.zenlaro.client.android.app.ClientStart;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The LDAP external event, started by its exec: link: bind and search against the stand-in's
 * directory, the answer going back through the app's external event listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapServiceTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    @Test
    public void theDirectoryEntryLooksUpThePeopleAsItIsLeft() throws Exception {
        start = ClientStart.toMainMenu();
        // Registration comes first, so the answers list is in place before the service can reply.
        List<JSONObject> answers = SessionServicesTest.listen(start.activity);
        SurveyItemListTest.open(start, 135);
        ((SynevelLinearScreen) start.activity.screenManager.currentPage).onPrevious(); // OK runs the exit script
        // The main menu category screen becomes visible once the entry has been left. started()
        // then picks the LDAP start out of every service started in the meantime.
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);
        SessionServicesTest.started(LdapService.class);
        // await polls until the main-looper handler registered by listen has added an answer.
        ClientStart.await(() -> !answers.isEmpty());

        // extEventData holds JSON as a string, so it is parsed a second time.
        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("success", data.getString("status"));
        JSONArray people = data.getJSONArray("searchResult");
        // Exactly two people are expected, in order: ann first, then bob with a mail attribute.
        assertEquals(2, people.length());
        assertEquals("uid=ann,dc=example,dc=org", people.getJSONObject(0).getString("dn"));
        assertEquals("bob@example.org", people.getJSONObject(1).getJSONObject("attributes").getJSONArray("mail").getString(0));
    }

    @Test
    public void aRefusedBindIsReportedWithItsResultCode() throws Exception {
        start = ClientStart.toMainMenu();
        List<JSONObject> answers = SessionServicesTest.listen(start.activity);
        // The bind DN is right but the password is not. host and port point at the server's
        // directory on the loopback address.
        SessionServicesTest.exec(start.activity, LdapService.class, new JSONObject().put("externalEventId", 7)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress()).put("port", start.server.getDirectoryPort()).put("bindDN", "cn=reader,dc=example,dc=org")
                .put("bindPassword", "wrong").put("baseDN", "dc=example,dc=org").put("searchFilter", "(uid=*)").toString());
        SessionServicesTest.started(LdapService.class);
        ClientStart.await(() -> !answers.isEmpty());

        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("fail", data.getString("status"));
        // 49 is the LDAP result code for invalid credentials, which the error message also names.
        assertEquals(49, data.getInt("errorCode"));
        assertTrue(data.getString("errorMessage").contains("invalid credentials"));
    }

    @Test
    public void aSearchUnderABaseTheDirectoryLacksIsReportedAsAFailure() throws Exception {
        start = ClientStart.toMainMenu();
        List<JSONObject> answers = SessionServicesTest.listen(start.activity);
        // Same bind with the right password, but under a base DN that is not in the directory.
        SessionServicesTest.exec(start.activity, LdapService.class, new JSONObject().put("externalEventId", 8)
                .put("host", InetAddress.getLoopbackAddress().getHostAddress()).put("port", start.server.getDirectoryPort()).put("bindDN", "cn=reader,dc=example,dc=org")
                .put("bindPassword", "reader").put("baseDN", "ou=nowhere,dc=example,dc=org").put("searchFilter", "(uid=*)").toString());
        SessionServicesTest.started(LdapService.class);
        ClientStart.await(() -> !answers.isEmpty());

        JSONObject data = new JSONObject(answers.get(0).getString("extEventData"));
        assertEquals("fail", data.getString("status"));
        // 32 is the LDAP result code for an object that does not exist.
        assertEquals(32, data.getInt("errorCode"));
    }
}
