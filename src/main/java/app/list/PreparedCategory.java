/*
 * List row for a category, whose name doubles as its key. Its icon byte gets 228 added before it
 * is handed to PreparedItem.
 */
package app.list;

/**
 * List item for a Category.
 *
 */
public class PreparedCategory extends PreparedItem {
    public PreparedCategory(final String name, final String subtext, final String hotkey, final byte icon, final Integer number,
            final long priority, final String voiceCommand, final boolean useNameAsVoiceCommand) {
        // An icon of 3 gives 231; a negative byte such as -1 gives 227, because the byte is
        // sign-extended before the addition.
        super(name, name, subtext, number, hotkey, (short) (icon + 228), priority,
                null, null, voiceCommand, useNameAsVoiceCommand);
    }

    /**
     * Same as the first constructor but passes label and sortKey through, where the first passes
     * null for both.
     */
    public PreparedCategory(final String name, final String subtext, final String hotkey, final byte icon, final Integer number,
            final long priority, final String label, final Short sortKey, final String voiceCommand,
            final boolean useNameAsVoiceCommand) {
        super(name, name, subtext, number, hotkey, (short) (icon + 228), priority,
                label, sortKey, voiceCommand, useNameAsVoiceCommand);
    }

    @Override
    public String toString() {
        // number, label and sortKey are left out of this text.
        final StringBuilder buffer = new StringBuilder("PreparedCategory=[");
        buffer.append("name=").append(name);
        buffer.append("; subtext=").append(subtext);
        buffer.append("; hotkey=").append(hotkey);
        buffer.append("; icon=").append(icon);
        buffer.append("; priority=").append(priority);
        buffer.append("; voiceCommand=").append(voiceCommand);
        buffer.append("; useNameAsVoiceCommand=").append(useNameAsVoiceCommand).append("]");
        return buffer.toString();
    }
}
