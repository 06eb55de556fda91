/*
 * Tree row for menus and categories. Each node keeps a CustomizationManager, uses a PathKey as its
 * key, and has an expanded flag and a children array that are set from outside.
 */
package app.list;

import app.customization.CustomizationManager;

/**
 * Hierarchy of Menu and Category entries.
 *
 */
public class PreparedMenuHierarchy extends PreparedItem {
    public final CustomizationManager menu;
    public boolean expanded = false;
    /**
     * Null until children are assigned from outside; getChildren hides the null from callers.
     */
    public PreparedMenuHierarchy[] children = null;

    public PreparedMenuHierarchy(final CustomizationManager menu, final PathKey key, final String name, final String subtext, final Integer number,
            final String hotkey, final short icon, final long priority, final String voiceCommand, final boolean useNameAsVoiceCommand) {
        super(key, name, subtext, number, hotkey, icon, priority, null, null, voiceCommand, useNameAsVoiceCommand);
        this.menu = menu;
    }

    public PreparedMenuHierarchy[] getChildren() {
        // Returns a fresh empty array when children is null, so callers can loop without a null
        // check; otherwise it returns the stored array itself.
        return children == null ? new PreparedMenuHierarchy[0] : children;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder("PreparedMenuHierarchy=[");
        buffer.append("name=").append(name);
        buffer.append("; subtext=").append(subtext);
        buffer.append("; hotkey=").append(hotkey);
        buffer.append("; icon=").append(icon);
        buffer.append("; priority=").append(priority).append("]");
        return buffer.toString();
    }
}
