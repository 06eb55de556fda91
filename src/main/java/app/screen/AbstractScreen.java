/*
 * A base for question screens that sends change notifications to the dispatcher one at a time.
 * enqueue() appends accepted payloads and sends one at once only when the queue was empty and the
 * dispatcher idle. The head stays queued while in flight, and advanceQueue() drops it and sends
 * the next. sendBlocking() sets blocked, which makes the next enqueue() drop its payload and clear
 * the flag.
 */
package app.screen;

import android.view.KeyEvent;
import android.view.View;

import config.AnswerTypes;
import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventMessage;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.focus.events.AnswerData;
import app.focus.events.FocusChangeData;
import app.focus.events.IndexRange;
import app.focus.events.Option;
import app.focus.events.ScreenValueChangeData;
import app.layout.Node;
import app.questions.QuestionViewObserver;
import app.questions.ScreenView;
import app.ui.util.KeyboardUtils;
import com.zenlaro.client.android.ui.header.HeaderBar;
import form.ActionMenuItem;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import headerbar.HeaderBarListener;
import headerbar.HeaderRefresh;
import events.HotkeyEventData;
import events.Model;
import sidebar.ScreenArgs;
import ui.preview.ActionButtonListener;
import ui.preview.FooterView;
import ui.preview.NavigationListener;

import java.util.LinkedList;

public abstract class AbstractScreen
extends BaseScreen
implements NavigationListener,
ActionButtonListener,
ScreenCallback {
    public boolean pendingBack = false;
    public FooterView controller;
    public HeaderBarListener header;
    public final QuestionViewObserver navigator;
    public LinkedList<Object> queue = new LinkedList<>();
    public boolean blocked = false;

    public AbstractScreen(int screenId, AppConfig config, StartupDelegate callback, QuestionViewObserver navigator, ScreenArgs settings) {
        super(screenId, config, callback, settings);
        this.navigator = navigator;
    }

    @Override
    public void refresh() {
        // The header listener must be a HeaderBar, and the refresh is posted to it rather than run
        // in place.
        if (this.header != null) {
            HeaderBar bar = (HeaderBar) this.header;
            bar.post(new HeaderRefresh(bar));
        }
        if (this.controller != null) {
            this.controller.reset();
        }
    }

    @Override
    public void onAction2() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean onKeyDown(int keyID, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. The back key is always consumed but moves on only
        // when pendingBack is set, unlike BaseScreen, which sends event 241.
        if (keyID != 4) {
            return false;
        }
        if (this.pendingBack) {
            this.onNext();
        }
        return true;
    }

    public final void sendNotification(Object data) {
        Integer event = null;
        if (data != null) {
            // Maps the payload class to an event code: value and focus changes to 244, answers to
            // 235, and index ranges to 236. A null or any other type sends nothing.
            if (data instanceof ScreenValueChangeData) {
                event = 244;
            } else if (data instanceof FocusChangeData) {
                event = 244;
            } else if (data instanceof AnswerData) {
                event = 235;
            } else if (data instanceof IndexRange) {
                event = 236;
            }
        }
        if (event != null) {
            ControllerEvent msg = new EventMessage(data);
            this.sendWith(event, msg);
        }
    }

    public void advanceQueue() {
        // The head is the notification just handled, so this must run once per completed send, or
        // later items stay queued.
        if (this.queue.size() > 0) {
            this.queue.remove(0);
            if (this.queue.size() > 0) {
                Object candidate = this.queue.get(0);
                this.sendNotification(candidate);
            }
        }
    }

    public void enqueue(Object candidate) {
        // Only the four notification types are queued, and only while not blocked. Any rejected
        // call, including a null, clears blocked, so a blocking send drops the next payload.
        boolean permitted = (!this.blocked && (candidate != null && (candidate instanceof ScreenValueChangeData || candidate instanceof AnswerData || candidate instanceof IndexRange || candidate instanceof FocusChangeData)));
        if (permitted) {
            this.queue.addLast(candidate);
            // If other items are queued or the dispatcher is busy, the item waits for
            // advanceQueue().
            if (this.queue.size() == 1 && !this.dispatcher.isBusy()) {
                this.sendNotification(candidate);
            }
        } else {
            this.blocked = false;
        }
    }

    public void sendCheck(HotkeyEventData check) {
        ControllerEvent msg = new EventMessage(check);
        this.sendWith(243, msg);
    }

    public void sendBlocking(ControllerEvent callback, boolean autoBlock) {
        KeyboardUtils.hideCurrentKeyboard();
        try {
            // blocked is set before sending and stays set even if the send throws.
            this.blocked = true;
            if (autoBlock) {
                this.sendWith(240, callback);
            } else {
                this.sendWith(241, callback);
            }
        }
        catch (Exception ex) {
            // Send failures are wrapped with code 0 and reported only when a callback exists; they
            // are not rethrown.
            AppException ae = new AppException((short) 0, ex);
            if (this.callback != null) {
                this.callback.reportException(ae);
            }
        }
    }

    public void reportUnsupported(View view, MapDataSource source) {
        if (view == null) {
            return;
        }
        // Only ScreenView views are reported, as error 293 at level 3 naming the answer type and
        // SynevelID, so source must then be non-null.
        if (view instanceof ScreenView) {
            String unsupported = new StringBuilder("Encountered question type: ").append(source.getAnswerType()).append(" in SynevelID: ").append(source.getSynevelId()).append(", which is not supported by this client").toString();
            AppException question = new AppException((short) 293, unsupported, null, (byte) 3);
            if (this.callback != null) {
                this.callback.reportException(question);
            }
        }
    }

    public void dispatchMessage(ActionMenuItem event) {
        int eventID = event.type;
        // Type 244 goes through the notification queue, type 240 is sent at once as a blocking 240
        // event, and other types are ignored.
        if (eventID == 244) {
            ChangeEvent cm = new ChangeEvent(event.changeKind, event.changeValue, event.changeData);
            ScreenValueChangeData cscvcd = new ScreenValueChangeData(event.id, event.complexIndex, cm);
            this.enqueue(cscvcd);
        } else if (eventID == 240) {
            ChangeEvent cm = new ChangeEvent(event.changeKind, event.changeValue, event.changeData);
            this.sendTimed(cm, event.id);
        }
    }

    public void sendTimed(Object data, int block) {
        this.sendBlocking(new EventMessage(data), true);
    }

    public void sendRecord(Option choice) {
        ControllerEvent msg = new EventMessage(choice);
        this.sendWith(244, msg);
    }

    public void onQuestionChanged(Model question) {
        byte state;
        if (question == null) {
            return;
        }
        if (question instanceof Node) {
            Node tab = (Node) question;
            // A complete node goes back as soon as one item has a choice type that is not hidden,
            // and it returns either way.
            if (tab.isComplete()) {
                MapDataSource[] questions = tab.getItems();
                for (MapDataSource mds : questions) {
                    if (!AnswerTypes.isChoiceType(state = mds.getAnswerType())
                            || AnswerTypes.isHiddenType(state))
                        continue;
                    this.goBack();
                    return;
                }
                return;
            }
            // Property 6 must be a non-null Boolean here, and false makes the screen go back.
            Boolean isDone = (Boolean) question.getProperty(6);
            if (!isDone.booleanValue()) {
                this.goBack();
            }
        } else if (question instanceof MapDataSource) {
            byte state2;
            MapDataSource info = (MapDataSource) question;
            if (AnswerTypes.isChoiceType(state2 = info.getAnswerType())
                    && !AnswerTypes.isHiddenType(state2)) {
                this.goBack();
            }
        }
    }
}
