package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.imagecodec.CacheHolder;

import app.masterdata.Question;

import app.serial.SerialCodec;

/**
 * Question whose blocks are read from encoded data.
 */
public class QuestionBlocks extends Question {

	/**
	 * data must hold at least blockCount length-prefixed byte arrays; a shorter stream throws
	 * IOException from the read loop.
	 */
	public QuestionBlocks(short qnr, int blockCount, byte[] data,
						  byte[] encryptedData) throws IOException {
		// set question number
		this.number = qnr;
		// set the number of blocks
		this.entryCount = blockCount;
		// create the block holders
		this.blocks = new CacheHolder[blockCount];
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		// read each block from the stream
		for (int i = 0; i < this.entryCount; i++) {
			this.blocks[i] = new CacheHolder(SerialCodec.readByteArray(dis));
		}
		this.encryptedData = encryptedData;
	}

}
