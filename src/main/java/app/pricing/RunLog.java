/*
 * Collects the log lines of one pricing run in memory and prints them as one block. The
 * constructor reads the level and destinations from the parameter table. log stores each accepted
 * line under a numbered key, and logPositions builds one dump of the positions. finalize writes
 * the block with a header, then clears the entries so that the next run starts again at entry one.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util3.StringUtils2;

import java.text.DecimalFormat;
import java.util.Hashtable;

public class  RunLog
{
	public final char type;

	/* number of written entries */
	public int entryCount = 0;

	/* Entry key format */
	public final DecimalFormat indexFormat;

	/* Log destination */
	public final boolean logToMds;

	public boolean logToFile;

	/* Log level */
	public byte level;

	/* Logged entries */
	public final Hashtable entries;

	/* Document number */
	public final String documentNumber;

	/* Program ID */
	public final String programId;

	/* Program version */
	public final String version;

	public final String docType;

	public RunLog(
		final char type,
		final String programId,
		final String version,
		final Hashtable params,
		final ScriptInterpreter document)
	{
		this.type = type;
		this.programId = programId;
		this.version = version;
		// A missing LOG_LEVEL gives 30, so level-10 messages such as the position dump are dropped
		// unless a lower level is configured.
		this.level = PricingUtils.getInteger(params, "LOG_LEVEL", 30).byteValue();
		this.logToMds = PricingUtils.getBoolean(params, "LOG_TO_MDS", Boolean.FALSE);
		this.logToFile = PricingUtils.getBoolean(params, "LOG_TO_FILE", Boolean.FALSE);
		this.documentNumber = PricingUtils.getString(params, "BELNR", "");

		entries = new Hashtable();
		// Six zero-padded digits keep every key the same width, e.g. entry 7 becomes "000007", so
		// the string order of keys matches the entry order.
		indexFormat = new DecimalFormat("000000");
		this.docType = document.readTrailer();

		// These two trailer values force the lowest level and file output, whatever the parameters
		// say.
		if("31".equals(this.docType) || "32".equals(this.docType)){
			this.level = (byte)10;
			this.logToFile = true;
		}
	}
	
	/**
	 * Pads with trailing spaces up to the given width, e.g. padRight(10, "KBETR=5") adds three
	 * spaces. Text that is already that long or longer is returned unchanged.
	 */
	public static String padRight(int length, String text)
	{
		length -= text.length();

		while (length > 0){
			text += " ";
			length--;
		}

		return text;
	}
/**
 * Logs a message
 *
 * @param lvl Log level; messages below the configured level are skipped
 * @param text Log message
 */
	public void log(byte lvl, Object text)
	{
		if (lvl < level) return;
		if (text == null) return;

		final String logStatement = text.toString();

		if (!logToFile && !logToMds) return;
		// entryCount rises only when an entry is actually stored, so it equals the number of
		// stored entries until finalize resets both.
		entryCount++;
		entries.put(indexFormat.format(entryCount), logStatement);
	}

/**
 * Logs all positions with their condition records and
 * switches file logging on.
 *
 */
	public void logPositions(final ItemTable document)
	{
		// Runs only at level 10 or lower. File logging is switched on before the null check, so a
		// null document still leaves it on.
		if(this.level>10) return;
		logToFile = true;

		if(document==null) return;

		String logStatement = "";
		Hashtable position;
		Hashtable table;
		String posnr;
		String[] keys;
		String key;
		Object value;

		// For type 'A', each position line shows its MATNR, MGAME, VRKME, padded NETWR and MWSBP
		// fields, then one indented line for each condition record found under nestedTables for
		// that position.
		if(type=='A' && document.nestedTables != null){

			for(int i=0; i < document.posnrs.length; i++){

				posnr = document.posnrs[i];
				position = document.getSubTable(posnr);

				if (position == null) continue;

				logStatement += "\nPOSNR="+posnr+"\tMATNR="+PricingUtils.getString(position, "MATNR", "")+"\t"+PricingUtils.getString(position, "MGAME", "")+" "+PricingUtils.getString(position, "VRKME", "")+"\t"+padRight(12, "NETWR="+PricingUtils.getString(position, "NETWR", ""))+"\t"+padRight(12, "MWSBP="+PricingUtils.getString(position, "MWSBP", ""))+"\t{";

				value = document.nestedTables.get(posnr);
				if(!(value instanceof Hashtable)) continue;
				
				table = (Hashtable)value;

				keys = StringUtils2.getKeys(table, true, null, null);

				for(int j = 0; j<keys.length; j++){
					key = keys[j];
					Object valueCell = table.get(key);
					if(!(valueCell instanceof Hashtable)) continue;
					Hashtable detailTable = (Hashtable) valueCell;
					String[] detailKeys = StringUtils2.getKeys(detailTable, true, null, null);
					for(int k=0; k < detailKeys.length; k++){
						String detailKey = detailKeys[k];
						Hashtable entry = PricingUtils.getTable(detailTable, detailKey);

						if(entry != null){
							logStatement += "\n\t"+padRight(5, key+"/"+detailKey)+"\t"+PricingUtils.getString(entry, "KSCHL", "")+"\t"+padRight(10, "KBETR="+PricingUtils.getString(entry, "KBETR", ""))+"\t"+padRight(10, "KAWRT="+PricingUtils.getString(entry, "KAWRT", ""))+"\t"+padRight(10, "KWERT="+PricingUtils.getString(entry, "KWERT", ""))+"\t"+padRight(10, "KNUMH="+PricingUtils.getString(entry, "KNUMH", ""))+"\t"+padRight(10, "KINAK="+PricingUtils.getString(entry, "KINAK", ""));
						}
					}
				}

				logStatement += "\n}";
			}
		}

		// For type '3', each position contributes only its CMPGN_ID field.
		if(type=='3'){

			for(int i=0; i < document.posnrs.length; i++) {

				posnr = document.posnrs[i];
				position = document.getSubTable(posnr);

				if(position == null) continue;

				logStatement += "\nPOSNR="+posnr+"\t"+padRight(10, "CMPGN_ID="+PricingUtils.getString(position, "CMPGN_ID", ""));
			}
		}

		// The whole dump goes through log as a single level-10 entry, and an empty string is still
		// stored when no position was written.
		log((byte)10, logStatement);
	}

/**
 * Prints the collected entries to the console if file logging
 * is on, then clears them
 */

	@Override
	public void finalize()
	{
		// With no destination the entries are discarded; with a destination but no entries,
		// nothing is printed.
		if(!this.logToFile && !this.logToMds) {entries.clear(); return;}
		if(entries.size()==0) return;

		StringBuffer buffer = new StringBuffer();
		
		final String[] keys = StringUtils2.getKeys(entries, true, null, null);
		String line;

		if(keys.length>0){
			// The header joins type, program ID and version through composeKey, then adds the
			// document number and the current time in milliseconds.
			buffer.append("\nMPE RUN LOG // "+PricingEngine.composeKey(""+type, programId, version)+" // Document "+documentNumber+" // Version "+ 3 + " // TimeStamp " + System.currentTimeMillis());
			for(int d=0; d<keys.length; d++){
				Object value = entries.get(keys[d]);
				buffer.append("\n"+value.toString());
			}

			line = buffer.toString();

			// Only file logging prints to standard output; when only logToMds is set, the block is
			// built and then cleared.
			if(logToFile){
				System.out.println(line);
			}
		}

		entries.clear();
		entryCount = 0; // Reset
	}
}
