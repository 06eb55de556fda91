/*
 * Builds an IdNamePair by passing both values straight to the superclass.
 */
package app.codec;

import app.masterdata.IdNamePair;

public class MasterdataInfoRecord extends IdNamePair {

	public MasterdataInfoRecord(int counta, String countb) {
		super(counta, countb);
	}

}
