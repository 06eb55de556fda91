/*
 * Barcode question answered only by typing, shown as a title and a single-line input field. The
 * constructor lays out the views and calls onFinish once to apply the model's text, styles and
 * enabled state. Pressing Done clears the field's focus through ClearFocusOnDoneListener, and
 * while the field still has focus, getEventData returns its text as a ChangeEvent. With a hardware
 * keyboard, attaching the screen focuses the field.
 */
package app.screen2;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import java.util.Objects;

import app.client.ClientProxy;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.dispatch.StartupDelegate;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.style.Point2;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import lorvemex.Resource;

public class ManualBarcodeScreen extends QuestionView implements FinishListener, TriggerListener, RunListener {

    public final Resource model;
    public TextView titleView;
    public ViewGroup contentContainer;
    public EditText inputEditText;

    public ManualBarcodeScreen(View view, MapDataSource dataSource, boolean portraitMode, AbstractScreen listener, Refreshable navigator, StartupDelegate dispatcher) {
        super(view, dataSource, portraitMode, listener, navigator, dispatcher);
        model = (Resource) dataSource;
        // Portrait builds a main layout with the attachment bar inside it; landscape puts the
        // content in a scroll view under a header bar.
        if (portrait) {
            addView(contentContainer = StyleDrawables.createMainLayout(getContext()));
            addAttachmentBar(model, contentContainer);
        } else {
            createHeaderBar(model);
            final ScrollView scrollView = StyleDrawables.createSimpleScrollView(model);
            addView(scrollView);
            contentContainer = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }
        addQuestionText(model.getQuestionText(), contentContainer);
        titleView = StyleDrawables.createTextView();
        ViewStyles.setOuterPadding(titleView);
        contentContainer.addView(titleView);
        Objects.requireNonNull(ClientProxy.getInstance());
        inputEditText = StyleDrawables.createEditText(fontStyle, true);
        inputEditText.setSingleLine();
        ViewStyles.setImeAction(inputEditText, EditorInfo.IME_ACTION_DONE);
        // The listener reads inputEditText back from this screen, so it must be set before any
        // Done action arrives.
        inputEditText.setOnEditorActionListener(new ClearFocusOnDoneListener(this));
        final LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ViewStyles.setLayoutMargins(inputLayoutParams);
        inputEditText.setLayoutParams(inputLayoutParams);
        contentContainer.addView(inputEditText);
        // Must run after titleView and inputEditText exist, since onFinish styles both.
        onFinish();
        setContentDescription("CaptureBarcodeScreenView");
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean hasFocusedInput() {
        // A null field counts as unfocused.
        return inputEditText != null && inputEditText.isFocused();
    }

    @Override
    public void onAttached() {
        // Focus is requested only when a hardware keyboard is present and the field is not already
        // focused.
        if (inputEditText != null && KeyboardUtils.hasHardwareKeyboard(getContext()) && !inputEditText.isFocused()) {
            inputEditText.requestFocus();
        }
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onFinish() {
        titleView.setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
        inputEditText.setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
        // Text, styles and height are applied only for visible models; hidden ones keep whatever
        // the views already held.
        if (model.isVisible()) {
            ViewStyles.applyTextStyle(titleView, model.getTitleStyle());
            titleView.setText(model.getTitle());
            final Point2 valueStyle = model.getValueStyle();
            ViewStyles.applyTextStyleWithGravity(inputEditText, valueStyle, (byte) 0, valueStyle.color);
            inputEditText.setHeight(Dimens.buttonSize);
            inputEditText.setText((String) model.getValue());
        }
        // Focusability and the field background follow the enabled flag, even for hidden models.
        final boolean listenForTouches = model.isEnabled();
        ViewStyles.setEditTextFocusable(inputEditText, listenForTouches);
        inputEditText.setBackground(StyleDrawables.createTextFieldBackground(model.getBackgroundStyle(), false, Color.WHITE, listenForTouches));
    }

    @Override
    public Object getEventData() {
        // A disabled screen or an unfocused field gives null, so only an active edit is reported.
        if (model.isEnabled() && inputEditText != null && inputEditText.hasFocus()) {
            final String currentValue = inputEditText.getText().toString();
            return new ChangeEvent(model.getKey(), model.getAnswerKey(), currentValue);
        }
        return null;
    }

    @Override
    public void applyLayout(ScreenSize sizeHint) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onDispose() {
    }
}
