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
    public final byte flagF;
    public final byte flagG;
    public final boolean flagH;
    public final byte flagI;
    public final boolean flagJ;
    public final byte flagK;

    public PreparedFlags(final Synevel synevel) {
        name = synevel.extName;
        mode = synevel.extCodeA;
        type = synevel.extCodeB;
        // Type 12 forces both enabled and hidden to false, whatever the synevel says.
        enabled = synevel.extFlagA && (type != 12);
        hidden = synevel.extFlagB && (type != 12);
        flagF = synevel.extCodeC;
        flagG = synevel.extCodeD;
        flagH = synevel.extFlagC;
        flagI = synevel.extCodeE;
        flagJ = synevel.extFlagD;
        flagK = synevel.extCodeF;
    }
}
