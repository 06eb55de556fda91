/*
 * Builds a reply set from another one or from its counts, numbers, flags and data, both through
 * the superclass.
 */
package entries;

import app.synevel.ReplySet;

public class SegmentRecord extends ReplySet {
    public SegmentRecord(ReplySet source) {
        super(source);
    }

    public SegmentRecord(int muid, int count, short qnum, short nnum, short qctn, short qcta, short pnum, byte flags, byte[] data) {
        super(muid, count, qnum, nnum, qctn, qcta, pnum, flags, data);
    }
}
