/*
 * Decrypts pushed datagrams into ExtendedSynevel notifications, applies them to the record store
 * and the synevel service, and manages the push listener on the shared ServiceController held in
 * socketHolder. parseDatagram is static. It reads two length-prefixed byte arrays and builds a
 * starting block from the first. It then decrypts the second with a seeded key in a feedback loop
 * and reads typed records until it meets an unknown type byte. notifyMoves takes that array and
 * either hides or handles each entry, depending on its locked flag and on the stored record.
 * onFinished closes the controller's socket and clears the field.
 */
package app.sync;

import app.dispatch.StartupDelegate;
import app.dispatch.Listener;

import app.client.ClientProxy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Vector;

import app.masterdata.ExtendedSynevel;

import app.core.ServiceController;
import app.core.AppContext;

import app.manager.ServiceManager;
import app.manager.AppSettings;
import app.dispatch.AppConfig;
import app.io.TransportHolder;
import app.error.AppException;
import app.push.PushAlarmHelper;
import app.serial.SerialCodec;
import app.random.SeededKeyStream;
import app.store.RecordStoreAccess;
import buffer.XorBlockBuffer;
import app.result.ResultSettings;
import cipher.CipherSpec;
import cipher.CipherSpecA;

public class DatagramProcessor implements Listener {

	public final AppSettings cache;
	public final AppConfig config;
	public final ServiceController socketHolder;
	public final int mode;
	public final StartupDelegate listener;
	public final ServiceManager settings;
	
	/**
	 * Takes every collaborator from the given ServiceManager. A null config throws before any
	 * field is set, and spiFactory must be an AppContext or the cast fails.
	 */
	public DatagramProcessor(final ServiceManager sc) {
		config = sc.config;
		if(config==null) {
			throw new NullPointerException();
		}
		settings=sc;
		listener =sc.errorDelegate;
		final ResultSettings spiFactory = sc.spiFactory;
		cache = sc.syncHelper;
		final AppContext context = (AppContext) spiFactory;
		final TransportHolder helper = context.helper;
		socketHolder = context.serviceController;
		// mode is always 1, which decides the branch that stopIfActive takes.
		mode = 1;
	}

	/**
	 * Checks that the end marker of a record is one greater than its start marker.
	 * @param therevid the end marker read
	 * @param expectedId the start marker of the record
	 * @throws IOException if the markers do not match
	 */
	public static final void checkSequence(final int therevid, final int expectedId) throws IOException {
		// The end marker must be exactly start plus one, so a record opened with 0x38 must close
		// with 0x39. Any other byte raises error 153, which parseDatagram's catch wraps as error
		// 157.
		if (therevid != (expectedId+1)) {
			throw new AppException((short) 153, "" + therevid + "/" + expectedId);
		}
	}

	/**
	 * Decrypts a received datagram with a key derived from the given seed and parses
	 * the synevel notifications it contains.
	 *
	 * @param message the received datagram
	 * @param ffcmsgnbrBase the seed for the key
	 * @return the parsed notifications
	 */
	public static ExtendedSynevel[] parseDatagram(final byte[] message, final long ffcmsgnbrBase) throws AppException {
		final Vector vector = new Vector();
		try {

			final CipherSpec c = new CipherSpecA();
			// A 16-byte key is produced from the seed and loaded into the cipher before its block
			// size is read.
			final byte[] key=SeededKeyStream.fromSeed(ffcmsgnbrBase,16);
			c.init(key);
			final int blockSize = c.getBlockSize();
			// The XOR buffer has the cipher's block size, so the starting block derived from id1
			// is exactly one block long.
			final app.masterdata.IncrementalDigest checksumBuffer =  new XorBlockBuffer(blockSize);
			byte[] databuf = new byte[blockSize];
			byte[] block = new byte[blockSize];

			final ByteArrayInputStream bain = new ByteArrayInputStream(message);
			final DataInputStream dis= new DataInputStream(bain);
			
			// id1 only seeds the starting block, while id2 holds the encrypted payload.
			final byte[] id1 = SerialCodec.readByteArray(dis);
			final byte[] id2 = SerialCodec.readByteArray(dis);

			final byte[] decrypted;

			if(id2==null){
				decrypted=null;
			}
			else {
				final int dataLen = id2.length;
				decrypted = new byte[dataLen];

				// id1 is folded into blockSize columns by XOR. With a 16-byte block and a 20-byte
				// id1, bytes 16 to 19 are XORed onto positions 0 to 3.
				checksumBuffer.update(id1);
				checksumBuffer.update(checksumBuffer.digest());
				final byte[] checksum = checksumBuffer.digest();

				if (checksum.length != blockSize) {
					throw new IllegalArgumentException();
				}

				if (id2.length != dataLen) {
					throw new IllegalArgumentException();
				}

				// the checksum is the initial block; each encrypted block is XORed with the data and fed back
				System.arraycopy(checksum, 0, block, 0, blockSize);

				// Only cipher output is fed back, never the payload, so the keystream depends only
				// on the key and the starting block. For example, 40 data bytes with 16-byte
				// blocks take three cipher calls, and the last call uses just 8 bytes because
				// segmentMarker stops at dataLen.
				for (int i = 0, segmentMarker = 0; i < dataLen; ) {

					c.processBlock(block, 0, databuf, 0);

					for (int j = 0; j < blockSize && segmentMarker<dataLen; j++, segmentMarker++) {
						decrypted[segmentMarker] = (byte) (databuf[j] ^ id2[segmentMarker]);
					}

					i += blockSize;

					// Swapping the two arrays makes this round's output the next round's input
					// without copying.
					final byte[] dummy = databuf;
					databuf = block;
					block = dummy;

				}
			}

			final ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
			final DataInputStream dis2= new DataInputStream(bais);
			
			// records start with 0x0a or 0x38 and end with that marker + 1; any other byte ends the list
			while (true) {
				// The type is read unsigned. The data must end with a byte that is neither record
				// type, because reaching the end makes readByte throw EOFException, which becomes
				// error 157.
				final int type = dis2.readByte()&0xff;
				if (type == 0x0a) {
					// A 0x0a record holds only a var-int sequence number before its end marker.
					final int sequencenbr = SerialCodec.readVarInt(dis2);
					checkSequence(dis2.readByte()&0xff, 0x0a);

					final ExtendedSynevel movnotf 
					= new ExtendedSynevel(
							(byte)0x0, true, true,
							false, sequencenbr,
							null, null,
							(byte) 0x0, null, null, null, null,
							null, null,
							null, null, null, null,
							(byte) 0x0,
							(byte) 0x00, null, (byte) 0x00,
							null, null, true, false,
							null, null, null, null,
							false);
					vector.add(movnotf);
				} else if (type == 0x38) {
					// The reads below follow the layout of a 0x38 record in order; moving any read
					// misaligns every later field.
					final byte ffcFdUtmNCell = dis2.readByte();
					final byte[] ffcCfdseq = SerialCodec.readByteArray(dis2);
					final byte[] codedMovId = SerialCodec.readByteArray(dis2);
					final int groupId = dis2.readByte()&0xff;
					final int synevelId = SerialCodec.readVarInt(dis2);
					// The entry count is a var-int narrowed to short, and each of the size2
					// entries fills one slot in each of the parallel arrays below.
					final short size2= (short) SerialCodec.readVarInt(dis2);
					final byte[][] ffcMessageTagHandCoords_utmElastN2= new byte[size2][];
					final byte[] ffcMessageTagHandCoords_code2 = new byte[size2];
					final byte[][] formEntries_N2 = new byte [size2][];
					final byte[][] ffcMessageTagAcronyms2= new byte[size2][];
					final byte[] ffcMessageTagHandCoords_utmElastZ2=new byte[size2];
					final byte[] ffcMessageTagHandCoords_utZ	
					= new byte[size2];
					final byte[][]ffcHandCoords_coded=new byte[size2][];

					final String[]ffaMsgTagHC_unitcodehandcoord=new String[size2];
					final boolean[] ffcmsgtaghandcoords_responseIsSpecified = new boolean[size2];
					for(int i=0;i<size2;i++){
						ffcMessageTagHandCoords_code2[i]=dis2.readByte();
						formEntries_N2[i]=SerialCodec.readByteArray(dis2);				
						ffcMessageTagAcronyms2[i]=SerialCodec.readByteArray(dis2);
						ffcMessageTagHandCoords_utmElastZ2[i]=dis2.readByte();
						ffcMessageTagHandCoords_utZ[i]=dis2.readByte();
						ffcHandCoords_coded[i]=SerialCodec.readByteArray(dis2);
						ffcMessageTagHandCoords_utmElastN2[i]=SerialCodec.readByteArray(dis2);

						ffaMsgTagHC_unitcodehandcoord[i]=SerialCodec.readString(dis2);
						ffcmsgtaghandcoords_responseIsSpecified[i]=dis2.readBoolean();
					}

					final byte ffcCfdzE=dis2.readByte();
					final byte ffcCfdzN=dis2.readByte();
					
					final byte[] ffcCfHcode = SerialCodec.readByteArray(dis2);
					final byte lat2 = dis2.readByte();
					final byte[] folderIndex2 = SerialCodec.readByteArray(dis2);
					final byte[] formatId2 = SerialCodec.readByteArray(dis2);
					// This boolean is read only to advance the stream, and its value is dropped.
					dis2.readBoolean();
					
					final byte[] title2 = SerialCodec.readByteArray(dis2);
					final String acrconfirm=SerialCodec.readString(dis2);
					final boolean unitPrependedInConfirmMessage=dis2.readBoolean();
					final boolean acrrequ= dis2.readBoolean();
					
					
					// This count is read as a signed byte, so the layout carries at most 127
					// sequence elements.
					final byte amountOfSeqElts = dis2.readByte();
					final String[] sequence_cfkey = new String[amountOfSeqElts];
					final byte[][] sequence_numValue = new byte[amountOfSeqElts][];
					final byte[][] sequence_cfValue = new byte[amountOfSeqElts][];

					for(int i=0;i<amountOfSeqElts;i++){
						sequence_cfkey[i]=SerialCodec.readString(dis2);
						sequence_numValue[i]=SerialCodec.readByteArray(dis2);
						// The cf values are not read from the data; each is set to an empty array.
						sequence_cfValue[i]=new byte[0];
					}						

					checkSequence(dis2.readByte()&0xff, 0x38);
					final ExtendedSynevel message2 
					= new ExtendedSynevel(
							(byte) groupId, false, true, true,
							synevelId, folderIndex2, formatId2,
							lat2, title2,
							formEntries_N2, ffcMessageTagAcronyms2, ffcMessageTagHandCoords_code2,
							ffcMessageTagHandCoords_utmElastN2, ffcMessageTagHandCoords_utmElastZ2,
							ffcMessageTagHandCoords_utZ, ffcHandCoords_coded,
							ffaMsgTagHC_unitcodehandcoord, ffcmsgtaghandcoords_responseIsSpecified,
							ffcCfdzE, ffcCfdzN,
							ffcCfHcode,
							ffcFdUtmNCell, ffcCfdseq,
							codedMovId, false, acrrequ,
							sequence_cfkey, sequence_numValue, sequence_cfValue, acrconfirm, unitPrependedInConfirmMessage);
					vector.add(message2);
				} else {
					break;
				}
			}
		} catch (Exception ex2) {
			// Any failure while decrypting or parsing, including a bad end marker or running out
			// of data, fails the whole call with error 157, so no partial list is returned.
			throw new AppException((short) 157, "Exception in processReceivedDatagram", ex2,(byte)3);
		}

		// Entries keep the order in which their records appeared in the datagram.
		final int count = vector.size();
		final ExtendedSynevel[] aapmessagex = new ExtendedSynevel[count];
		for(int i=0;i<count;i++){
			aapmessagex[i]=(ExtendedSynevel)vector.elementAt(i);
		}
		return aapmessagex;
	}

	public void stopIfActive() {
		if (mode>0) {
			// When a controller exists, the listener is marked active, the pending alarm is
			// cancelled and rescheduled with 0, and message 10 is sent to the client host, in that
			// order.
			if(socketHolder!=null){
				PushAlarmHelper.setListenerActive(socketHolder.context, true);
				PushAlarmHelper.cancelAlarm(socketHolder.context);
				PushAlarmHelper.scheduleRepeatingAlarm(socketHolder.context, 0, false);
				ClientProxy.getInstance().host.sendMessage(10);
			}
			try {
				// Because the constructor fixes mode at 1, this branch is taken whenever
				// socketHolder is set. A null socketHolder reaches the IllegalStateException,
				// which is rethrown as error 154.
				if (socketHolder!=null && mode==1) {
					
				} else if (socketHolder!=null && mode==2) {
				
				}
				else {
					throw new IllegalStateException("Illegal includePushType configured: "+mode);
				}
			} catch (final Exception e) {
				throw new AppException((short) 154, this, e);
			}
		}
	}
	
	/**
	 * Applies parsed notifications one at a time. active is passed to the synevel service and also
	 * decides how stored records are treated.
	 */
	public void notifyMoves(final ExtendedSynevel[] messages, final boolean active) {

		final RecordStoreAccess recordStore = settings.dataAccess.getRecordStore();

		for (int i = 0; i < messages.length; i++) {
			final ExtendedSynevel aapmessagex = messages[i];
			final int msgnbr = aapmessagex.muid;
			try {
				// Locked entries are hidden, and when inactive with a stored record present, that
				// record's flag is set true and its record flag false.
				if(aapmessagex.locked){
					settings.synevelService.hideItem(msgnbr, active);
					final ExtendedSynevel loader = recordStore.getRecordInfo(msgnbr);
					if(loader!=null&&!active){
						recordStore.setFlag(msgnbr, true);
						recordStore.setRecordFlag(msgnbr, false);
					} 
				} else {
					if (active) {
						settings.synevelService.handleItem(aapmessagex, active);
					} else {
						// When inactive, an unlocked entry is handled only if nothing is stored
						// for its muid, or if the stored record is unlocked and pinned.
						final ExtendedSynevel allmessages = recordStore.getRecordInfo(msgnbr);
						if (allmessages==null || (!allmessages.locked && allmessages.pinned)) {
							settings.synevelService.handleItem(aapmessagex, active);
						}
					}
				}
			} catch (final Exception ex) {
				// A failure on one entry is reported as error 158 with its muid, and the loop goes
				// on to the next entry.
				listener.reportException(
						new AppException((short) 158, "Could not process SynevelNotfications", ex,(byte)2,new Integer(msgnbr)));
			}

		}
		// lastCheckTime is updated for any non-empty batch, even if every entry failed.
		if (messages.length>0) {
			settings.synevelService.lastCheckTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onFinished() {
		// Exceptions here, including one from a null socketHolder, are swallowed, so none escapes
		// this method.
		try {
			final ServiceController ssMain2 = socketHolder;
			// The controller is marked active before its socket is closed; setting the field to
			// null afterwards means a second call finds no socket to close.
			ssMain2.active = true;
			final DatagramSocket dconnTimerActive = ssMain2.socket;
			if (dconnTimerActive != null) {
				dconnTimerActive.close();
				ssMain2.socket = null;
			}
		} catch (Exception ex) {		}
	}
}
