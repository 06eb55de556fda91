/*
 * Collects the decoded points, instruction steps and total distance that DirectionsFetcher builds.
 */
package app.directions;

import java.util.ArrayList;
import java.util.List;

public class Route2
{

    public final List points = new ArrayList();
    public  final List steps = new ArrayList();
    public  int distance;
    
    /**
     * Folds the sign into the low bit, then emits 5-bit chunks lowest first, each plus 63, with
     * 0x20 marking that more follow. An input of 1 gives 'A' and -1 gives '@'.
     */
    public static String encodeSignedValue(int v) {
        int sv = v << 1;
        if (v < 0)
            sv = ~sv;

        StringBuffer buff = new StringBuffer();
        while (sv >= 0x20) {
            buff.append((char) ((0x20 | (sv & 0x1f)) + 63));
            sv = sv >> 5;
        }
        buff.append((char) (sv + 63));

        String s = buff.toString();
        return s;

    }
}
