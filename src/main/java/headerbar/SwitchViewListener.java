/*
 * A one-method callback for the header's switch-view button.
 */
package headerbar;

/**
 * Receives the press of a header's switch-view button.
 */
public interface SwitchViewListener {
    void onSwitchViewClicked();
}
