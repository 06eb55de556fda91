package app.ui.selection;

/**
 * Told when an item of a selection list or dialog is chosen.
 */
public interface ItemListener {
    /**
     * @param index the chosen item's id, as its view gives it
     * @param tag   the chosen item's tag
     */
    void onItemSelected(int index, Object tag);
}
