/*
 * Title bar view inflated from a layout holding a title text, an action button and a switch-view
 * button. Clicks on either button are forwarded to listeners supplied through the setters. Every
 * change to a button's visibility is followed by updatePadding, which sizes the title's side
 * padding to leave room for whichever buttons are shown. applyScreenModel copies title text, style
 * and alignment from the model and hides the whole bar when there is no title and no icon button.
 */
package app.titlebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.header.HeaderBarTextView;

import icons.DensityUtils;

import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util3.StringUtils2;

import formdata.MapDataSource;

import config.AnswerTypes;

import app.bitmap.BitmapUtils2;

import headerbar.SwitchViewListener;
import titlebar.TitleBarView;

import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;

public class ComplexScreenTitleBar extends FrameLayout implements IconButton.IconButtonClickListener, TitleBarView, PreviewView {

    public SwitchViewListener switchViewListener;
    public ActionButtonListener actionListener;

    public HeaderBarTextView titleView;
    public IconButton switchViewButton, actionButton;

    /**
     * Copied from the model in applyScreenModel; before that it is 0, so padding computed earlier
     * in the constructor uses the uncentered branch until applyScreenModel recomputes it.
     */
    public byte titleAlignment;

    public ComplexScreenTitleBar(Context context, MapDataSource model,
                                 Bitmap switchViewImageUp, Bitmap switchViewImageDown,
                                 Bitmap actionButtonImageUp, Bitmap actionButtonImageDown) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.synevel_complex_screen_titlebar, this);
        setContentDescription("ComplexScreenTitleBar");

        titleView = (HeaderBarTextView) findViewById(R.id.ComplexScreenViewScreenTitle);
        // Multi-line titles are capped at two lines, and either mode ends overflowing text with an
        // ellipsis.
        if (model.isTitleMultiLine() == true) {
            titleView.setMaxLines(2);
        } else {
            titleView.setSingleLine(true);
        }
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setAlignment(model.getTitleAlignment());

        actionButton = findViewById(R.id.ComplexScreenViewTitlebarActionButton);
        actionButton.setType(IconButton.ButtonType.ACTION);
        actionButton.setOnIconButtonClickListener(this);
        actionButton.setContentDescription("COMPLEX_TITLE_ACTION");
        // updatePadding reads both buttons, so setSwitchViewIcons, which calls it, has to run
        // after both buttons are looked up; showImages does not re-pad and can run first.
        showImages(actionButtonImageUp, actionButtonImageDown);

        switchViewButton = findViewById(R.id.ComplexScreenViewTitlebarButton);
        switchViewButton.setType(IconButton.ButtonType.SWITCHVIEW);
        switchViewButton.setOnIconButtonClickListener(this);
        switchViewButton.setContentDescription("COMPLEX_TITLE_SWITCH");
        setSwitchViewIcons(switchViewImageUp, switchViewImageDown);

        // Runs last so titleAlignment is set before the final padding pass.
        applyScreenModel(model);

        titleView.updatePadding();
    }

    @Override
    public void onIconButtonClick(IconButton button) {
        // Listeners are called without a null check, so both must be set before the buttons can be
        // clicked.
        if (button.equals(actionButton)) {
            actionListener.onAction2();
        } else if (button.equals(switchViewButton)) {
            switchViewListener.onSwitchViewClicked();
        }
    }

    @Override
    public void setSwitchViewIcons(Bitmap imageUp, Bitmap imageDown) {
        // Both images are required; a single missing bitmap hides the button entirely.
        boolean available = imageUp != null && imageDown != null;

        if (available) {
            switchViewButton.setBackgroundBitmaps(imageUp, imageDown);
            switchViewButton.setVisibility(VISIBLE);
        } else {
            switchViewButton.setVisibility(GONE);
        }

        updatePadding();
    }

    @Override
    public void showImages(Bitmap imageUp, Bitmap imageDown) {
        // Guards calls made before actionButton has been looked up.
        if (actionButton == null) {
            return;
        }

        boolean available = imageUp != null && imageDown != null;

        if (available) {
            // The factor makes the up image's width equal the density-scaled size from SCALE_35;
            // for example, a size of 70 px and a 140 px wide image give 0.5. The down image uses
            // the same factor, so both states keep equal size.
            final float scale = (float) DensityUtils.SCALE_35.scale(getResources().getDisplayMetrics().density) / imageUp.getWidth();

            imageUp = BitmapUtils2.scale(imageUp, scale);
            imageDown = BitmapUtils2.scale(imageDown, scale);

            actionButton.setBackgroundBitmaps(imageUp, imageDown);
        } else {
            // This branch only hides; the other branch does not make the button visible again,
            // which is left to showStatus.
            actionButton.setVisibility(GONE);
        }
    }

    @Override
    public void showStatus(boolean visible, String status) {
        // Only the action button's visibility changes; the status text is not shown.
        if (actionButton != null) {
            actionButton.setVisibility(visible ? VISIBLE : GONE);
            updatePadding();
        }
    }

    public final void updatePadding() {
        final boolean hasAction = actionButton.getVisibility() == VISIBLE;
        final boolean hasSwitchView = switchViewButton.getVisibility() == VISIBLE;

        final int startPadding;
        final int endPadding;

        // alignment 2: centered title, padded equally on both sides
        if (titleAlignment == 2) {
            if (!hasAction && !hasSwitchView) {
                int equalPadding = Dimens.sectionGap;
                startPadding = equalPadding;
                endPadding = equalPadding;
            } else {
                // When either button is shown, both sides reserve one button's width, so a
                // centered title stays centered even with a button on one side only.
                int equalPadding = Dimens.sectionGap + DensityUtils.SCALE_35.scale(getContext().getResources().getDisplayMetrics().density);
                startPadding = equalPadding;
                endPadding = equalPadding;
            }
        } else {
            // The action button sits on the start side, so only it widens start padding; for
            // example, a gap of 8 and a button width of 70 give 8 * 2 + 70 = 86.
            startPadding = hasAction ? (
                Dimens.sectionGap * 2 + DensityUtils.SCALE_35.scale(getContext().getResources().getDisplayMetrics().density)
            ) : Dimens.sectionGap;

            endPadding = hasSwitchView ? (
                Dimens.sectionGapLarge * 2 + DensityUtils.SCALE_35.scale(getContext().getResources().getDisplayMetrics().density)
            ) : Dimens.sectionGapLarge;

        }

        titleView.setPadding(startPadding, titleView.getPaddingTop(), endPadding, titleView.getPaddingBottom());
    }

    public void applyScreenModel(MapDataSource model) {
        titleAlignment = model.getTitleAlignment();
        setBackgroundColor(model.getStyle().getBackgroundColor());
        titleView.setText(model.getTitle());
        ViewStyles.applyTextStyleWithGravity(titleView, model.getTitleFormat(), model.getTitleAlignment(), model.getTitleFormat().color);

        boolean hasIconButton = AnswerTypes.findChildOfType(this, IconButton.class) != null;

        // The bar stays visible when the title is empty but an IconButton is found, so a lone
        // button is still shown.
        if (StringUtils2.isEmpty(model.getTitle()) && !hasIconButton) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        updatePadding();
    }

    @Override
    public void setActionButtonListener(ActionButtonListener actionButtonListener) {
        this.actionListener = actionButtonListener;
    }

    @Override
    public void setSwitchViewButtonEnabled(boolean switchViewButtonEnabled) {
        // Controls visibility, not the enabled state, and re-pads the title to match.
        switchViewButton.setVisibility(switchViewButtonEnabled ? VISIBLE : GONE);
        updatePadding();
    }

    @Override
    public void setSwitchViewButtonVisible(boolean switchViewButtonVisible) {
    }

    @Override
    public void setSwitchViewButtonListener(SwitchViewListener switchViewListener) {
        this.switchViewListener = switchViewListener;
    }

}
