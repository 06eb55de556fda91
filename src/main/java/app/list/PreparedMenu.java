/*
 * Menu row whose key is the priority boxed as an Integer, while the index is passed as the sort
 * priority, so compareTo orders menu rows by index, highest first.
 */
package app.list;

/**
 * List item for a menu entry.
 *
 */
public class PreparedMenu extends PreparedItem {
    public PreparedMenu(final String name, final String subtext, final short icon, final short index, final int priority,
            final String voiceCommand, final boolean useNameAsVoiceCommand) {
        super(new Integer(priority), name, null, null, null, icon, index, null, null, null, useNameAsVoiceCommand);
    }
}
