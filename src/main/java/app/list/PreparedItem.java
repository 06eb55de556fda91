/*
 * Immutable base for list rows holding display text, icon, priority and voice data; subclasses
 * choose the key and icon. compareTo puts higher priority first, then orders by name and subtext.
 * On a full tie it puts synevel rows before category rows.
 */
package app.list;

import app.model4.Sortable;
import app.util3.StringUtils2;

/**
 * Model item for a line in a list (text, icon and sort data).
 *
 */
public abstract class PreparedItem implements Sortable {
    /** Key (Synevel-ID/number/path) of the item */
    public final Object key;
    /** Name of the item to be displayed */
    public final String name;
    /** Additional information (may be null) */
    public final String subtext;
    public final String hotkey;
    public final String voiceCommand;
    public final boolean useNameAsVoiceCommand;
    /** Icon index */
    public final short icon;
    /** Number shown after the name (may be null) */
    public final Integer number;
    /** Sort priority */
    public final long priority;
    public final String label;
    public final Short sortKey;

    public PreparedItem(final Object key, final String name, final String subtext, final Integer number, final String hotkey,
            final short icon, final long priority, final String label, final Short sortKey, final String voiceCommand,
            final boolean useNameAsVoiceCommand) {
        this.key = key;
        this.name = name;
        this.subtext = subtext;
        if (hotkey != null) {
            // The hotkey is upper-cased with the default locale, and null stays null.
            this.hotkey = hotkey.toUpperCase();
        } else {
            this.hotkey = null;
        }
        this.icon = icon;
        this.priority = priority;
        this.number = number;
        this.label = label;
        this.sortKey = sortKey;
        this.voiceCommand = voiceCommand;
        this.useNameAsVoiceCommand = useNameAsVoiceCommand;
    }

    public String getDisplayName(final boolean showNumber) {
        if (showNumber && (number != null)) {
            // With showNumber set and number 7 this gives "Name (7)"; otherwise it returns the
            // bare name.
            return new StringBuilder("").append(name).append(" (").append(number).append(")").toString();
        }
        return name;
    }

    public String getVoiceCommand() {
        // When useNameAsVoiceCommand is set, the display name is used in place of voiceCommand.
        return useNameAsVoiceCommand ? name : voiceCommand;
    }

    @Override
    public int compareTo(final Object item) {
        // A null argument compares as equal, and an argument that is not a PreparedItem throws
        // ClassCastException.
        if (item != null) {
            int result = 0;
            final PreparedItem that = (PreparedItem) item;
            if (that.priority == this.priority) {
                if (this.name != null) {
                    // When this name is null the comparison is skipped and result stays 0, so
                    // subtext decides.
                    result = StringUtils2.compare(this.name, that.name);
                }
                if (result != 0) {
                    return result;
                }
                if (this.subtext != null) {
                    result = StringUtils2.compare(this.subtext, that.subtext);
                }
                if (result != 0) {
                    return result;
                }
                // On a full tie a category compared with a synevel returns 1, placing the category
                // after it.
                if ((this instanceof PreparedCategory) && (item instanceof PreparedSynevel)) {
                    result = 1;
                } else if ((this instanceof PreparedSynevel) && (item instanceof PreparedCategory)) {
                    result = -1;
                }
                return result;
            }
            // Priority 5 against 9 returns 1, so the row with the higher priority sorts first.
            return that.priority > this.priority ? 1 : -1;
        }
        return 0;
    }

}
