/*
 * A one-shot background thread that only posts a MessageSendRunnable to the host's UI thread, so
 * enqueuing the held AnswerData and setting dataLoaded both happen there.
 */
package app.screen2;

import app.client.ClientProxy;
import app.focus.events.AnswerData;

import java.util.Objects;

public class MessageSendThread extends Thread {
    public final TableScreenView screen;
    public final AnswerData answer;

    public MessageSendThread(TableScreenView screen, AnswerData answerData) {
        super();
        this.screen = screen;
        this.answer = answerData;
    }

    @Override
    public void run() {
        Objects.requireNonNull(this.screen);
        ClientProxy helper = ClientProxy.getInstance();
        helper.host.runOnUiThread(new MessageSendRunnable(this));
    }
}
