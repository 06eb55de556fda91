/*
 * Builds a ReplySet either by copying another ReplySet or from its nine raw values, passing each
 * one to the superclass unchanged.
 */
package app.codec;

import app.masterdata.ReplySet;

/**
 * Implementing a replySynevel
 */
public class ReplySynevel extends ReplySet {

	public ReplySynevel(ReplySet other) {
		super(other);
	}

	public ReplySynevel(int objectid, int sendCount, short valueOf,
						short valueOf2, short cardUnique, short cardAttempt, short cardStatus,
						byte contentEncrypted, byte[] synevel) {
		super(objectid,sendCount,valueOf,valueOf2,cardUnique,cardAttempt,cardStatus,contentEncrypted, synevel);
	}

}
