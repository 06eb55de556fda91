/*
 * A started service that binds to an in-package service via the
 * "com.zenlaro.client.android.EXT_EVENT" action and, once bound, puts NFC into reader mode on the
 * host activity from ClientProxy. For each discovered tag it reads any NDEF message and adds a
 * text summary record: the ID in hex and decimal in both byte orders, the tech list and Mifare
 * details. RecordViewFactory turns these records into views, and each view's tag is collected into
 * a JSON object. That JSON goes over the bound Messenger with `what` set to the event source id
 * from the start intent. Reader mode is enabled only if onStartCommand has already set
 * eventSourceId and nfcAdapter when the connection arrives.
 */
package com.lannenex;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;

import records.RecordViewFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import nfc.ui.ViewFactory;

public class ReadNfcTagService extends Service implements NfcAdapter.ReaderCallback {

    /**
     * Messenger of the bound service. It is set on connect and cleared on disconnect, and
     * sendToClient drops every message while it is null.
     */
    public Messenger remoteMessenger = null;
    public ServiceConnection connection;
    /**
     * Guards unbindService in onDestroy, so an unbind happens only while a connection is recorded.
     */
    public boolean bound = false;
    public NfcAdapter nfcAdapter;
    /**
     * Put in the replyTo field of every outgoing message.
     */
    public Messenger replyMessenger = null;
    /**
     * -1 means no id has arrived yet; reader mode is not enabled while it stays -1. It is also
     * sent as Message.what.
     */
    public int eventSourceId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service; it only runs as a started service.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        connection = new NfcServiceConnection();
        replyMessenger = new Messenger(new Handler());

        // setPackage keeps the implicit action intent inside this app, which bindService needs on
        // current Android versions.
        Intent intent = new Intent("com.zenlaro.client.android.EXT_EVENT");
        intent.setPackage(getPackageName());
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onDestroy() {
        if (nfcAdapter != null) {
            // Uses the same host activity that enableReaderMode was given.
            nfcAdapter.disableReaderMode(ClientProxy.getInstance().host);
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // "evtSrcId" wins when both extras are present. The value must be a decimal string; a
            // missing or non-numeric value makes parseInt throw NumberFormatException.
            if (intent.hasExtra("evtSrcId")) {
                eventSourceId = Integer.parseInt(intent.getStringExtra("evtSrcId"));
            } else if (intent.hasExtra("externalEventId")) {
                eventSourceId = Integer.parseInt(intent.getStringExtra("externalEventId"));
            }
        }
        // Null on devices without NFC, which the connection callback reports as error "404".
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is null-checked above.
        return START_STICKY;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        NdefMessage[] msgs = new NdefMessage[1];
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // A cached message from discovery avoids tag I/O. If a read fails, ndefMessage stays
            // null and only the summary record is sent.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (null == ndefMessage) {
                try {
                    ndef.connect();
                    ndefMessage = ndef.getNdefMessage();
                } catch (FormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            msgs[0] = ndefMessage;
        }

        if (ndef != null) {
            try {
                ndef.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // NdefRecord rejects a non-empty type for TNF_UNKNOWN, so the type stays empty; the record
        // id is the raw tag ID.
        byte[] type = new byte[0];
        byte[] id = tag.getId();
        StringBuilder builder = new StringBuilder();
        byte[] tagId = tag.getId();

        builder.append("Tag ID (hex): ");
        StringBuilder hex = new StringBuilder();
        // Walks from the last byte to the first, writing two lowercase digits per byte, separated
        // by spaces. Example: ID {0x04, 0xA1} gives "a1 04".
        for (int i = tagId.length - 1; i >= 0; i--) {
            int value = tagId[i] & 0xff;
            if (value < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(value));
            if (i > 0) {
                hex.append(" ");
            }
        }
        builder.append(hex.toString());
        builder.append("\n");

        builder.append("Tag ID (reversed hex): ");
        StringBuilder reversedHex = new StringBuilder();
        // Walks from the first byte to the last, so {0x04, 0xA1} gives "04 a1".
        for (int i = 0; i < tagId.length; i++) {
            if (i > 0) {
                reversedHex.append(" ");
            }
            int value = tagId[i] & 0xff;
            if (value < 16) {
                reversedHex.append('0');
            }
            reversedHex.append(Integer.toHexString(value));
        }
        builder.append(reversedHex.toString());
        builder.append('\n');

        builder.append("Tag ID (dec): ");
        // Little-endian: byte i is weighted 256^i. For {0x04, 0xA1}: 4 + 161*256 = 41220.
        long dec = 0L;
        long factor = 1L;
        for (int i = 0; i < tagId.length; i++) {
            dec += (tagId[i] & 0xffL) * factor;
            factor *= 256L;
        }
        builder.append(dec);
        builder.append("\n");

        builder.append("ID (reversed): ");
        // Big-endian: the last byte is weighted 1. For {0x04, 0xA1}: 161 + 4*256 = 1185.
        long reversedDec = 0L;
        long reversedFactor = 1L;
        for (int i = tagId.length - 1; i >= 0; i--) {
            reversedDec += (tagId[i] & 0xffL) * reversedFactor;
            reversedFactor *= 256L;
        }
        builder.append(reversedDec);
        builder.append("\n");

        builder.append("Technologies: ");
        for (String tech : tag.getTechList()) {
            // drop the "android.nfc.tech." prefix
            builder.append(tech.substring(17));
            builder.append(", ");
        }
        // Removes the ", " left after the last technology name.
        builder.delete(builder.length() - 2, builder.length());

        // Only Mifare Classic and Ultralight entries add details. Each block begins with a
        // newline, so it lands on a new line after the tech list.
        for (String tech : tag.getTechList()) {
            // Stays "Unknown" when the Ultralight type is neither of the two handled cases.
            String ultralightType = "Unknown";
            if (tech.equals(MifareClassic.class.getName())) {
                builder.append('\n');
                MifareClassic mifareTag = MifareClassic.get(tag);
                String classicType;
                switch (mifareTag.getType()) {
                    case MifareClassic.TYPE_CLASSIC:
                        classicType = "Classic";
                        break;
                    case MifareClassic.TYPE_PLUS:
                        classicType = "Plus";
                        break;
                    case MifareClassic.TYPE_PRO:
                        classicType = "Pro";
                        break;
                    default:
                        classicType = "Unknown";
                        break;
                }
                builder.append("Mifare Classic type: ");
                builder.append(classicType);
                builder.append('\n');
                builder.append("Mifare size: ");
                builder.append(mifareTag.getSize() + " bytes");
                builder.append('\n');
                builder.append("Mifare sectors: ");
                builder.append(mifareTag.getSectorCount());
                builder.append('\n');
                builder.append("Mifare blocks: ");
                builder.append(mifareTag.getBlockCount());
                try {
                    mifareTag.close();
                } catch (IOException e) {
                    Log.e("NfcReader", "(TagViewer), mifareTag.close() failed", e);
                }
            }
            if (tech.equals(MifareUltralight.class.getName())) {
                builder.append('\n');
                MifareUltralight mifareUlTag = MifareUltralight.get(tag);
                switch (mifareUlTag.getType()) {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        ultralightType = "Ultralight";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        ultralightType = "Ultralight C";
                        break;
                }
                builder.append("Mifare Ultralight type: ");
                builder.append(ultralightType);
                try {
                    mifareUlTag.close();
                } catch (IOException e) {
                    Log.e("NfcReader", "mifareUlTag.close() failed", e);
                }
            }
        }

        // Encoded with the platform default charset, which is UTF-8 on Android.
        byte[] payload = builder.toString().getBytes(Charset.defaultCharset());

        NdefRecord nfcRecord = new NdefRecord(NdefRecord.TNF_UNKNOWN, type, id, payload);
        NdefMessage tagMessage = new NdefMessage(new NdefRecord[]{nfcRecord});

        JSONObject jsonObject;
        // Without an NDEF message only the summary is sent. Otherwise the tag's message comes
        // first and the summary second, so the summary's record gets the highest JSON key.
        if (msgs[0] == null) {
            jsonObject = buildRecordsJson(new NdefMessage[]{tagMessage});
        } else {
            NdefMessage nfcMessage[] = new NdefMessage[2];
            for (int i = 0; i < 1; i++) {
                nfcMessage[i] = msgs[i];
            }
            nfcMessage[1] = tagMessage;
            jsonObject = buildRecordsJson(nfcMessage);
        }

        sendToClient(jsonObject);

    }

    /**
     * Each message's records become view factories. Each view is built for the host activity and
     * added, with a divider, to a LinearLayout that is never shown. Each view's getTag() is stored
     * under consecutive keys "0", "1", …; recNum runs across all messages, while index restarts
     * per message. An empty array gives an empty object.
     */
    public JSONObject buildRecordsJson(NdefMessage[] msgs) {
        // Build views for all the sub records
        JSONObject resultObject = new JSONObject();
        if (msgs.length == 0) return resultObject;
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout content = new LinearLayout(this);
        int recNum = 0;
        for (int i = 0; i < msgs.length; i++) {
            List<ViewFactory> records = RecordViewFactory.createViews(msgs[i].getRecords());
            int size = records.size();
            int index = 0;
            while (index < size) {
                View recordView = records.get(index).createView(ClientProxy.getInstance().host, inflater, content, index);
                content.addView(recordView, index);
                View divider = inflater.inflate(R.layout.tag_divider, content, false);
                index++;
                content.addView(divider, index);
                try {
                    resultObject.put(String.valueOf(recNum), recordView.getTag());
                    recNum++;
                } catch (JSONException e) {
                    Log.e("NfcReader", new StringBuilder().append("Exception: ").append(Log.getStackTraceString(e)).toString());
                }
            }
        }
        return resultObject;
    }

    /**
     * Drops the message silently when no service is connected. Any send failure is logged and
     * swallowed.
     */
    public final void sendToClient(JSONObject object) {
        if (remoteMessenger == null) return;
        try {
            Bundle b = new Bundle();
            b.putString("JSON", object.toString());
            android.os.Message msg = android.os.Message.obtain();
            // The receiver tells sources apart by `what`; this is -1 if no id was given.
            msg.what = eventSourceId;
            // Keeps only the low 32 bits of the millisecond clock.
            msg.arg1 = (int) System.currentTimeMillis();
            msg.arg2 = 0;
            msg.replyTo = replyMessenger;
            msg.setData(b);
            remoteMessenger.send(msg);
        } catch (Exception e) {
            Log.e("NfcReader", new StringBuilder().append("Exception: ").append(Log.getStackTraceString(e)).toString());
        }

    }

    /**
     * Sends an object with "errorCode" and "errorMessage" keys through sendToClient, so it is also
     * dropped while not connected.
     */
    public void sendError(String code, String message) {
        try {
            JSONObject errorObject = new JSONObject();
            errorObject.put("errorCode", code);
            errorObject.put("errorMessage", message);
            sendToClient(errorObject);
        } catch (JSONException e) {
            Log.e("NfcReader", new StringBuilder().append("Exception: ").append(Log.getStackTraceString(e)).toString());
        }
    }

    /**
     * Receives the bound service's binder and wraps it for sending. NFC availability is checked
     * here because sending errors needs remoteMessenger.
     */
    public class NfcServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteMessenger = new Messenger(service);
            ReadNfcTagService.this.bound = true;
            if (nfcAdapter == null) {
                // The error is sent before stopSelf while remoteMessenger is set, so it can reach
                // the client.
                sendError("404", getText(R.string.no_nfc).toString());
                stopSelf();
            } else if (!nfcAdapter.isEnabled()) {
                sendError("403", getText(R.string.nfc_disabled).toString());
                stopSelf();
            }
            if (nfcAdapter != null && eventSourceId != -1) {
                Bundle options = new Bundle();
                // The system checks every 250 ms whether the tag is still in the field.
                // FLAG_READER_NO_PLATFORM_SOUNDS silences the system sound on discovery.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                nfcAdapter.enableReaderMode(ClientProxy.getInstance().host, ReadNfcTagService.this, NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NFC_F |
                        NfcAdapter.FLAG_READER_NFC_V |
                        NfcAdapter.FLAG_READER_NFC_BARCODE |
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, options);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Afterwards sendToClient drops messages, and onDestroy skips unbindService.
            remoteMessenger = null;
            ReadNfcTagService.this.bound = false;
        }
    }
}
