/*
 * Maps each NDEF record to a view in the same order. Only a well-known text record is parsed as
 * text. Any other record is wrapped in a TextRecord built from its raw payload.
 */
package records;

import android.nfc.NdefRecord;

import nfc.ui.TextRecord;
import nfc.ui.ViewFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the records of an NDEF message into the views that show them: a well-known text record
 * shows its text; any other record shows its payload as text.
 */
public class RecordViewFactory {

    /**
     * An empty array gives an empty list.
     */
    public static List<ViewFactory> createViews(NdefRecord[] records) {
        List<ViewFactory> views = new ArrayList<>();
        for (NdefRecord record : records) {
            // Both checks are needed: the type RTD_TEXT only means a text record under the
            // well-known TNF.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                views.add(TextRecord.parse(record));
            } else {
                // The payload is decoded with the platform's default charset. Payloads that are
                // not text can therefore come out garbled.
                views.add(new TextRecord("", new String(record.getPayload(), Charset.defaultCharset())));
            }
        }
        return views;
    }
}
