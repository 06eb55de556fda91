/*
 * Lets a screen set the header bar's title, together with the switch-view button inherited from
 * TitleBarView.
 */
package headerbar;

import titlebar.TitleBarView;

/**
 * The header bar as a screen drives it: its title, and the switch-view button of TitleBarView.
 */
public interface HeaderBarListener extends TitleBarView {
    void setScreenTitle(String title);
}
