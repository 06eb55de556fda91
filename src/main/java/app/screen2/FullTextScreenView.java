/*
 * Shows one multi-line free-text answer field for a question and forwards its text to the listener
 * as a change event. The constructor builds the layout, adds the question text, a zero-size
 * focusable view and the edit field, then binds the field through onFinish. Text leaves the field
 * in two ways. When change events are enabled, each edit restarts a 750 ms timer on messageHandler
 * whose expiry calls sendTextInput. Losing focus hides the keyboard and sends at once.
 */
package app.screen2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.questions.QuestionView;
import app.style.StyleState;
import app.ui.listeners.ViewFactory;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;
import lorvemex.Option;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;

public class FullTextScreenView extends QuestionView implements FinishListener, TriggerListener, RunListener, TextWatcher, View.OnFocusChangeListener {

    public final Option model;
    public ViewGroup container;
    public TextItemEditText textEdit;
    /**
     * Read once in the constructor; when false no text watcher is attached, so text goes out only
     * on focus loss or through getEventData.
     */
    public final boolean valueChangeEnabled;

    public FullTextScreenView(View argContentView, MapDataSource argModel, boolean dense, AbstractScreen argScreen, Refreshable argListener, StartupDelegate delegate) {
        super(argContentView, argModel, dense, argScreen, argListener, delegate);

        this.model = (Option) argModel;
        this.valueChangeEnabled = model.isChangeEnabled();
        // Portrait puts the content in a new styled main layout with an attachment bar; landscape
        // adds a header bar and uses this view itself as a vertical container that fills its
        // parent with weight 1.
        if (portrait) {
            container = StyleDrawables.createMainLayout(getContext());
            addView(container);
            addAttachmentBar(model, container);
        } else {
            createHeaderBar(model);
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            container = this;
            setOrientation(VERTICAL);
        }

        // Question text //
        addQuestionText(model.getQuestionText(), container);

        // Focus dummy //
        View dummy = new View(getContext());
        // The zero-size focusable view is added before the edit field, so it comes ahead of the
        // field in the container's focus order.
        dummy.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        dummy.setFocusable(true);
        dummy.setFocusableInTouchMode(true);
        container.addView(dummy);

        // Get context //
        Context host = getContext();

        // State //
        StyleState state = model.getState();

        // Text edit //
        textEdit = new TextItemEditText(host);
        // Only a visible model configures the field; an invisible one keeps the default setup and
        // is set to GONE further down.
        if (model.isVisible()) {
            textEdit.configure((byte) 0, model.getDataSize(), false, model.isEnabled(), false, -1, model.getAction(), model.getTextStyle(), model.getFieldType(), model.isChangeEnabled(), null, model.getState(), model.getChart(), model.getInfo(), model.isLiveSpeechOn(), false, model.isReady());
        }

        textEdit.setSingleLine(false);
        // Selecting all on focus means the first keystroke after focusing replaces the whole
        // answer.
        textEdit.setSelectAllOnFocus(true);
        textEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewFactory.bindTextEdit(textEdit, model, state);

        textEdit.setOnFocusChangeListener(this);
        textEdit.setOnKeyListener(new EnterKeyListener(this));

        if (valueChangeEnabled) {
            textEdit.addTextChangedListener(this);
        }

        if (portrait) {
            textEdit.setLines(8);
        }

        container.addView(textEdit);

        textEdit.setVisibility(model.isVisible() ? VISIBLE : GONE);
        onFinish();

        setContentDescription("FullTextScreenView");
    }

    @Override
    public void onAttached() {
        int mode = KeyboardUtils.getInputMode(getContext());
        // Focus is requested only when KeyboardUtils reports input mode 1; any other mode leaves
        // focus where it is.
        if (mode == 1) {
            textEdit.requestFocus();
        }
    }

    @Override
    public void onFinish() {
        ViewFactory.bindTextEdit(textEdit, model, model.getState());
        textEdit.setVisibility(model.isVisible() ? VISIBLE : GONE);
    }

    public final void sendTextInput() {
        // Carries the answer's id and client key and the field text.
        ChangeEvent event = new ChangeEvent(model.getKey(), (String) model.getValue(), textEdit.getText().toString());
        // The text is read from the field at call time, so a delayed send carries the latest edit;
        // the event is wrapped with the model's type before it is enqueued.
        listener.enqueue(createEvent(model.getType(), event));
    }

    /**
     * Bound to the looper of the thread that constructs the view; only message code 2 is acted on.
     */
    public final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2: {
                    sendTextInput();
                    break;
                }
            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        // Removing the pending message first makes this a debounce: edits at 0, 300 and 600 ms
        // leave a single message that fires at 1350 ms, so one event is sent.
        messageHandler.removeMessages(2);
        Message message = Message.obtain(messageHandler, 2);
        messageHandler.sendMessageDelayed(message, 750);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void clearFocus() {
        if (model.isVisible() && textEdit != null && textEdit.hasFocus()) {
            textEdit.clearFocus();
        }
    }

    @Override
    public Object getEventData() {
        // Returns the text only while the visible field has focus; otherwise null, because losing
        // focus sends the text through onFocusChange.
        if (model.isVisible() && textEdit != null && textEdit.hasFocus()) {
            return new ChangeEvent(model.getKey(), (String) model.getValue(), textEdit.getText().toString());
        }

        return null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the edit field losing focus counts; the keyboard is hidden and the text is sent
        // without waiting for the 750 ms timer.
        if (!hasFocus && v.equals(textEdit)) {
            KeyboardUtils.hideCurrentKeyboard();
            sendTextInput();
        }
    }

    @Override
    public void onDispose() {
        // Dropping the pending message keeps a delayed send from firing after disposal.
        messageHandler.removeMessages(2);
    }

    @Override
    public boolean hasFocusedInput() {
        return textEdit != null && textEdit.isFocused();
    }

    @Override
    public boolean setSelectable(boolean stack) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onRefresh() {
        // nothing
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
    }

    @Override
    public void onDetached() {
    }
}
