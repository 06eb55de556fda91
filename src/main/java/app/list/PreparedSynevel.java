/*
 * List row for a single Synevel. Its int id is boxed as the key, its icon byte gets 228 added as
 * in PreparedCategory, and it keeps a ValueStore for reading the row's values. number is always
 * null, so getDisplayName shows only the name.
 */
package app.list;

/**
 * List item for a Synevel.
 *
 */
public class PreparedSynevel extends PreparedItem {
    public final ValueStore valueStore;

    /**
     * Keeps the given valueStore, without label and sortKey.
     */
    public PreparedSynevel(final int key, final String name, final String subtext, final String hotkey, final byte icon,
            final long priority, final ValueStore valueStore, final String voiceCommand, final boolean useNameAsVoiceCommand) {
        // An icon byte of 0 gives 228, and 10 gives 238.
        super(new Integer(key), name, subtext, null, hotkey, (short) (icon + 228),
                priority, null, null, voiceCommand, useNameAsVoiceCommand);
        this.valueStore = valueStore;
    }

    /**
     * Same as the first constructor but passes label and sortKey through instead of null.
     */
    public PreparedSynevel(final int key, final String name, final String subtext, final String hotkey, final byte icon,
            final long priority, final ValueStore valueStore, final String label, final Short sortKey, final String voiceCommand,
            final boolean useNameAsVoiceCommand) {
        super(new Integer(key), name, subtext, null, hotkey, (short) (icon + 228),
                priority, label, sortKey, voiceCommand, useNameAsVoiceCommand);
        this.valueStore = valueStore;
    }

    @Override
    public String toString() {
        // Unlike the category row's text, this one includes the key.
        final StringBuilder buffer = new StringBuilder("PreparedSynevel=[");
        buffer.append("name=").append(name);
        buffer.append("; subtext=").append(subtext);
        buffer.append("; key=").append(key);
        buffer.append("; hotkey=").append(hotkey);
        buffer.append("; icon=").append(icon);
        buffer.append("; priority=").append(priority);
        buffer.append("; voiceCommand=").append(voiceCommand);
        buffer.append("; useNameAsVoiceCommand=").append(useNameAsVoiceCommand).append("]");
        return buffer.toString();
    }
}
