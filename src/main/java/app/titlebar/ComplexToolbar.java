/*
 * Horizontal toolbar holding one centered action button built in code rather than inflated. Clicks
 * are passed to the action listener once one is set. showImages swaps the button's bitmaps only
 * when both are supplied, and showStatus shows or hides the button.
 */
package app.titlebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;

public class ComplexToolbar extends LinearLayout implements IconButton.IconButtonClickListener, PreviewView {

    public ActionButtonListener actionListener;

    public final IconButton actionButton;

    public ComplexToolbar(final Context context,
                          Bitmap actionButtonImageUp,
                          Bitmap actionButtonImageDown) {

        super(context);

        // These parameters size the toolbar itself to full width; the variable is then reused for
        // the button's own wrap-content parameters.
        LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        actionButton = new IconButton(getContext(), IconButton.ButtonType.ACTION, this);
        actionButton.setContentDescription("COMPLEX_TOOLBAR_ACTION");
        actionButton.setLayoutParams(params);
        actionButton.setFocusable(true);
        actionButton.setBackgroundBitmaps(actionButtonImageUp, actionButtonImageDown);
        addView(actionButton);
    }

    @Override
    public void onIconButtonClick(IconButton button) {
        // Clicks arriving before a listener is set are ignored.
        if (actionListener != null) {
            actionListener.onAction2();
        }
    }

    @Override
    public void showImages(Bitmap imageUp, Bitmap imageDown) {
        boolean available = imageUp != null && imageDown != null;

        // With either image missing, the previous bitmaps and visibility are kept, unlike the
        // title bar, which hides its button.
        if (available) {
            actionButton.setBackgroundBitmaps(imageUp, imageDown);
        }
    }

    @Override
    public void showStatus(boolean visible, String status) {
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setActionButtonListener(ActionButtonListener actionButtonListener) {

        this.actionListener = actionButtonListener;
    }

}
