/*
 * Static helpers: a table of seven state codes from BitUtils, a mapping of codes 1 to 7 onto state
 * names, and an encoder. The encoder passes a string and a key through
 * ActionResolver.decryptFromString and writes the resulting bytes with SerialCodec. Its key is k
 * with the selector byte a appended. Question calls writeEncoded for each text field it
 * serializes.
 */
package app.synevel;

import cipher.ActionResolver;
import util.BitUtils;
import java.io.DataOutputStream;
import java.io.IOException;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

public final class ConnectionStates {
    public static int[] stateCodes() {
        return BitUtils.newIntArray(7);
    }

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "disconnected";
            case 2:
                return "connecting";
            case 3:
                return "connected";
            case 4:
                return "disconnecting";
            case 5:
                return "failure";
            case 6:
                return "timeout";
            case 7:
                return "idle";
            default:
                throw null;
        }
    }

    public static void writeEncoded(byte[] k, byte a, ActionResolver s, String t, DataOutputStream o) throws IOException {
        SerialCodec.writeByteArray(s.decryptFromString(t, StringUtils2.copyWithAppendedByte(k, a)), o);
    }
}
