package app.table3;

/**
 * Receives the options after the user confirms the dialog.
 */
public interface TableOptionsListener {
    void onOptionsChanged(TableOptions options);
}
