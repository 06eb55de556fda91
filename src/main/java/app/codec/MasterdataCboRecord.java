/*
 * Builds a MasterdataCbo by handing all fourteen constructor arguments to the superclass unchanged
 * and in the same order.
 */
package app.codec;

import app.masterdata.MasterdataCbo;

public class MasterdataCboRecord extends MasterdataCbo {

	public MasterdataCboRecord(long pob, String gob, String ekn, String buid,
							   String panr, String iv, Long dts, Long xkv, Long lkv, String tfr,
							   byte filterByte, byte[] filterByteArray,
							   byte[] data, byte[] extra) {
		super(pob, gob, ekn, buid, panr, iv, dts, xkv, lkv, tfr,
			filterByte, filterByteArray, data, extra);
	}

}
