/*
 * Runs on the UI thread to mark the screen's data as loaded and then hand the thread's answer to
 * the screen's listener queue.
 */
package app.screen2;

public class MessageSendRunnable implements Runnable {

    public final MessageSendThread thread;

    public MessageSendRunnable(MessageSendThread messageSendThread) {
        this.thread = messageSendThread;
    }

    @Override
    public void run() {
        TableScreenView screen = this.thread.screen;
        screen.dataLoaded = true;
        screen.listener.enqueue(this.thread.answer);
    }
}
