/*
 * A single callback that receives each chosen action menu item.
 */
package app.ui3;

import form.ActionMenuItem;

/**
 * Receives the action menu items that the header and footer bars and their menu dialogs hand on.
 */
public interface ActionMenuItemListener {
    void dispatchMessage(ActionMenuItem item);
}
