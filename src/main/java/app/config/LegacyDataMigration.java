/*
 * Migrates a legacy client data store into a new target storage as one task of a multi-step
 * migration. runMigration opens both sides, migrates the target root, and reads three key blobs
 * from source slots 16 to 18 into keyBlobs. It then copies settings, colors, errors, icons,
 * containers, variable sets, questions and reply sets in that order, and finishes by logging a
 * success record. findDecryptor and deriveKeyBytes use the shared keyBlobs to find each synevel's
 * content key, so keyBlobs must be filled before migrateQuestions or migrateReplySets runs. The
 * other overridden steps delete or copy database files and report failures only by printing them.
 */
package app.config;

import android.content.ContentValues;
import android.database.Cursor;

import app.masterdata.IncrementalDigest;

import app.core.DbFileHandler;

import app.database.CustomIconQuery;
import app.database.DbSessionAdapter;
import app.database.NamespaceStore;
import app.database.ReplyReader;
import app.database.SqlDataAccess;
import app.database.VariableReader;
import app.database.VariableStore;

import app.error.AppException;

import app.files.ChunkSplitter;

import app.files3.FileUtils;

import app.synevel.ErrorRecord;
import app.synevel.Synevel;
import app.synevel.Question;
import app.synevel.ReplySet;

import app.records.ByteCodec;
import app.records.RecordTable;

import app.resource.ResourceReader;

import app.serial.SerialCodec;

import app.storage2.ErrorStorage;
import app.storage2.MasterdataStorage;
import app.storage2.NamedDataAccess;
import app.storage2.ReplySynevelLoader;
import app.storage2.SqliteStorage;
import app.storage2.VariableStorage;

import app.storage3.AbstractStorage;

import app.style.ColorPair;

import app.util3.StringUtils2;

import survey.data.Answer;
import survey.data.QuestionRestriction;
import survey.data.ReplyItem;
import survey.data.Validation;

import app.legacy.ContainerChunk;
import app.legacy.ContainerData;
import app.codec.ErrorEntry;
import app.model.MovelettRecord;
import app.model.SynevelMeta;
import app.legacy.QuestionData;
import app.model.ReplyRecord;

import crypto.BlockCipher;

import app.task.TaskContext;

import cipher.CipherSpec;
import cipher.CipherSpecA;
import cipher.CipherSpecC;
import cipher.CipherSpecD;
import cipher.CipherSpecE;
import cipher.CipherSpecF;

import cipher.ActionResolver;
import cipher.DecryptSuccess;
import cipher.NoDecryptResult;

import buffer.BufferCipher;
import buffer.BufferState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the legacy reader, the target storage and the key blobs found during runMigration. It
 * extends MigrationTask, from which cipher, context and the settings key lists come.
 */
public class LegacyDataMigration extends MigrationTask
{
	/**
	 * Read side of the migration. Both releaseStores and runMigration release it in a finally
	 * block.
	 */
	public final ResourceReader sourceStore;
	/**
	 * Null until runMigration fills it with the blobs from source slots 16, 17 and 18.
	 * findDecryptor iterates it, so calling that method earlier would throw a
	 * NullPointerException.
	 */
	public byte[][] keyBlobs;
	
	/**
	 * Write side of the migration. It is closed after runMigration and after releaseStores.
	 */
	public final AbstractStorage targetStore;

	/**
	 * The cipher and the environment go to the superclass. The two stores are kept for the step
	 * methods.
	 */
	public LegacyDataMigration(ResourceReader sourceStore, AbstractStorage targetStore, BlockCipher cipher, TaskContext env)
	{
		super(cipher, env);

		this.sourceStore = sourceStore;
		this.targetStore = targetStore;
	}

	@Override
	public String releaseStores()
	{
		// Resetting the header, the counters and the links is best effort. Any failure is
		// swallowed so that the finally block can still release the source and close the target.
		try
		{
			targetStore.getHeader().init();
			targetStore.getCounters().reset();
			targetStore.getLinks().clear();
		}
		catch(Exception e)
		{
		}
		finally
		{
			sourceStore.release();
			targetStore.close();
		}

		// Null is also the value runMigration returns on success, while its failures return an
		// exception string.
		return null;
	}

	@Override
	public String prepareTargetFiles()
	{
		// Removes MD.db and TS.db from the target's database path. This needs context to be a
		// DbFileHandler and targetStore to be a SqliteStorage. A failed cast or delete is only
		// printed.
		try
		{
			((DbFileHandler) context).deleteFile(((SqliteStorage) targetStore).getDatabasePath("MD.db"));
			((DbFileHandler) context).deleteFile(((SqliteStorage) targetStore).getDatabasePath("TS.db"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String prepareSourceFiles()
	{
		// Removes the same two database files on the source side, resolved through
		// SqlDataAccess.getDbFile.
		try
		{
			((DbFileHandler) context).deleteFile(((SqlDataAccess) sourceStore).getDbFile("MD.db"));
			((DbFileHandler) context).deleteFile(((SqlDataAccess) sourceStore).getDbFile("TS.db"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String copyMdFile()
	{
		// Copies only MD.db from the source to the target path.
		try
		{
			File source = (File) ((SqlDataAccess) sourceStore).getDbFile("MD.db");
			File target = (File) ((SqliteStorage) targetStore).getDatabasePath("MD.db");

			try
			{
				// Copy failures are wrapped in a RuntimeException, which the outer catch prints.
				// The method therefore returns null even when the copy fails.
				FileUtils.copyFile(source, target);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String runMigration()
	{
		// Opens both databases, then runs the steps strictly in order. Any exception ends the
		// remaining steps, and steps already done are not undone here.
		try
		{
			((SqlDataAccess) sourceStore).openDatabases();
			((SqliteStorage) targetStore).openDatabases();
			
			// The target root is migrated and flushed before any data is copied into it.
			targetStore.getRoot().migrate();
			targetStore.flush();
			
			// Three blobs come from consecutive slots: i = 0 reads slot 16 and i = 2 reads slot
			// 18. findDecryptor tries them in this order.
			byte[][] blobs = new byte[3][];

			for(int i=0; i < blobs.length; i++)
			{
				blobs[i] = sourceStore.getBytesOrThrow(i+16);
			}

			// This is stored in the field because findDecryptor reads this.keyBlobs, not a
			// parameter.
			keyBlobs = blobs;

			// With strict set to true, long key 3 is also copied.
			migrateSettings(sourceStore, targetStore, true);

			// Fill in missing color settings
			fixLegacyColors(sourceStore, targetStore);

			// Migrate exceptions (errors)
			migrateErrors(sourceStore, targetStore);

			// Migrate custom icons
			migrateCustomIcons(sourceStore, targetStore);

			// Migrate containers
			migrateContainers(sourceStore, targetStore);

			// Migrate named datasets
			migrateNamedSets(sourceStore, targetStore);

			// Migrate indexed datasets
			migrateIndexedSets(sourceStore, targetStore);

			// Migrate movelets with their questions and replies
			migrateQuestions(sourceStore, targetStore);
			// Reply sets look up their synevel in the source again, so they do not depend on the
			// question migration having succeeded for that synevel.
			migrateReplySets(sourceStore, targetStore);

			// Migrate the record table
			RecordTable verfiles = sourceStore.getHeader().getConfig();
			// A source without a record table is skipped. Otherwise the timestamps are cleared
			// before the table is stored in the target header.
			if(verfiles != null)
			{
				verfiles.clearTimestamps();
				
				targetStore.getHeader().setConfig(verfiles);
			}

			((ErrorStorage) targetStore.getIndex()).insertError(createSuccessRecord((short) 14, (short) 15));
			// Slot 15 is set to 1 after the success record. migrateQuestions makes the same call
			// when it skips a synevel.
			targetStore.putLong(15, 1L);
			
			// The target is opened only after every step has written its data.
			targetStore.open();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The exception's string form is the failure result. Null after the finally block
			// means every step completed.
			return e.toString();
		}
		finally
		{
			// Both stores are released on success and on failure.
			sourceStore.release();
			targetStore.close();
		}

		return null;
	}
	
	// Tries every key blob and returns the decryptor whose derived key matches the synevel checksum
	public final ActionResolver findDecryptor(ByteCodec info)
	{
		// Works on a local copy of the shared blobs.
		byte[][] keyBlobs = this.keyBlobs;
		// A ByteCodec that is not a SynevelMeta throws a ClassCastException here.
		SynevelMeta meta = (SynevelMeta)info;
		
		// Modes outside 1 to 5 return a NoDecryptResult object, not null. Callers that only test
		// for null go on with it.
		if(	meta.mode() != 1 && 
			meta.mode() != 2 && 
			meta.mode() != 3 &&
			meta.mode() != 4 &&
			meta.mode() != 5)
		{
			return new NoDecryptResult();
		}
		
		// Maps the mode to a cipher spec: 1 to A, 2 to F, 3 to D, 4 to E, 5 to C. The check above
		// makes the null branch unreachable.
		CipherSpec algo = meta.mode() == 1? new CipherSpecA():
						  meta.mode() == 2? new CipherSpecF():
						  meta.mode() == 3? new CipherSpecD():
						  meta.mode() == 4? new CipherSpecE():
						  meta.mode() == 5? new CipherSpecC(): null;
						  
		// Stays null unless a blob yields a key that passes the check below.
		byte[] secretKey = null;
		
		outer:
		for(byte[] keyBlob : keyBlobs)
		{
			// Derives a key of the spec's length from the blob, salted with the synevel's key
			// bytes. An empty blob gives null and is passed over.
			byte[] derivedKey = deriveKeyBytes(keyBlob, meta.keyBytes(), algo.getKeyLength());
			
			// A candidate is accepted when meta.apply on it reproduces meta.ivBytes.
			if(derivedKey!=null && StringUtils2.arrayEquals(meta.ivBytes(), meta.apply(derivedKey)))
			{
				secretKey = derivedKey;
				// The first matching blob wins, so slot 16 takes precedence over 17 and 18.
				break outer;
			}
		}

		// Null means no blob matched. Both migrateQuestions and migrateReplySets log that as a
		// missing encryption password.
		return secretKey==null? null : new DecryptSuccess(algo, secretKey);
	}
	
	public final byte[] deriveKeyBytes(byte[] keySeed, byte[] salt, int targetSize)
	{
		// An empty seed, as StringUtils2.isEmpty judges it, derives nothing and returns null.
		if(StringUtils2.isEmpty(keySeed))
		{
			return null;
		}
		else
		{
			BufferState state = new BufferState();
			// The digest is a BufferCipher over a fresh BufferState, keyed with the salt. Its
			// output size sets the block length.
			IncrementalDigest generator = new BufferCipher(state, 10, salt);
			int hashSize = generator.getDigestSize();
			byte[] intermediate = new byte[hashSize];
			// A negative targetSize fails here with NegativeArraySizeException. A targetSize of
			// zero runs one round and returns an empty array.
			byte[] result = new byte[targetSize];
			int bytesCopied = 0;
			int block;
			
			generator.reset();
			
			// Round one hashes the seed. Each later round hashes the previous output followed by
			// the seed again. For example, with a 20-byte hash and targetSize 32, round one copies
			// 20 bytes, leaving 12. Round two hashes those 20 bytes plus the seed and copies 12
			// bytes, which makes 32.
			while(true)
			{
				generator.update(keySeed, 0, keySeed.length);
				generator.doFinal(intermediate, 0);
				
				// Takes a whole hash block while more than one block is still needed, otherwise
				// just the remainder.
				if(targetSize > hashSize)
				{
					block = hashSize;
					targetSize -= hashSize;
				}
				else
				{
					block = targetSize;
					targetSize -= targetSize;
				}

				// Blocks are placed one after another, at offset 0, then 20, and so on.
				System.arraycopy(intermediate, 0, result, bytesCopied, block);
				bytesCopied += block;
				
				if(targetSize <= 0) // Nothing left to do, return the result
				{
					break;
				}
				else // More bytes needed, feed the intermediate back in
				{
					// The seed is appended at the top of the loop after this intermediate output.
					generator.reset();
					generator.update(intermediate, 0, intermediate.length);
				}
			}
			
			return result;
		}
	}
	
	public final void migrateCustomIcons(ResourceReader sourceStore, AbstractStorage targetStore)
	{
		// Every failure is swallowed, so one bad icon silently ends the copy of all icons after
		// it.
		try
		{
			// Ids come from the source root. Each id is then looked up one at a time.
			short [] icons = sourceStore.getRoot().getCustomIconIds();

			for(int i = 0; i < icons.length; i++)
			{
				CustomIconQuery iconQuery = sourceStore.getRoot();
				// Reads the icon blob for the current id from the root's database.
				Cursor c = iconQuery.database.rawQuery("SELECT value FROM CustomIcons WHERE customIconID = ?", new String[] { String.valueOf(icons[i]) });
				byte [] value;

				try
				{
					if(c.moveToFirst())
					{
						value = c.getBlob(0);
					}
					else
					{
						// An id without a row is still written to the target, with a null value.
						value = null;
					}
				}
				finally
				{
					c.close();
				}

				targetStore.getStatus().setCustomIcon(value, icons[i]);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public final void migrateContainers(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Each name returned by listNames is treated as a container namespace on both sides.
		String[] containerNameSpaces = sourceStore.listNames();

		for(int i1 = 0; i1 < containerNameSpaces.length; i1++)
		{
			String namespace = containerNameSpaces[i1];
			NamespaceStore inputDatabase = sourceStore.lookupNode(namespace);
			NamedDataAccess db2 = targetStore.openNamedStream(namespace);

			// The branch depends only on what StringUtils2.isNullOrEmpty returns for a null
			// argument, so each call takes the same query.
			final Cursor c = StringUtils2.isNullOrEmpty((String) null)?
					inputDatabase.database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE namespace = ?", new String[] { inputDatabase.namespace }):
					inputDatabase.database.rawQuery("SELECT DISTINCT(containerName) FROM DataContainer WHERE containerName LIKE ? AND namespace= ?", new String[] { "null%", inputDatabase.namespace });
			
			String[] containerNames;
			
			try
			{
				List<String> containerNameList = new ArrayList<>();

	            // Collects the distinct container names of the namespace before any container is
	            // read.
	            while(c.moveToNext())
	            {
	                containerNameList.add(c.getString(0));
	            }
	            containerNames = containerNameList.toArray(new String[0]);
			}
			finally
			{
				c.close();
			}
			
			for(int i2 = 0; i2 < containerNames.length; i2++)
			{
				String containerName = containerNames[i2];

				// Fetches every chunk row of one container, ordered by chunk number so the blobs
				// join in sequence.
				Cursor c2 = inputDatabase.database.rawQuery("SELECT * FROM DataContainer WHERE containerName = ? AND namespace = ? ORDER BY compressedDataChunkNum", new String[] { containerName, inputDatabase.namespace });
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ContainerData container = null;

				try
				{
					if(c2.moveToFirst())
					{
						// Upload priority and creation timestamp come from the first chunk row
						// only.
						short uploadPrio = c2.getShort(2);
						long creationTimestamp = c2.getLong(3);
						// Joins column 4 of every row. For example, chunks 0, 1 and 2 become one
						// compressed byte array.
						while(!c2.isAfterLast())
						{
							baos.write(c2.getBlob(4));
							c2.moveToNext();
						}

						byte[] compressedData = baos.toByteArray();

						container = new ContainerData(containerName, uploadPrio, creationTimestamp, compressedData);
					}
				}
				finally
				{
					c2.close();
					baos.close();
				}

				String name = container.name;
				short index = container.index;
				long sequence = container.sequence;
				byte[] value = container.value;

				// Replace an existing container of the same name
				db2.db.delete("DataContainer", "containerName = ? AND namespace = ?", new String[] { name, db2.name });

				ContentValues values = new ContentValues();

				try
				{
					values.put("containerName", name);
					values.put("namespace", db2.name);
					values.put("uploadPrio", index);
					values.put("creationTimestamp", sequence);

					// A non-empty value is re-split with ChunkSplitter. Each chunk is inserted
					// with chunk numbers 0, 1, 2 and so on, reusing the same ContentValues with
					// the data and number overwritten each time.
					if(!StringUtils2.isEmpty(value))
					{
						byte[][] chunks = ChunkSplitter.split(value);

						for(int i3 = 0; i3 < chunks.length; i3++)
						{
							values.put("compressedData", chunks[i3]);
							values.put("compressedDataChunkNum", (short) i3);
							db2.db.insertOrThrow("DataContainer", null, values);
						}
					}
					else
					{
						// An empty value is still stored, as a single row with chunk number 0.
						values.put("compressedData", value);
						values.put("compressedDataChunkNum", (short) 0);
						db2.db.insertOrThrow("DataContainer", null, values);
					}
				}
				finally
				{
					// The values are cleared even if an insert throws.
					values.clear();
				}
			}
		}
	}

	public final void migrateErrors(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Reads every Error row from the source info session's database.
		Cursor c = ((DbSessionAdapter) sourceStore.getInfo()).database.rawQuery("SELECT * FROM Error", null);

		ErrorEntry[] exceptions;

		try
		{
			// The array is sized from the row count before iterating.
			exceptions = new ErrorEntry[c.getCount()];

			for(int i = 0; c.moveToNext(); i++)
			{
				// Byte representation of error record
				byte[] blob = c.getBlob(6);

				// Column 6 holds the serialized error. ErrorEntry.readFields rebuilds it field by
				// field, and a malformed blob throws out of this step.
				ByteArrayInputStream bais = new ByteArrayInputStream(blob);
				DataInputStream dis = new DataInputStream(bais);

				exceptions[i] = new ErrorEntry();
				exceptions[i].readFields(dis);

				try
				{
					// A failure to close the in-memory stream is ignored.
					dis.close();
				}
				catch(Exception e)
				{}
			}
		}
		finally
		{
			c.close();
		}

		// Inserts happen only after the cursor is closed. Each entry is wrapped in an ErrorRecord
		// for the target's error storage.
		for(int i = 0; i < exceptions.length; i++)
		{
			((ErrorStorage) targetStore.getIndex()).insertError(new ErrorRecord(exceptions[i]));
		}
	}

	public final void migrateNamedSets(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Each path is opened as a named file entry on the target. Every variable is rewrapped
		// with the task cipher.
		String[] nameSpaces = sourceStore.listPaths();

		// For every namespace
		for(int i1 = 0; i1 < nameSpaces.length; i1++)
		{
			VariableReader store = sourceStore.findFile(nameSpaces[i1]);
			VariableStorage newStore = targetStore.openNamedFileEntry(nameSpaces[i1]);

			String[] variables = store.listVariableNames();

			for(int i2 = 0; i2 < variables.length; i2++)
			{
				ContainerChunk variable = store.getVariable(variables[i2]);
				// Both boolean flags are passed as false, as in migrateIndexedSets.
				newStore.setVariable(new app.synevel.Variable(variable, cipher, false, false));
			}
		}
	}

	public final void migrateIndexedSets(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Same copy as migrateNamedSets, but the sets are addressed by integer offset instead of
		// by name.
		int [] indexes = sourceStore.getOffsets();

		// For every namespace
		for(int i1 = 0; i1 < indexes.length; i1++)
		{
			VariableReader store = sourceStore.getFile(indexes[i1]);
			VariableStorage newStore = targetStore.openIndexedFile(indexes[i1]);

			String[] variables = store.listVariableNames();

			for(int i2 = 0; i2 < variables.length; i2++)
			{
				ContainerChunk variable = store.getVariable(variables[i2]);
				newStore.setVariable(new app.synevel.Variable(variable, cipher, false, false));
			}
		}
	}
	
	public final void migrateQuestions(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Parse for an empty search string to get the ids of all movelets
		int[] pid = sourceStore.parseOffsets(new byte[0]);
		
		// One pass per synevel id. A missing key skips only that synevel, while a decode error
		// aborts the whole migration.
		for(int x = 0; x < pid.length; x++) // Loop movelets
		{
			VariableStore inputDatabase = (VariableStore)sourceStore.getEntry(pid[x]);
			SynevelMeta variableTable = inputDatabase.variableTable;
			// Loaded with the cipher before findDecryptor reads its mode and key bytes.
			variableTable.load(cipher);
			
			ActionResolver failable = findDecryptor(variableTable);
	
			// Without a matching key the synevel is skipped and a code 702 error is logged with
			// flag 15 set; the migration continues with the next synevel.
			if(failable==null)
			{
				// Error code 702, severity 2, tagged with the synevel's uid so the skipped synevel
				// can be identified.
				ErrorRecord error = new ErrorRecord();
				error.time = System.currentTimeMillis();
		 		error.code = 702;
				error.message = "Could not migrate Synevel (synevelUID=" + variableTable.muid + ") due to missing encryption password.";
				error.className = "MigrationManager";
				error.moduleUid = variableTable.muid;
				error.severity = 2;
				
				((ErrorStorage) targetStore.getIndex()).insertError(error);
				targetStore.putLong(15, 1L);
			}
			else
			{
				// Target masterdata store for this synevel, opened with a new Synevel built from
				// the loaded table.
				MasterdataStorage db2 = (MasterdataStorage)targetStore.openByKey(new Synevel(variableTable, cipher));

				// Only chunk-0 rows are selected, so each question number is listed once even when
				// its data spans several chunks.
				final Cursor c = inputDatabase.database.rawQuery("SELECT questionNum FROM Question where synevelUID = ? and dataChunkNum=0", new String[] { String.valueOf(variableTable.muid) });
				List<Short> questionNumList = new ArrayList<>();

				short[] questionNums;
	
				try
				{
		            while(c.moveToNext())
		            {
		            	questionNumList.add(c.getShort(0));
		            }
		            // Unboxed into a short array before the cursor is closed.
		            questionNums = new short[questionNumList.size()];
		            
		            for(int j=0; j < questionNums.length; j++)
		            {
		            	questionNums[j] = questionNumList.get(j);
		            }
				}
				finally
				{
					c.close();
				}
	
	
				for(int pq = 0; pq < questionNums.length; pq++) // Loop questions
				{
					short questionNum = questionNums[pq];
					
					// Load question
					QuestionData data = null;
					// All chunk rows of one question, in chunk order.
					Cursor c2 = inputDatabase.database.rawQuery("SELECT * FROM Question where synevelUID = ? AND questionNum = ? ORDER BY dataChunkNum", new String[] { String.valueOf(variableTable.muid), String.valueOf(questionNum) });
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
					try
					{
						if(c2.moveToFirst())
						{
							// The answer count in column 2 and the plain data in column 5 come
							// from the first row. Column 3 is joined across all rows.
							int answerCount = c2.getInt(2);
							byte[] plainData = c2.getBlob(5);
	
							while(!c2.isAfterLast())
							{
								baos.write(c2.getBlob(3));
								c2.moveToNext();
							}
							
							byte[] encrypted = baos.toByteArray();
							data = new QuestionData(questionNum, answerCount, encrypted, plainData);
						}
					}
					finally
					{
						c2.close();
						baos.close();
					}

					// Decode the question with the synevel key
					byte[] synevelKey = variableTable.keyBytes();

					// Questions already marked decoded skip this parsing.
					if(!data.decoded)
					{
						try
						{
							// Fields are read in a fixed order from the decrypted blob. Reordering
							// any read shifts every field after it.
							DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cipher.decrypt(data.encrypted)));
							data.questionType = dis.readByte();
							data.inputType = dis.readByte();
							data.displayMode = dis.readByte();
							data.title = SerialCodec.readString(dis);
							// The question key is the synevel key followed by the per-question
							// salt; text, description and hint then decrypt with that key plus a
							// trailing byte of 1, 0 and 2 respectively.
							byte[] questionKey = StringUtils2.combine(synevelKey, data.salt = SerialCodec.readByteArray(dis));
							data.text = failable.transform(SerialCodec.readByteArray(dis), StringUtils2.appendByte(questionKey, (byte) 1));
							data.description = failable.transform(SerialCodec.readByteArray(dis), StringUtils2.appendByte(questionKey, (byte) 0));
							data.alignment = dis.readByte();
							// Read as a varint and narrowed to short.
							data.limit = (short) SerialCodec.readVarInt(dis);
							data.minCount = dis.readByte();
							data.maxCount = dis.readByte();
							data.precision = dis.readByte();
							data.hint = failable.transform(SerialCodec.readByteArray(dis), StringUtils2.appendByte(questionKey, (byte) 2));
							data.inputMode = dis.readByte();
							data.defaultValue = SerialCodec.readVarInt(dis);
							data.visibility = dis.readByte();
							data.iconData = SerialCodec.readByteArray(dis);
							data.imageData = SerialCodec.readByteArray(dis);
							data.mediaData = SerialCodec.readByteArray(dis);
							data.styleData = SerialCodec.readByteArray(dis);
							data.layoutData = SerialCodec.readByteArray(dis);
							data.scriptData = SerialCodec.readByteArray(dis);
							data.extraData = SerialCodec.readByteArray(dis);
							data.mandatory = dis.readBoolean();
							data.inputFlags = dis.readByte();
							data.keyboardType = dis.readByte();
							// Both counts are unsigned bytes, 0 to 255, and they size the arrays
							// filled below.
							int validationCount = dis.readUnsignedByte();
							int restrictionCount = dis.readUnsignedByte();
							data.orientation = dis.readByte();
							data.focusMode = dis.readByte();

							// Skip ten fields that are read but not kept
							for(int j=0; j<10; j++)
							{
								SerialCodec.readObject(dis);
							}

							// Each answer uses answerKeys[j].value as its key, so answerKeys needs
							// at least answerCount entries.
							data.answers = new Answer[data.answerCount];
							for(int j=0; j<data.answerCount; j++)
							{
								data.answers[j] = new Answer(dis, (byte[]) data.answerKeys[j].value, failable, questionKey);
							}

							// Fills validations with QuestionRestriction objects using the count
							// read first, then restrictions with Validation objects using the
							// second count.
							data.validations = new QuestionRestriction[validationCount];
							for(int j=0; j<validationCount; j++)
							{
								data.validations[j] = new QuestionRestriction(dis);
							}

							data.restrictions = new Validation[restrictionCount];
							for(int j=0; j<restrictionCount; j++)
							{
								data.restrictions[j] = new Validation(dis, failable, questionKey);
							}

							data.decoded = true;
						}
						catch(Exception e)
						{
							// Any parse or decrypt failure becomes AppException code 13. It
							// propagates and ends runMigration.
							throw new AppException((short) 13, cipher, e, (byte) 3);
						}
					}
					
					// The rebuilt question supplies the number, points, secret and media written
					// below.
					Question question = new Question(data, cipher, failable, variableTable.keyBytes());
					
					// Save entries to database, chunk the data for storage
					short pCompChunk = 0;
					ContentValues values = new ContentValues();
	
					try
					{
						values.put("synevelUID", db2.store.muid);
						values.put("questionNum", question.number);
						values.put("numAnswers", question.points);
						// numAnswers and compressedData belong on the first row only.
						values.put("compressedData", question.secret);
						
						ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(baos2);

						// Serializes every media value in order into one buffer.
						for(int j=0; j<question.media.length; j++)
						{
							SerialCodec.writeByteArray((byte[]) question.media[j].value, dos2);
						}
	
						byte[] reply = baos2.toByteArray();
	
						// A non-empty buffer is serialized again identically and split. With 3
						// chunks, row 0 carries numAnswers and compressedData, while rows 1 and 2
						// carry only the uid, question number, data and chunk number.
						if(!StringUtils2.isEmpty(reply))
						{
							ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos3);
	
							for(int j=0; j<question.media.length; j++)
							{
								SerialCodec.writeByteArray((byte[]) question.media[j].value, dos);
							}
	
							byte[] media = baos3.toByteArray();
	
							byte[][] chunks = ChunkSplitter.split(media);
	
							for(byte[] chunk : chunks)
							{
								if(pCompChunk == 1)
								{
									values.remove("numAnswers");
									values.remove("compressedData");
								}
								values.put("data", chunk);
								values.put("dataChunkNum", pCompChunk++);
	
								db2.db.insertOrThrow("Question", null, values);
							}
						}
						else
						{
							// An empty serialization is still stored, as one row with chunk number
							// 0.
							values.put("data", baos2.toByteArray());
							values.put("dataChunkNum", pCompChunk);
	
							db2.db.insertOrThrow("Question", null, values);
						}
					}
					finally
					{
						values.clear();
					}
				}
			}
		}
	}

	public final void migrateSettings(ResourceReader sourceStore, AbstractStorage targetStore, boolean strict)
	{
		// Strings are decrypted with the source's cipher and re-encrypted with the target's. A
		// null or zero-length raw value is not copied. Read and write failures both raise code 10.
		for(int i=0; i < stringKeys.length; i++)
		{
			int offset = stringKeys[i];
			String migrateString = null;
			try
			{
				byte[] raw = sourceStore.loadCachedBytes(offset);
				if(raw!=null && raw.length >= 1)
				{
					migrateString = SerialCodec.bytesToString(sourceStore.source.decrypt(raw));
				}
			}
			catch(Exception e)
			{
				throw new AppException((short) 10, offset, e, (byte) 3);
			}
			if(migrateString!=null)
			{
				try
				{
					targetStore.putBytes(offset, targetStore.store.encrypt(SerialCodec.stringToBytes(migrateString)));
				}
				catch(Exception e)
				{
					throw new AppException((short) 10, offset, e, (byte) 3);
				}
			}
		}

		// Booleans are copied as they are when the source has a value.
		for(int i=0; i < booleanKeys.length; i++)
		{
			Boolean migrateBoolean = sourceStore.getBoolean(booleanKeys[i]);
			if(migrateBoolean!=null)
			{
				targetStore.putBoolean(booleanKeys[i], migrateBoolean);
			}
		}

		// Ints are read unencrypted from byte offset 0 and written back with intToBytes. Read
		// failures raise code 10 and write failures code 11.
		for(int i=0; i < intKeys.length; i++)
		{
			int offset = intKeys[i];
			Integer migrateInt;
			try
			{
				byte[] raw = sourceStore.loadCachedBytes(offset);
				if(raw==null)
				{
					migrateInt = null;
				}
				else
				{
					migrateInt = new Integer(SerialCodec.readIntAt(raw, 0));
				}
			}
			catch(Exception e)
			{
				throw new AppException((short) 10, offset, e, (byte) 3);
			}
			if(migrateInt!=null)
			{
				int intValue = migrateInt;
				try
				{
					targetStore.putBytes(offset, SerialCodec.intToBytes(intValue));
				}
				catch(Exception e)
				{
					throw new AppException((short) 11, offset, e, (byte) 3);
				}
			}
		}

		// Int lists are decrypted from the source and re-encrypted for the target, like the
		// strings.
		for(int i=0; i < intListKeys.length; i++)
		{
			int offset = intListKeys[i];
			int[] migrateIntList;
			try
			{
				byte[] raw = sourceStore.loadCachedBytes(offset);
				if(raw==null)
				{
					migrateIntList = null;
				}
				else
				{
					migrateIntList = SerialCodec.bytesToIntArray(sourceStore.source.decrypt(raw));
				}
			}
			catch(Exception e)
			{
				throw new AppException((short) 10, offset, e, (byte) 3);
			}
			if(migrateIntList!=null)
			{
				try
				{
					targetStore.putBytes(offset, targetStore.store.encrypt(SerialCodec.intArrayToBytes(migrateIntList)));
				}
				catch(Exception e)
				{
					throw new AppException((short) 11, offset, e, (byte) 3);
				}
			}
		}

		// Longs are read unencrypted. Key 3 is skipped when strict is false.
		for(int i=0; i < longKeys.length; i++)
		{
			// Key 3 is only migrated in strict mode
			if(!strict && longKeys[i] ==3)
			{
				continue;
			}
			int offset = longKeys[i];
			Long migrateLong;
			try
			{
				byte[] raw = sourceStore.loadCachedBytes(offset);
				if(raw==null)
				{
					migrateLong = null;
				}
				else
				{
					migrateLong = new Long(SerialCodec.bytesToLong(raw));
				}
			}
			catch(Exception e)
			{
				throw new AppException((short) 10, offset, e, (byte) 3);
			}
			if(migrateLong!=null)
			{
				targetStore.putLong(longKeys[i], migrateLong);
			}
		}

		// Byte keys are copied raw, without re-encryption.
		for(int i=0; i < bytesKeys.length; i++)
		{
			byte[] migrateBytes = sourceStore.getBytesOrThrow(bytesKeys[i]);
			if(migrateBytes!=null)
			{
				targetStore.putBytesOrThrow(bytesKeys[i], migrateBytes);
			}
		}

		// Copies the 50 slots from 80 to 129 inclusive as raw bytes.
		for(int i=80; i <= 129; i++)
		{
			byte[] migrateBytes = sourceStore.getBytesOrThrow(i);
			if(migrateBytes!=null)
			{
				targetStore.putBytesOrThrow(i, migrateBytes);
			}
		}

		// Copies the 50 slots from 130 to 179 inclusive as booleans.
		for(int i=130; i <= 179; i++)
		{
			Boolean migrateBoolean = sourceStore.getBoolean(i);
			if(migrateBoolean!=null)
			{
				targetStore.putBoolean(i, migrateBoolean);
			}
		}
	}

	public final void migrateReplySets(ResourceReader sourceStore, AbstractStorage targetStore) throws Exception
	{
		// Each reader carries its encrypted header and the database that holds its question rows.
		ReplyReader[] replyIDs = sourceStore.listFiles();
		
		for(int y = 0; y < replyIDs.length; y++) // Loop replies
		{
			ReplyReader replySet = replyIDs[y];
			ReplyRecord encrypted = replySet.reply;

			// Decrypt the reply set header
			try
			{
				// The header fields are decoded in a fixed order into the same ReplyRecord. A
				// failure becomes AppException code 14 and aborts the migration.
				ByteArrayInputStream bais = new ByteArrayInputStream(cipher.decrypt(encrypted.payload));
				DataInputStream dis = new DataInputStream(bais);
				encrypted.auth = dis.readByte();
				encrypted.key = SerialCodec.readByteArray(dis);
				encrypted.mac = SerialCodec.readByteArray(dis);
				encrypted.gcnt = SerialCodec.readVarInt(dis);
				encrypted.cdate = (Date) SerialCodec.readObject(dis);
				encrypted.pmid = SerialCodec.readVarInt(dis);
				encrypted.pmc = SerialCodec.readVarInt(dis);

				// Exactly 64 entries are read, so ppids must hold at least 64 slots.
				for(int i=0; i<64; i++)
				{
					encrypted.ppids[i] = SerialCodec.readByteArray(dis);
				}
			}
			catch(Exception e)
			{
				throw new AppException((short) 14, cipher, e, (byte) 3);
			}
			
			// The synevel is looked up by the reply set's uid and loaded before the key check.
			SynevelMeta variableTable = ((VariableStore)sourceStore.getEntry(encrypted.muid)).variableTable;
			variableTable.load(cipher);

			// A missing key logs code 702 and skips this reply set. Unlike migrateQuestions, slot
			// 15 is not set.
			if(findDecryptor(variableTable)==null)
			{
				ErrorRecord error = new ErrorRecord();
				error.time = System.currentTimeMillis();
		 		error.code = 702;
				error.message = "Could not migrate ReplySet (synevelUID=" + variableTable.muid + ") due to missing encryption password.";
				error.className = "MigrationManager";
				error.moduleUid = variableTable.muid;
				error.severity = 2;
				
				((ErrorStorage) targetStore.getIndex()).insertError(error);
			}
			else
			{
				// Target store for this reply set, found from a ReplySet built on the decoded
				// header.
				ReplySynevelLoader db2 = targetStore.findEntry(new ReplySet(encrypted));
		
				// Rows are ordered by question, parameter values, then chunk so readReplies can group
				// chunks per question and parameter values.
				Cursor c = replySet.database.rawQuery("SELECT * FROM ReplyQuestion WHERE synevelUID = ? AND countNo = ? ORDER BY questionNum, parameterValues, dataChunkNum", new String[] { String.valueOf(replySet.reply.muid), String.valueOf(replySet.reply.mcnt) });
				MovelettRecord[] replyQuestions;
				
				try
				{
					// readReplies groups the ordered rows into one record per question.
					replyQuestions = replySet.readReplies(c);
				}
				finally
				{
					c.close();
				}
		
				for(int pq = 0; pq < replyQuestions.length; pq++) // Loop questions
				{
					MovelettRecord replyQuestion = replyQuestions[pq];

					// Decrypt the reply question and its items
					try
					{
						// Decodes the mode, the two flags and one skipped object, then numItems
						// items. Failures become AppException code 15.
						ByteArrayInputStream bais = new ByteArrayInputStream(cipher.decrypt(replyQuestion.compressedData));
						DataInputStream dis2 = new DataInputStream(bais);
						replyQuestion.mode = (short)SerialCodec.readVarInt(dis2);
						replyQuestion.mflag1 = (short)SerialCodec.readVarInt(dis2);
						replyQuestion.mflag2 = (short)SerialCodec.readVarInt(dis2);
						SerialCodec.readObject(dis2);

						// The item count comes from the stored row, not from the decrypted blob.
						replyQuestion.items = new ReplyItem[replyQuestion.numItems];
						for(int i=0; i<replyQuestion.numItems; i++)
						{
							ReplyItem answer = new ReplyItem();
							answer.assignmentId = (short)SerialCodec.readVarInt(dis2);
							// A varint between the assignment id and the client key is read and
							// dropped.
							SerialCodec.readVarInt(dis2);
							answer.clientKey = SerialCodec.readByteArray(dis2);
							answer.answerType = dis2.readByte();
							answer.replyText = SerialCodec.readByteArray(dis2);

							byte[] replyKey = replyQuestion.answerChunks[i];

							replyQuestion.items[i] = answer;
						}
					}
					catch(Exception e)
					{
						throw new AppException((short) 15, cipher, e, (byte) 3);
					}
					
					MovelettRecord question = replyQuestions[pq];
					
					short i = question.questionNum;
					short k = question.qCountNorm;
					// Copies the parameter values into a 64-slot array. More than 64 values would
					// throw an IndexOutOfBoundsException.
					byte[][] j = new byte[64][];
					System.arraycopy(question.parameterValues, 0, j, 0, question.parameterValues.length);
					int l = question.numItems;
					byte[][] m1 = question.answerChunks;
					Long n = question.invalidationMask;
					byte[] k1 = question.compressedData;
	
					byte[][] m = new byte[64][];
					System.arraycopy(j, 0, m, 0, 64);
	
					// Save entries to database, chunk the data for storage
					short pCompChunk = 0;
					ContentValues values = new ContentValues();
	
					try
					{
						values.put("synevelUID", db2.reply.muid);
						values.put("countNo", db2.reply.mcnt);
						values.put("questionNum",i);
	
						// Encodes each non-null slot as index, "K", value, "V". Slots 0 and 3 give
						// the index text for 0, K, the value, V, then the same for 3.
						StringBuffer sb = new StringBuffer();
						for(int k2=0; k2<m.length; k2++)
						{
							byte[] ba = m[k2];
							if(ba!=null)
							{
								sb.append(StringUtils2.intToString(k2));
								sb.append("K");
								sb.append(StringUtils2.bytesToString(ba));
								sb.append("V");
							}
						}
	
						values.put("parameterValues", sb.toString());
	
						values.put("qCountNorm", k);
						values.put("numItems", l);
						// The invalidation mask may be null, so it is converted with
						// nullableLongToBytes.
						values.put("invalidationMask", SerialCodec.nullableLongToBytes(n));
						values.put("compressedData", k1);
						
						ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(baos2);

						// Serializes each answer chunk in order, as the question migration does
						// with media.
						for(int i2=0; i2<m1.length; i2++)
						{
							SerialCodec.writeByteArray(m1[i2], dos2);
						}
	
						byte[] reply = baos2.toByteArray();
	
						// Same chunk scheme as questions: from chunk 1 on, qCountNorm, numItems,
						// invalidationMask and compressedData are dropped.
						if(!StringUtils2.isEmpty(reply))
						{
							ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos3);
	
							for(int i2=0; i2<m1.length; i2++)
							{
								SerialCodec.writeByteArray(m1[i2], dos);
							}
	
							byte[] data = baos3.toByteArray();
	
							byte[][] chunks = ChunkSplitter.split(data);
	
							for(byte[] chunk : chunks)
							{
								if(pCompChunk == 1)
								{
									values.remove("qCountNorm");
									values.remove("numItems");
									values.remove("invalidationMask");
									values.remove("compressedData");
								}
	
								values.put("data", chunk);
								values.put("dataChunkNum", pCompChunk++);
	
								db2.db.insertOrThrow("ReplyQuestion", null, values);
							}
						}
						else
						{
							// An empty serialization is stored as a single row with chunk number
							// 0.
							values.put("data", baos2.toByteArray());
							values.put("dataChunkNum", pCompChunk);
	
							db2.db.insertOrThrow("ReplyQuestion", null, values);
						}
					}
					finally
					{
						values.clear();
					}
				}
			}
		}
	}
	
	public final void fixLegacyColors(ResourceReader sourceStore, AbstractStorage targetStore)
	{
		// Slot 39 holds 5 color pairs and slot 41 holds up to 52 ints. Both are rewritten to the
		// target in full form.
		try
		{
			byte[] colors4 = sourceStore.getBytesOrThrow(41);
			int[] DefaultSettings_01_00 = new int[52];
			
			byte[] colors3 = sourceStore.getBytesOrThrow(39);
			// Entries stay null when slot 39 is empty. Indices 35 and 48 then take the fallback
			// value.
			ColorPair[] colorSchemaList = new ColorPair[5];
			if(!StringUtils2.isEmpty(colors3))
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(colors3);
				DataInputStream dis = new DataInputStream(bais);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// Each pair is two ints and a byte, 9 bytes, so 45 bytes in all. A shorter blob
				// throws, and the outer catch turns that into a RuntimeException.
				for(int id=0; id<colorSchemaList.length; id++)
				{
					int a = dis.readInt();
					int b = dis.readInt();
					byte type = dis.readByte();
					colorSchemaList[id] = new ColorPair(a, b, type, false);

					dos.writeInt(a);
					dos.writeInt(b);
					dos.writeByte(type);
				}
				
				targetStore.putBytesOrThrow(39, baos.toByteArray());
			}
	
			if(!StringUtils2.isEmpty(colors4))
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(colors4);
				DataInputStream dis = new DataInputStream(bais);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// Once the stream runs out, every further read throws and that index gets the
				// switch's default. For example, an 88-byte blob supplies indices 0 to 21, and
				// indices 22 to 51 are filled here.
				for(int i5=0; i5<DefaultSettings_01_00.length; i5++)
				{
					try
					{
						DefaultSettings_01_00[i5] = dis.readInt();
					}
					catch(Exception e)
					{
						// Fill colors missing from older settings with defaults
						switch(i5)
						{
							case 22: DefaultSettings_01_00[i5] = 0; break;
							case 23: DefaultSettings_01_00[i5] = 16755200; break;
							case 24: DefaultSettings_01_00[i5] = 13948116; break;
							case 25: DefaultSettings_01_00[i5] = 16755200; break;
							// Defaults that copy indices 3 to 6 or 15 copy values that were either
							// read earlier or left at 0.
							case 26: DefaultSettings_01_00[i5] = DefaultSettings_01_00[6]; break;
							case 27: DefaultSettings_01_00[i5] = DefaultSettings_01_00[4]; break;
							case 28: DefaultSettings_01_00[i5] = 13948116; break;
							case 29: DefaultSettings_01_00[i5] = DefaultSettings_01_00[4]; break;
							case 30: DefaultSettings_01_00[i5] = DefaultSettings_01_00[5]; break;
							case 31: DefaultSettings_01_00[i5] = DefaultSettings_01_00[5]; break;
							case 32: DefaultSettings_01_00[i5] = 13092807; break;
							case 33: DefaultSettings_01_00[i5] = DefaultSettings_01_00[6]; break;
							case 34: DefaultSettings_01_00[i5] = DefaultSettings_01_00[4]; break;
							case 35: DefaultSettings_01_00[i5] = colorSchemaList[1] != null? colorSchemaList[1].getMixedColor() : 16777215; break;
							case 36: DefaultSettings_01_00[i5] = DefaultSettings_01_00[6]; break;
							case 37: DefaultSettings_01_00[i5] = 11382189; break;
							case 38: DefaultSettings_01_00[i5] = 11382189; break;
							case 39: DefaultSettings_01_00[i5] = DefaultSettings_01_00[3]; break;
							case 40: DefaultSettings_01_00[i5] = 8750469; break;
							case 41: DefaultSettings_01_00[i5] = 12566463; break;
							case 42: DefaultSettings_01_00[i5] = 15132390; break;
							case 43: DefaultSettings_01_00[i5] = 13421772; break;
							case 44: DefaultSettings_01_00[i5] = 13421772; break;
							case 45: DefaultSettings_01_00[i5] = 13421772; break;
							case 46: DefaultSettings_01_00[i5] = DefaultSettings_01_00[5]; break;
							case 47: DefaultSettings_01_00[i5] = DefaultSettings_01_00[15]; break;
							case 48: DefaultSettings_01_00[i5] = colorSchemaList[1] != null? colorSchemaList[1].getMixedColor() : 16777215; break;
							case 49: DefaultSettings_01_00[i5] = DefaultSettings_01_00[3]; break;
							case 50: DefaultSettings_01_00[i5] = DefaultSettings_01_00[4]; break;
							case 51: DefaultSettings_01_00[i5] = DefaultSettings_01_00[4]; break;
							// A missing index below 22 keeps the array's initial 0.
							default: break;
						}
					}
				}
	
				// Always writes all 52 ints, 208 bytes, so later reads find the full layout.
				for(int i5=0; i5<DefaultSettings_01_00.length; i5++)
				{
					dos.writeInt(DefaultSettings_01_00[i5]);
				}
				
				targetStore.putBytesOrThrow(41, baos.toByteArray());
			}
		}
		catch(Exception e)
		{
			// The new exception carries no cause. runMigration returns its string form.
			throw new RuntimeException();
		}
	}


	public final ErrorRecord createSuccessRecord(short formerVersion, short clientVersion)
	{
		// Code 705 with severity 1 marks a completed migration.
		ErrorRecord error = new ErrorRecord();

		error.time = System.currentTimeMillis();
 		error.code = 705;
		// A version of -1 prints as "unknown". runMigration passes 14 and 15, which reads "from
		// V14 to V15".
		error.message = "Successful Client data migration from " + (formerVersion == -1? "unknown" : "V"+formerVersion) + " to " + (clientVersion != -1? "V"+clientVersion : "unknown");
		error.severity = 1;

		return error;
	}

	@Override
	public String postProcess()
	{
		// No post-processing is done. Null reports success, as in the other steps.
		return null;
	}
}
