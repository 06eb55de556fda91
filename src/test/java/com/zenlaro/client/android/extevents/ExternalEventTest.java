/*
 * Runs the client to its main menu, opens entry 137, then acts as the other app. It binds the
 * external event listener by its action and sends a Message whose what is event 7 and whose data
 * holds the JSON answer. It then presses OK, syncs, and checks that the test server kept "Plums"
 * as the reply. The ClientStart field is shared with the @After method, which stops it after every
 * test.
 */
package com.zenlaro.client.android.extevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.footer.FooterBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.screen.SynevelLinearScreen;
import app.survey.SurveyItemListTest;

/**
 * An external event reaches the script that listens to it: entry 137's on-enter script listens to
 * event 7; another app hands its answer to the app's external event listener, which forwards it to
 * the client, and the question's onExternalEvent function takes its data as the question's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalEventTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    @Test
    public void anotherAppsAnswerReachesTheScriptThatListensToIt() throws Exception {
        start = ClientStart.toMainMenu();
        SurveyItemListTest.open(start, 137);
        // await polls until the entry's linear screen is current; the later cast to
        // SynevelLinearScreen relies on this.
        ClientStart.await(() -> start.activity.screenManager.currentPage instanceof SynevelLinearScreen);

        // the other app binds the listener by its action and answers event 7
        Messenger[] listener = new Messenger[1];
        RuntimeEnvironment.getApplication().bindService(new Intent("com.zenlaro.client.android.EXT_EVENT")
                .setPackage(start.activity.getPackageName()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                listener[0] = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper, so listener[0] stays null until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        // what is 7, the event the entry's script listens to; the string under the JSON key is
        // what becomes the answer.
        Message answer = Message.obtain(null, 7);
        Bundle data = new Bundle();
        data.putString("JSON", "{\"fruit\":\"Plums\"}");
        answer.setData(data);
        listener[0].send(answer);
        shadowOf(Looper.getMainLooper()).idle(); // the listener forwards it to the client
        // A fixed pause, not a polled condition, gives the forwarded answer time to reach the
        // question before OK is pressed.
        Thread.sleep(100L);

        ((FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller).okButton.performClick();
        // After OK, syncing from the main menu sends the reply to the server, where
        // keptReplies(137) maps "1/1" to the answer.
        start.syncFromMainMenu();
        assertEquals("Plums", start.server.keptReplies(137).get("1/1"));
    }
}
