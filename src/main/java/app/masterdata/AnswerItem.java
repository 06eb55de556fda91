/*
 * Represents one selectable choice of an answer as a key and value pair with an optional voice
 * command. An item is either built directly or read from a stream using the parent Answer's
 * derived key. The sortByKey flag set by the parent decides whether sorting compares keys or
 * values.
 */
package app.masterdata;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;
import app.util3.StringUtils2;
import java.io.DataInput;
import cipher.ActionResolver;

public class AnswerItem implements Sortable
{
	public String key;
	public String value;
	public boolean sortByKey;
	public String voiceCommand;
	public boolean useValueAsVoiceCommand;


	/*
	 * Class building methods.
	 */	

	public AnswerItem(String key, String value, boolean sortByKey, String voiceCommand, boolean useValueAsVoiceCommand){
		this.key = key; this.value = value; this.sortByKey = sortByKey; this.voiceCommand = voiceCommand; this.useValueAsVoiceCommand = useValueAsVoiceCommand;
	}



	/*
	 * Helper methods.
	 */ 

	public String getDisplayValue() {
		return (StringUtils2.isEmpty(this.key) ? this.value : this.key);
	}



	/*
	 * Sorting methods.
	 */ 

	@Override
	public int compareTo(Object obj) {
		// Uses only this item's sortByKey flag and ignores the other item's; a null or
		// non-AnswerItem argument yields 0.
		if (obj == null || !(obj instanceof AnswerItem)) return 0;
		AnswerItem answerItem2 = (AnswerItem) obj;
		return (sortByKey ? StringUtils2.compareUtf8(this.key, answerItem2.key) :
			StringUtils2.compareUtf8(this.value, answerItem2.value));
	}



	/*
	 * Serialization methods.
	 */ 

	@Override
	public String toString() {
		StringBuffer buf = TextBuilder.start("answerItem=[ KEY=");
		buf.append(this.key);
		buf.append("; VAL=");
		buf.append(this.value);
		buf.append("; VCMD=");
		buf.append(this.voiceCommand);
		buf.append("; VAVCMD=");
		buf.append(this.useValueAsVoiceCommand);
		buf.append(']');
		return buf.toString();
	}


	public AnswerItem(DataInput dis, ActionResolver resolver, byte[] derivedKey) throws Exception {
		// Key and value are decoded under derivedKey with suffix bytes 13 and 14, and the value
		// then goes through normalize; the voice command and its flag are read as plain stream
		// values.
		this.key = resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 13));
		this.value = StringUtils2.normalize(resolver.transformToString(SerialCodec.readByteArray(dis), StringUtils2.copyWithAppendedByte(derivedKey, (byte) 14)));
		this.voiceCommand = SerialCodec.readString(dis);
		this.useValueAsVoiceCommand = dis.readBoolean();
	}

	public AnswerItem() {
	}

}
