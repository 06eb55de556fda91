/*
 * Builds a tappable group header row from an inflated layout: a single-line label, an optional
 * picture and a compound button whose background shows the expanded or collapsed state. Clicks,
 * D-pad left and right, and space all lead to onClick. onClick does not flip the state itself; it
 * sends a change event to the owning screen's controller. setExpanded only stores the flag and
 * swaps the button background. Focus on the row is mirrored as the button's pressed state.
 */
package app.ui.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bitmap.BitmapUtils2;
import app.client.ClientProxy;
import app.data.ChangeEvent;
import app.screen.ScreenCallback;
import app.screen2.MultiTextScreenView;
import app.style.Point2;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

public class GroupExpandButton extends LinearLayout implements View.OnFocusChangeListener,
        View.OnKeyListener, View.OnClickListener {

    public final ZenlaroCompoundButton expandButton;

    public final StateListDrawable collapsedBackground;

    public final StateListDrawable expandedBackground;

    public final ScreenCallback keyHandler;

    public ExpandCallback callback;

    public TextView textView;

    public ImageView imageView;

    public boolean expanded;

    public GroupExpandButton(final Context context, final String text,
                             final Point2 groupFont, byte alignment, Bitmap picture, boolean expanded,
                             final ValueProvider bitmapProvider, final ExpandCallback expandCallbackCallback,
                             final ScreenCallback keyHandler, boolean isAppliedStyle, int backgroundColor) {
        super(context);

        this.expanded = expanded;
        this.keyHandler = keyHandler;
        this.callback = expandCallbackCallback;

        setMinimumHeight(Dimens.buttonSize);
        if(isAppliedStyle) setBackgroundColor(backgroundColor);

        // The inflater comes from the ClientProxy host, not from the context argument, and the
        // layout is attached to this view.
        final LayoutInflater inflater = LayoutInflater.from(ClientProxy.getInstance().host);
        inflater.inflate(R.layout.group_expand_button_layout, this);

        final LinearLayout groupContainer = (LinearLayout) findViewById(R.id.GroupLinearLayout);
        groupContainer.setFocusable(false);

        // alignment 1 aligns right, 2 centers, and any other value aligns left. The same rule is
        // used again for the label when there is no picture.
        switch (alignment) {
            case 1: {
                groupContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            }
            case 2: {
                groupContainer.setGravity(Gravity.CENTER);
                break;
            }
            default: {
                groupContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            }
        }

        textView = (TextView) findViewById(R.id.GroupExpandGroupText);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        textView.setFocusable(false);
        ViewStyles.applyTextStyleWithGravity(textView, groupFont, (byte) 0, groupFont.color);

        imageView = (ImageView) findViewById(R.id.GroupImageView);
        textView.setFocusable(false);

        // Scaled by BitmapUtils2 with factor 0.75; the scaled bitmap's width becomes the image
        // view's minimum width.
        if (picture != null) {
            picture = BitmapUtils2.scale(picture, 0.75F);
            imageView.setImageBitmap(picture);
            imageView.setMinimumWidth(picture.getWidth());
        } else {
            // Without a picture the image view is removed and the label spans the full width, so
            // the label's own gravity carries the alignment.
            removeView(imageView);
            textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            switch (alignment) {
                case 1: {
                    textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    break;
                }
                case 2: {
                    textView.setGravity(Gravity.CENTER);
                    break;
                }
                default: {
                    textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                }
            }
        }

        // Each background is a state list built from the two images the provider returns for false
        // and true. Both must exist before setExpanded runs below.
        collapsedBackground = StyleDrawables.createBitmapStates((Bitmap) bitmapProvider.getCollapsedImage(false), (Bitmap) bitmapProvider.getCollapsedImage(true));
        expandedBackground = StyleDrawables.createBitmapStates((Bitmap) bitmapProvider.getExpandedImage(false), (Bitmap) bitmapProvider.getExpandedImage(true));

        expandButton = (ZenlaroCompoundButton) findViewById(R.id.GroupExpandZenlaroCompoundButton);
        // Called only after expandButton and both backgrounds are assigned, since it reads all
        // three.
        setExpanded(expanded);

        // Only the row itself takes focus; the container and label were made non-focusable above,
        // and touch mode does not give it focus.
        setOnKeyListener(this);
        setFocusable(true);
        setFocusableInTouchMode(false);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
    }

    /**
     * Stores the flag and shows the matching background; it sends no event.
     */
    public void setExpanded(final boolean is) {
        expanded = is;
        if (expanded) {
            expandButton.setBackground(expandedBackground);
        } else {
            expandButton.setBackground(collapsedBackground);
        }
    }

    public ZenlaroCompoundButton getExpandButton() {
        return expandButton;
    }

    /**
     * Leaves expanded unchanged. This view's id is used to look up the answer id, client key and
     * answer in the screen's model. The value sent is null while expanded and "X" while collapsed,
     * which asks for the opposite state.
     */
    @Override
    public void onClick(final View view) {
        KeyboardUtils.hideKeyboard(view);
        // toggle states
        final int id = getId();
        // The callback must be a MultiTextScreenView; any other type fails here with
        // ClassCastException.
        final MultiTextScreenView screenView = (MultiTextScreenView) callback;
        final ChangeEvent event = new ChangeEvent(screenView.model.getAnswerId(id),
                screenView.model.getClientKey(id), expanded ? null : "X");
        screenView.controller.handleChange(screenView.createChange(screenView.model.getAnswer(id), event));
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (view != null && hasFocus) {
            KeyboardUtils.hideKeyboard(view);
            view.isInTouchMode();
        }
        // The button's pressed look follows the row's focus, both on gaining and on losing it.
        expandButton.setPressed(hasFocus);
    }

    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        // D-pad left, D-pad right and space act as a click on key down only, and their key up
        // returns false. Enter goes to KeyboardUtils with keyHandler. Every other key returns
        // false, so default handling continues.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_SPACE: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onClick(view);
                    return true;
                }
                return false;
            }
            case KeyEvent.KEYCODE_ENTER: {
                return KeyboardUtils.handleKeyEvent(view, event, keyHandler);
            }
        }
        return false;
    }
}
