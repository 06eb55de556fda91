package app.list;

import app.masterdata.Synevel;

/**
 * Flags copied from a synevel's extension fields when the item is prepared.
 */
public class PreparedFlags {
    public final String name;
    public byte mode;
    public final byte type;
    public final boolean enabled;
    public final boolean hidden;
    public final byte alignment;
    public final byte widthMode;
    public final boolean multiline;
    public final byte displayFormat;
    public final boolean displayReadOnly;
    public final byte editMode;

    public PreparedFlags(final Synevel synevel) {
        name = synevel.extName;
        mode = synevel.extCodeA;
        type = synevel.extCodeB;
        // Type 12 forces both enabled and hidden to false, whatever the synevel says.
        enabled = synevel.extFlagA && (type != 12);
        hidden = synevel.extFlagB && (type != 12);
        alignment = synevel.extCodeC;
        widthMode = synevel.extCodeD;
        multiline = synevel.extFlagC;
        displayFormat = synevel.extCodeE;
        displayReadOnly = synevel.extFlagD;
        editMode = synevel.extCodeF;
    }
}
