/*
 * Runnable that, when run, passes its stored string array to the table screen's onHeadersChanged.
 */
package app.screen2;

public class PermissionRequestTask implements Runnable {

    public final TableScreenView screen;
    public final String[] permissions;

    public PermissionRequestTask(final TableScreenView screen, final String[] permissions) {
        this.screen = screen;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        screen.onHeadersChanged(permissions);
    }
}
