/*
 * Builds a footer with back, OK, action and quick-launch buttons and a bar of action-menu icons,
 * inflated from footer_bar in the constructor. IconButton clicks arrive in onIconButtonClick: menu
 * items send their tagged ActionMenuItem to the screen, the three-dot button opens an
 * ItemListDialog, and every other button falls through to onClick. onClick checks that the button
 * is enabled, marks it pressed and calls the navigation, action or quick-launch listener.
 * populateActionMenu stores the menu, style and icon source that the dialog needs, so it must run
 * before the three-dot button can be used. reset dismisses that dialog.
 */
package com.zenlaro.client.android.ui.footer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui3.ActionMenuItemListener;
import app.ui3.KeyHandler;
import dialog.ItemListDialog;
import app.ui2.SeparatorView;
import app.ui2.StyleDrawables;
import logging.Logger;
import form.ActionMenuItem;
import ui.preview.ActionButtonListener;
import ui.preview.FooterView;
import ui.preview.NavigationListener;
import app.screen.AbstractScreen;
import app.screen.ScreenManager;
import sidebar.SideBarView;
import app.style.ColorPair;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.ViewStyles;
import app.wrapper.SectionAdapter;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;

/**
 * Footer bar with back, OK, action and quick launch buttons and an action menu.
 */
public class FooterBar
    extends LinearLayout
    implements IconButton.IconButtonClickListener, FooterView, View.OnClickListener {

  public IconButton quickLaunchButton;

  public TextView titleView;

  /**
   * Stored by populateActionMenu; supplies the dialog style and is also passed to the dialog
   * itself.
   */
  public StyleState screen;
  public ValueProvider iconSource;
  /**
   * The last dialog opened by the three-dot button; reset dismisses it.
   */
  public ItemListDialog menuDialog;
  public KeyHandler hotkeyListener;
  public IconButton actionButton;
  public NavigationListener navigationListener;
  public ActionButtonListener actionButtonListener;
  public IconButton okButton;
  public TextView okButtonText;
  public IconButton backButton;
  public TextView backButtonText;
  public LinearLayout actionMenuBar;

  public ActionMenuItemListener actionMenuListener;
  public SectionAdapter actionMenu;

  public View.OnClickListener quickLaunchListener;

  /**
   * Copied from sideNavExpanded and passed to the menu dialog.
   */
  public boolean compact = false;
  // Separator background style
  public ColorPair separatorStyle;
  // Separator line background
  public LinearLayout separatorLayout;
  // Separator line view
  public SeparatorView separatorLine;

  public FooterBar(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);

    // The separator line is created before inflation and then replaces every child of the inflated
    // separator layout.
    separatorLine = new SeparatorView(ctx);

    LayoutInflater.from(ctx).inflate(R.layout.footer_bar, this);

    separatorLayout = (LinearLayout) findViewById(R.id.FooterBarSeparatorLineLayout);
    separatorLayout.removeAllViews();
    separatorLayout.addView(separatorLine);

    backButton = (IconButton) findViewById(R.id.FooterBarBackButton);
    backButton.setContentDescription("FB_LB");
    backButton.setOnIconButtonClickListener(this);
    backButtonText = (TextView) findViewById(R.id.FooterBarBackButtonText);
    // Labels are limited to two lines and are not focusable, so focus stays on the buttons.
    backButtonText.setMaxLines(2);
    backButtonText.setFocusable(false);
    actionButton = (IconButton) findViewById(R.id.FooterBarActionButton);
    actionButton.setContentDescription("FB_MB_ACTION");
    actionButton.setOnIconButtonClickListener(this);
    // The action button stays hidden until showStatus makes it visible.
    actionButton.setVisibility(GONE);
    actionMenuBar = (LinearLayout) findViewById(R.id.FooterBarActionMenuIconBar);
    okButton = (IconButton) findViewById(R.id.FooterBarOkButton);
    okButton.setContentDescription("FB_RB");
    okButton.setOnIconButtonClickListener(this);
    okButtonText = (TextView) findViewById(R.id.FooterBarOkButtonText);
    okButtonText.setMaxLines(2);
    okButtonText.setFocusable(false);
    quickLaunchButton = (IconButton) findViewById(R.id.FooterBarQuickLaunchActionButton);
    quickLaunchButton.setContentDescription("FB_MB_QUICK_LAUNCH");
    quickLaunchButton.setOnIconButtonClickListener(this);
    // The quick-launch button starts disabled until setQuickLaunchButtonEnabled(true) is called.
    setQuickLaunchButtonEnabled(false);

    setContentDescription("FooterBar");
  }

  @Override
  public void onClick(View v) {
    // A label and its icon behave the same, but the labels send clicks here only after
    // showFirstPreview or showSecondPreview registers them. Clicks on a disabled button are
    // ignored.
    if (v.equals(backButtonText) || v.equals(backButton)) {
      if (!backButton.isEnabled()) {
        return;
      }
      setBackButtonPressed(true);
      if (navigationListener != null) {
        navigationListener.onNext();
      }
    } else if (v.equals(okButtonText) || v.equals(okButton)) {
      if (!okButton.isEnabled()) {
        return;
      }
      setOkButtonPressed(true);
      if (navigationListener != null) {
        navigationListener.onPrevious();
      }
    } else if (v.equals(actionButton)) {
      if (!actionButton.isEnabled()) {
        return;
      }
      v.requestFocusFromTouch();
      setActionButtonPressed(true);
      if (actionButtonListener != null) {
        actionButtonListener.onAction2();
      }
    } else if (v.equals(quickLaunchButton)) {
      if (!quickLaunchButton.isEnabled()) {
        return;
      }
      // The button is made focusable in touch mode so that requestFocusFromTouch can give it
      // focus.
      v.setFocusableInTouchMode(true);
      v.requestFocusFromTouch();
      if (quickLaunchListener != null) {
        // Tag the view so the listener knows the click came from the footer bar
        v.setTag("FOOTER");
        quickLaunchListener.onClick(v);
      }
    }
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
  }

  @Override
  public void onIconButtonClick(IconButton button) {
    // The tag is the ActionMenuItem set in populateActionMenu. The cast requires that the listener
    // passed to setActionMenuItemListener is an AbstractScreen.
    if (button.getType() == IconButton.ButtonType.ACTIONMENUITEM) {
      ((AbstractScreen) actionMenuListener).dispatchMessage((ActionMenuItem) button.getTag());
    } else if (button.getType() == IconButton.ButtonType.THREEDOT) {
      String title = titleView != null ? titleView.getText().toString() : "";
      // The dialog reads actionMenu.state, screen and iconSource, which populateActionMenu must
      // have stored.
      menuDialog = new ItemListDialog((ActionMenuItem[]) actionMenu.state, hotkeyListener, actionMenuListener, screen.getDialogStyle(), screen, compact, iconSource);
      // The layout parameters are changed in place before show. For example, a sideNavWidth of 240
      // offsets the dialog by 120 from the bottom center.
      WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
      // Show the dialog at the bottom center, shifted by half the side navigation width.
      lp.x = ScreenManager.sideNavWidth / 2;
      lp.dimAmount = .4f;
      lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      menuDialog.show();
    } else {
      onClick(button);
    }
  }

  public void populateActionMenu(SectionAdapter actionMenu, ValueProvider iconSource, StyleState screen, boolean sideNavExpanded, Point2 footerMenuLink) {
    this.compact = sideNavExpanded;
    this.screen = screen;
    // Clearing happens before the null check, so a null menu leaves the bar empty and stores null.
    actionMenuBar.removeAllViews();
    this.iconSource = iconSource;
    this.actionMenu = actionMenu;
    if (actionMenu == null) {
      return;
    }
    // One icon is added for each entry of engine, tagged with its item and using the same bitmap
    // for both states.
    ActionMenuItem[] menuItems = (ActionMenuItem[]) actionMenu.engine;
    for (int i = 0; i < menuItems.length; i++) {
      ActionMenuItem item = menuItems[i];
      IconButton iconButton = new IconButton(getContext(), IconButton.ButtonType.ACTIONMENUITEM, this);
      iconButton.setGravity(Gravity.CENTER_VERTICAL);
      iconButton.setBackgroundBitmaps((Bitmap) item.image, (Bitmap) item.image);
      iconButton.setVisibility(true);
      iconButton.setTag(item);
      ViewStyles.setDefaultLayoutParams(iconButton);
      actionMenuBar.addView(iconButton);
    }
    // The three-dot button, in its own centered container, is added only when the state array is
    // non-empty; iconSource supplies its idle and pressed bitmaps.
    boolean hasMenu = ((ActionMenuItem[]) actionMenu.state).length > 0;
    if (hasMenu) {
      IconButton iconButton = new IconButton(getContext(), IconButton.ButtonType.THREEDOT, this);
      iconButton
          .setBackgroundBitmaps((Bitmap) iconSource.getFlaggedOptionLowerI(false), (Bitmap) iconSource.getFlaggedOptionLowerI(true));
      iconButton.setVisibility(true);
      LinearLayout packedIconContainer = new LinearLayout(getContext());
      packedIconContainer.setGravity(Gravity.CENTER_VERTICAL);
      packedIconContainer.addView(iconButton);
      ViewStyles.setDefaultLayoutParams(packedIconContainer);
      actionMenuBar.addView(packedIconContainer);
    }
  }

  @Override
  public void setActionButtonListener(ActionButtonListener actionButtonListener) {
    this.actionButtonListener = actionButtonListener;
  }

  public void setActionButtonPressed(boolean pressed) {
    actionButton.setPressed(pressed);
  }

  public void setActionMenuItemListener(ActionMenuItemListener actionMenuItemListener) {
    this.actionMenuListener = actionMenuItemListener;
  }

  public void setBackButtonEnabled(boolean enabled) {
    // The label becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
    backButtonText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    backButton.setVisibility(enabled);
  }

  public void setBackButtonPressed(boolean pressed) {
    backButton.setPressed(pressed);
  }

  @Override
  public void setFooterbarVisible(boolean visible) {
    setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setHotkeyListener(KeyHandler hotkeyListener) {
    this.hotkeyListener = hotkeyListener;
  }

  @Override
  public void setNavigationListener(NavigationListener prevNextListener) {
    this.navigationListener = prevNextListener;
  }

  @Override
  public void setOkButtonEnabled(boolean enabled) {
    okButtonText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    okButton.setVisibility(enabled);
  }

  public void setOkButtonPressed(boolean pressed) {
    okButton.setPressed(pressed);
  }

  public void setQuickLaunchButtonEnabled(boolean enabled) {
    quickLaunchButton.setVisibility(enabled);
  }

  public void setQuickLaunchButtonListener(View.OnClickListener quickLaunchListener) {
    this.quickLaunchListener = quickLaunchListener;
  }

  @Override
  public void showFirstPreview(String title, Bitmap idleImage, Bitmap activeImage) {
    okButtonText.setText(title);
    okButtonText.setVisibility(View.VISIBLE);
    okButtonText.setOnClickListener(this);
    okButton.setBackgroundBitmaps(idleImage, activeImage);
    okButton.setFocusable(false);
  }

  @Override
  public void showSecondPreview(String title, Bitmap idleImage, Bitmap activeImage) {
    backButtonText.setText(title);
    backButtonText.setVisibility(View.VISIBLE);
    backButtonText.setOnClickListener(this);
    backButton.setBackgroundBitmaps(idleImage, activeImage);
    backButton.setFocusable(false);
  }

  @Override
  public void showImages(Bitmap idleImage, Bitmap actionImage) {
    // Builds one state-list background from the idle and action bitmaps.
    StateListDrawable drawable = StyleDrawables.createBitmapStates(idleImage, actionImage);
    actionButton.setBackground(drawable);
  }

  @Override
  public void showStatus(boolean visible, String menuTitle) {
    actionButton.setVisibility(visible);
  }

  /**
   * Dismisses the action menu dialog if it is showing.
   */
  @Override
  public void reset() {
    // The dismiss is posted to the view's queue, and it runs only if the dialog still exists and
    // is showing at that time.
    post(new Runnable() {
      @Override
      public void run() {
        if (menuDialog != null && menuDialog.isShowing()) {
          menuDialog.dismiss();
        }
      }
    });
  }

  /**
   * Applies the separator style to the view
   *
   * @param resColorID Separator color
   * @param style      Line style
   * @param weight     Line weight
   * @param background Border background
   * @param visible    Visibility
   */
  public void setSeparatorStyle(int resColorID, byte style, byte weight, ColorPair background, boolean visible) {

    try {

      this.separatorStyle = background;

      // A blended background takes SideBarView's last background color unless that color is -1,
      // keeping the original second color and alpha.
      if (background.isBlended()) {
        int backgroundColor = SideBarView.lastBackgroundColor;

        if (backgroundColor != -1) {
          separatorStyle = new ColorPair(backgroundColor, background.getSecondColor(), background.alpha, true);
        }
      }

      // Get current background + separator line color
      Object bgrPair = ViewStyles.createSeparatorBackground(separatorStyle, background.getSecondColor());

      // set color or drawable as background
      if (bgrPair instanceof Integer) {
        separatorLine.setSeparatorBackgroundColor((Integer) bgrPair);
      } else if (bgrPair instanceof PaintDrawable) {
        separatorLine.setSeparatorBackgroundDrawable((PaintDrawable) bgrPair);
      }

      separatorLine.setSeparatorColor(resColorID);
      separatorLine.setSeparatorWeight(weight);
      separatorLine.setSeparatorStyle(style);
      separatorLine.setSeparatorVisibility(visible);
    } catch (Exception e) {
      Logger.logException(e, new StringBuilder("Exception in FooterBar: "), "FooterBar");
    }
  }

  public IconButton getQuickLaunchButton() {
    return quickLaunchButton;
  }
}
