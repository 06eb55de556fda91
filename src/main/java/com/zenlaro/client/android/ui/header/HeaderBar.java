/*
 * Builds an app header bar with a button strip on the left, a centered title and a button strip on
 * the right, all stacked in one frame from the inflated layout. The constructor creates the fixed
 * buttons: sidebar and screen-type icon go into the left strip, while switch-view and quick-launch
 * wait until their enable setters add them. setMenuData fills the right strip with one button per
 * visible menu item, plus a three-dot button for overflow items. Every change to strip contents
 * ends in updateVisibleCounts, so the title's side padding follows the number of visible icons.
 * All buttons report clicks to onIconButtonClick, which routes them to the listeners set through
 * the setters.
 */
package com.zenlaro.client.android.ui.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.style.ColorPair;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import app.screen.AbstractScreen;
import app.screen.BaseScreen;
import app.screen.ScreenManager;

import app.ui.util.ViewStyles;
import app.ui2.SeparatorView;
import app.ui3.ActionMenuItemListener;
import app.ui3.KeyHandler;
import app.ui3.Refreshable;
import app.wrapper.SectionAdapter;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

import dialog.ItemListDialog;
import form.ActionMenuItem;
import sidebar.ScreenArgs;

import headerbar.ButtonStrip;
import headerbar.HeaderBarListener;
import headerbar.SwitchViewListener;
import headerbar.TitleBarListener;

public class HeaderBar extends LinearLayout implements IconButton.IconButtonClickListener, HeaderBarListener {

    public SwitchViewListener switchViewListener;
    public View.OnClickListener quickLaunchListener;
    public Refreshable clearFocusListener;
    public ScreenArgs sideBarListener;
    public ActionMenuItemListener actionMenuItemListener;

    public boolean showLabels = false;

    public HeaderBarTextView titleView;
    public TextView titleTextView;
    public LinearLayout separatorLineLayout;
    public SeparatorView separatorView;
    public ButtonStrip leftButtonStrip;
    public ButtonStrip rightButtonStrip;

    public IconButton sideBarButton;
    public IconButton screenTypeIconButton;
    public IconButton switchViewButton;
    public IconButton quickLaunchButton;

    public SectionAdapter menuData;
    public FrameLayout contentFrame;
    public ValueProvider iconSource;

    public KeyHandler hotkeyListener;

    public ItemListDialog threeDotMenu;
    public StyleState menuState;

    public ColorPair separatorFill;

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children never take focus, so key focus stays on the header bar itself rather than on
        // individual icon buttons.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater.from(context).inflate(R.layout.header_bar, this);
        // The title view is created before either strip because each ButtonStrip is constructed
        // with a reference to it.
        titleView = new HeaderBarTextView(getContext(), null);

        contentFrame = (FrameLayout) findViewById(R.id.HeaderBarFrameLayout);

        // Sidebar
        leftButtonStrip = new ButtonStrip(getContext(), titleView, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        sideBarButton = new IconButton(getContext(), IconButton.ButtonType.SIDEBAR, this);
        sideBarButton.setContentDescription("SIDEBAR_CLOSE");
        sideBarButton.setVisibility(GONE);
        sideBarButton.setFocusable(false);
        ViewStyles.setDefaultLayoutParams(sideBarButton);
        leftButtonStrip.addButton(sideBarButton);
        contentFrame.addView(leftButtonStrip);

        screenTypeIconButton = new IconButton(getContext(), IconButton.ButtonType.NONE, this);
        ViewStyles.setDefaultLayoutParams(screenTypeIconButton);
        screenTypeIconButton.setVisibility(GONE);
        leftButtonStrip.addButton(screenTypeIconButton);

        separatorView = new SeparatorView(getContext());

        // The frame is stacked in the order left strip, title, right strip, so the right strip is
        // drawn on top of the title.
        contentFrame.addView(titleView);

        rightButtonStrip = new ButtonStrip(getContext(), titleView, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // This button is not put into a strip here; setSwitchViewButtonEnabled(true) adds it to
        // the right strip.
        switchViewButton = new IconButton(getContext(), IconButton.ButtonType.SWITCHVIEW, this);
        switchViewButton.setContentDescription("HB_SWITCH_VIEW");
        ViewStyles.setDefaultLayoutParams(switchViewButton);
        contentFrame.addView(rightButtonStrip);

        // quick launch
        quickLaunchButton = new IconButton(getContext(), IconButton.ButtonType.QUICKLAUNCH, this);
        ViewStyles.setDefaultLayoutParams(quickLaunchButton);
        quickLaunchButton.setContentDescription("HB_QUICK_LAUNCH");

        setContentDescription("HeaderBar");

        titleView.updatePadding();

        // Separator Line
        separatorLineLayout = (LinearLayout) findViewById(R.id.HeaderBarSeparatorLineLayout);
        // Whatever the layout resource placed in the separator container is cleared, so it holds
        // only separatorView.
        separatorLineLayout.removeAllViews();
        separatorLineLayout.addView(separatorView);

        // Whenever the left strip is laid out again, the title's left padding is set to the
        // strip's pixel width. This replaces the count-based left padding from updatePadding until
        // the next recount.
        leftButtonStrip.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                titleView.setPadding(v.getWidth(), titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }
        });

    }

    @Override
    public void onIconButtonClick(IconButton button) {
        // Focus is cleared before any button action runs, whichever button was pressed.
        if (clearFocusListener != null) {
            clearFocusListener.refresh2();
        }

        // The fixed buttons are matched by identity; the buttons built in setMenuData are matched
        // by their type.
        if (button.equals(sideBarButton)) {
            ((ScreenManager) sideBarListener).setSideNavVisible(true);

            BaseScreen page = ((ScreenManager) sideBarListener).currentPage;
            if (page != null) {
                // The current page is disabled while the side navigation is open.
                page.setEnabled(false);
            }

        } else if (button.equals(switchViewButton)) {

            switchViewListener.onSwitchViewClicked();

        } else if (button.equals(quickLaunchButton)) {

            // The tag is set just before the callback so the listener can tell the click came from
            // the header.
            button.setTag("HEADER");
            quickLaunchListener.onClick(button);

        } else if (button.getType() == IconButton.ButtonType.ACTIONMENUITEM) {

            ((AbstractScreen) actionMenuItemListener).dispatchMessage((ActionMenuItem) button.getTag());

        } else if (button.getType() == IconButton.ButtonType.THREEDOT) {

            String title = null;
            if (titleTextView != null) {
                title = titleTextView.getText().toString();
            }

            // A new dialog is built on each press from the overflow items in menuData.state, using
            // the style, label flag and icon source saved by setMenuData.
            threeDotMenu = new ItemListDialog((ActionMenuItem[]) menuData.state,
                    hotkeyListener, actionMenuItemListener,
                    menuState.getDialogStyle(), menuState, showLabels, iconSource);

            WindowManager.LayoutParams layoutParams = threeDotMenu.getWindow().getAttributes();
            // The dialog window dims the screen behind it to 0.4 and is anchored to the top-right
            // corner.
            layoutParams.dimAmount = 0.4f;
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            threeDotMenu.show();
        }
    }

    @Override
    public void setSwitchViewIcons(Bitmap highlighted, Bitmap normal) {
        switchViewButton.setBackgroundBitmaps(highlighted, normal);
    }

    /**
     * Rebuilds the right strip from menuData. Visible items in menuData.engine become icon
     * buttons, and overflow items in menuData.state get one three-dot button.
     */
    public void setMenuData(SectionAdapter menuData,
                            ValueProvider iconSource,
                            StyleState menuState,
                            boolean showLabels,
                            Point2 density) {

        this.showLabels = showLabels;

        this.menuState = menuState;

        // Clearing the strip also removes switch-view and quick-launch if they had been added, so
        // their enable setters must be called again after this method.
        rightButtonStrip.removeAllViews();

        this.iconSource = iconSource;

        this.menuData = menuData;
        // The style values are stored before this check, so a null argument still clears menuData
        // and leaves the right strip empty. This path returns without recounting icons.
        if (menuData == null) {
            return;
        }

        ActionMenuItem[] visibleItems = (ActionMenuItem[]) menuData.engine;

        for (int i = 0; i < visibleItems.length; ++i) {
            ActionMenuItem item = visibleItems[i];

            IconButton menuButton = new IconButton(getContext(), IconButton.ButtonType.ACTIONMENUITEM, this);
            Bitmap bitmap = (Bitmap) item.image;
            // Each item's image serves as both the normal and the highlighted bitmap, so pressing
            // the button does not change how it looks.
            menuButton.setBackgroundBitmaps(bitmap, bitmap);
            menuButton.setVisibility(true);

            menuButton.setTag(item);
            ViewStyles.setDefaultLayoutParams(menuButton);
            rightButtonStrip.addButton(menuButton);
        }

        ActionMenuItem[] threeDotMenuItems = (ActionMenuItem[]) menuData.state;
        // The three-dot button is added only when there is at least one overflow item.
        boolean showThreeDotMenuButton = threeDotMenuItems.length > 0;

        if (showThreeDotMenuButton) {
            ZenlaroCompoundButton threeDotButton = new IconButton(getContext(), IconButton.ButtonType.THREEDOT, this);
            threeDotButton.setBackgroundBitmaps(
                    (Bitmap) iconSource.getFlaggedOptionLowerI(false),
                    (Bitmap) iconSource.getFlaggedOptionLowerI(true));

            threeDotButton.setVisibility(true);

            // The three-dot button is wrapped in a vertically centered LinearLayout, and the
            // wrapper is added with addView instead of addButton.
            LinearLayout threeDotLayout = new LinearLayout(getContext());
            threeDotLayout.setGravity(Gravity.CENTER_VERTICAL);
            threeDotLayout.addView(threeDotButton);
            ViewStyles.setDefaultLayoutParams(threeDotLayout);

            rightButtonStrip.addView(threeDotLayout);
        }

        updateVisibleCounts();
    }

    /**
     * Counts the direct children of each strip whose visibility is VISIBLE; GONE and INVISIBLE
     * children do not count. In the right strip, the three-dot wrapper counts as one child. For
     * example, with the sidebar visible and no screen-type icon, leftCount becomes 1.
     * computeSidePadding then gives 2 × spacing + one 48-unit icon width scaled by the display
     * density.
     */
    public final void updateVisibleCounts() {
        int left = 0;
        for (int i = 0; i < leftButtonStrip.getChildCount(); i++) {
            if (leftButtonStrip.getChildAt(i).getVisibility() == View.VISIBLE) {
                left++;
            }
        }
        titleView.leftCount = left;
        titleView.updatePadding();

        int right = 0;
        for (int i = 0; i < rightButtonStrip.getChildCount(); i++) {
            if (rightButtonStrip.getChildAt(i).getVisibility() == View.VISIBLE) {
                right++;
            }
        }
        titleView.rightCount = right;
        titleView.updatePadding();
    }

    public IconButton getQuickLaunchButton() {
        return quickLaunchButton;
    }

    public View getSwitchViewButton() {
        return switchViewButton;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }

    public void setActionMenuItemListener(ActionMenuItemListener listener) {
        actionMenuItemListener = listener;
    }

    public void setClearFocusListener(Refreshable clearFocusListener) {
        this.clearFocusListener = clearFocusListener;
    }

    public void setHeaderTitle(String text) {
        titleView.setText(text);
    }

    public void setHotkeyListener(KeyHandler l) {
        hotkeyListener = l;
    }

    public void setQuickLaunchButtonEnabled(boolean hasAction) {
        if (hasAction) {
            // insertButton is used here, while switch-view is added with addButton.
            rightButtonStrip.insertButton(quickLaunchButton);
        }
        else {
            // Removal updates both the strip's buttons list and its child views, then lays the
            // strip out again.
            rightButtonStrip.buttons.remove(quickLaunchButton);
            rightButtonStrip.removeView(quickLaunchButton);
            rightButtonStrip.updateLayout();
        }
        updateVisibleCounts();
    }

    public void setQuickLaunchButtonListener(View.OnClickListener listener) {
        quickLaunchListener = listener;
    }

    @Override
    public void setScreenTitle(String title) {
        titleView.setText(title);
    }

    public void setScreenTypeIconBitmap(Bitmap bitmap) {
        // A null bitmap hides the icon and keeps its previous background; a non-null bitmap shows
        // it and uses the same image for both states.
        screenTypeIconButton.setVisibility(bitmap != null ? VISIBLE : GONE);
        if (bitmap != null) {
            screenTypeIconButton.setBackgroundBitmaps(bitmap, bitmap);
        }
        updateVisibleCounts();
    }

    public void setSideBarButtonVisibility(boolean visible) {
        sideBarButton.setVisibility(visible ? VISIBLE : GONE);
        updateVisibleCounts();
    }

    public void setSideBarEventListener(ScreenArgs eventListener) {
        sideBarListener = eventListener;
    }

    @Override
    public void setSwitchViewButtonEnabled(boolean hasAction) {
        if (hasAction) {
            rightButtonStrip.addButton(switchViewButton);
        }
        else {
            rightButtonStrip.buttons.remove(switchViewButton);
            rightButtonStrip.removeView(switchViewButton);
            rightButtonStrip.updateLayout();
        }
        updateVisibleCounts();
    }

    @Override
    public void setSwitchViewButtonListener(SwitchViewListener listener) {
        this.switchViewListener = listener;
    }

    @Override
    public void setSwitchViewButtonVisible(boolean showSwitchButton) {
        // Visibility is handled by adding the button to or removing it from the right strip, not
        // by setVisibility.
        setSwitchViewButtonEnabled(showSwitchButton);
    }

    public void setTitleBarListener(TitleBarListener listener) {
    }
}
