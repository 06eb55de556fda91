/*
 * Gives the stored reply header row a type of its own; every value goes unchanged, in the same
 * order, to the ReplySet constructor.
 */
package app.model;

import app.synevel.ReplySet;

/**
 * The header row of a stored reply (table ReplySynevel) as the version 14 store reads it.
 */
public class ReplyRecord extends ReplySet {
    public ReplyRecord(int muid, int mcnt, short qnum, short pnum, short qctn, short qcta, short nnum,
                       byte flag, byte[] payload) {
        super(muid, mcnt, qnum, pnum, qctn, qcta, nnum, flag, payload);
    }
}
