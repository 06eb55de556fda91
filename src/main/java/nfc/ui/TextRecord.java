package nfc.ui;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.zenlaro.client.android.app.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A parsed text record.
 *
 * <p>
 * This is a well-known type (RTD) text (T) record. Only its string payload is kept.
 */
public class TextRecord implements ViewFactory {
    public final String text;

    /**
     * Construct a text record.
     *
     * @param languageCode ISO/IANA language code.
     * @param text String payload.
     */
    public TextRecord(String languageCode, String text) {
        // The language code is checked for null but not stored; only the text is kept.
        Preconditions.checkNotNull(languageCode);
        this.text = Preconditions.checkNotNull(text);
    }

    /**
     * Parses payload of a well-known text type record (NDEF Type RTD_TEXT).
     *
     * @param record an NDEF Record having NDEF Type RTD_TEXT.
     * @return TextRecord object containing payload.
     */
    public static TextRecord parse(NdefRecord record) {
        // Any record other than a well-known RTD_TEXT record is rejected with
        // IllegalArgumentException before the payload is read.
        Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
        Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT));
        try {
            byte[] payload = record.getPayload();
            Preconditions.checkArgument(payload.length > 0, "empty text record payload");

            /*
             * payload[0] is the status byte.
             *
             * Bit 7 selects the text encoding: 0 means UTF-8, 1 means UTF-16.
             *
             * Bits 5 to 0 are the length of the IANA language code.
             */
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            // Bits 5 to 0 give the language code length, 0 to 63 bytes; bits 7 and 6 are masked
            // off so the UTF-16 flag never counts as length. A status byte of 0x02 means UTF-8
            // with a two-byte code.
            int languageCodeLength = payload[0] & 0077;
            // The status byte plus the language code must fit in the payload; an empty text after
            // them is allowed and gives "". Without this check the String constructor would throw
            // IndexOutOfBoundsException instead of IllegalArgumentException.
            Preconditions.checkArgument(languageCodeLength + 1 <= payload.length,
                    "language code length exceeds text record payload");
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            // The text starts right after the status byte and the language code. For a 10-byte
            // payload with a 2-byte code, it is bytes 3 to 9, 7 bytes long.
            String text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
            return new TextRecord(languageCode, text);
        } catch (UnsupportedEncodingException e) {
            // A charset name that cannot be resolved surfaces as IllegalArgumentException, the
            // same exception as the other malformed-record checks.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public View createView(Activity activity, LayoutInflater inflater, ViewGroup parent, int index) {
        Log.i("nfccc", "(TextRecord) getView");
        // The view is inflated with attachToRoot false, so the caller has to add it to the parent.
        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        text.setText(this.text);
        // The view's tag holds the same string as its shown text.
        text.setTag(this.text);
        return text;
    }
}
