/*
 * Wraps a variable in one of two forms. Kind 0 is a name with a byte array value. Kind 1 is a
 * query table whose parsed filter conditions become the key. The chunk constructor can also
 * convert a stored value between backup and non-backup form using the given cipher.
 */
package app.synevel;

import crypto.BlockCipher;
import java.util.Hashtable;
import app.legacy.ContainerChunk;
import app.util3.StringUtils2;
import app.util2.ValueUtils;

public class Variable {
    public final int kind;
    public Object key;
    public Object value;

    public Variable(String aName, byte[] aValue) {
        this.kind = 0;
        this.key = aName;
        this.value = aValue;
    }

    /**
     * Encrypts the value when only the new store is a backup, and decrypts it when only the old
     * one is. When both flags match, the value is kept unchanged.
     */
    public Variable(ContainerChunk aSource, BlockCipher aOldCipher, boolean oldIsBackUp, boolean newIsBackUp) {
        this.kind = 0;
        if (oldIsBackUp == newIsBackUp) {
            this.key = aSource.name;
            this.value = aSource.value;
        } else if (newIsBackUp) {
            this.key = aSource.name;
            this.value = aOldCipher.encrypt(aSource.value);
        } else {
            this.key = aSource.name;
            this.value = aOldCipher.decrypt(aSource.value);
        }
    }

    /**
     * Only kind 0 has a custom rendering. It casts key to String and value to byte[], which both
     * kind-0 constructors set up.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return new StringBuffer().append("melvar=[").append(" VNAM=").append((String) this.key).append(
                        "; ").append("VVAL=").append(StringUtils2.bytesToArrayString((byte[]) this.value)).append(']').toString();
            case 1:
            default:
                return super.toString();
        }
    }

    public Variable(Hashtable aQuery) {
        this.kind = 1;
        this.value = aQuery;
        this.key = ValueUtils.parseFilterConditions(aQuery);
    }

}
