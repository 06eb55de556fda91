package headerbar;

import android.graphics.Bitmap;

import titlebar.TitleBarView;

/**
 * The header bar as a screen drives it: title and the switch-view button.
 */
public interface HeaderBarListener extends TitleBarView {
    void setScreenTitle(String title);

    void setSwitchViewIcons(Bitmap highlighted, Bitmap normal);

    void setSwitchViewButtonEnabled(boolean hasAction);

    void setSwitchViewButtonListener(SwitchViewListener listener);

    void setSwitchViewButtonVisible(boolean visible);
}
