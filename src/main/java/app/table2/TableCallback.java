/*
 * Receives the id of the tool bar button that was pressed.
 */
package app.table2;

/**
 * The screen that hosts the main menu's tool bar (MainMenuView): it hears which button was
 * pressed.
 */
public interface TableCallback {
    void optionSelected(int id);
}
