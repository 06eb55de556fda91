package app.list;

/**
 * Synevel list item with additional flags.
 *
 */
public class PreparedSynevelFlags extends PreparedSynevel {
    public final PreparedFlags flags;

    /**
     * Built without a valueStore (null); position is not stored.
     */
    public PreparedSynevelFlags(final int key, final String name, final String subtext, final String hotkey, final byte icon,
            final long priority, final int position, final PreparedFlags flags, final String voiceCommand,
            final boolean useNameAsVoiceCommand) {
        super(key, name, subtext, hotkey, icon, priority, null, voiceCommand, useNameAsVoiceCommand);
        this.flags = flags;
    }
}
