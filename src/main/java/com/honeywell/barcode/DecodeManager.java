/*
 * Wraps a native barcode decoder behind a process-wide instance: getInstance creates it on first
 * use, the constructor loads the engine from the app's files directory, and destroyInstance tears
 * it down and clears the slot. activateDecoder activates the engine, creates the decoder and
 * applies default settings. decode then runs the engine on one image and reads each result back by
 * index, building a BarcodeResult with data, length, time, corner quad, symbology ids and a name
 * from getSymbologyName. Failures are logged through ExceptionLogger rather than thrown to the
 * caller.
 */
package com.honeywell.barcode;

import android.content.Context;

import barcode2.BarcodeResult;
import barcode2.CornerQuad;

import logging.ExceptionLogger;

public class DecodeManager {

    /**
     * Shared slot read and written by getInstance and destroyInstance.
     */
    public static DecodeManager instance;
    public Context context;
    /**
     * When false, decode returns an empty array without calling the engine.
     */
    public boolean enabled = true;
    /**
     * Holds the value returned by local file activation, which activateDecoder returns on success.
     */
    public int resultCount = 0;
    public final NativeDecoder engine = new NativeDecoder();

    /**
     * The decoder engine is loaded before any of its methods is called. A failure is only logged,
     * and the instance is still returned.
     */
    public DecodeManager(Context context) {
        try{
            this.context = context;
            LoadDecoder(context, context.getFilesDir().getAbsolutePath());
        }catch (Exception e){
            ExceptionLogger.logException(e);
        }
    }

    public static void destroyInstance() {
        try{
            // Destroy runs before release, and clearing instance makes the next getInstance build
            // and load a fresh manager.
            if(instance != null) {
                instance.DestroyDecoder();
                instance.ReleaseDecoder();
                instance = null;
            }
        }catch (Exception e){ 
            ExceptionLogger.logException(e);  
        }
    }

    private int CreateDecoder(int m, int reserve) { return engine.createDecoder(m, reserve); }
    private void DestroyDecoder() { engine.destroyDecoder(); }
    public void SetMaxResults(int maxResults) { engine.setMaxResults(maxResults); }
    public int SetProperty(int prop_name, int prop_value) { return engine.setProperty(prop_name, prop_value); }
    public int SetStringProperty(int prop_name, byte[] prop_value) { return engine.setStringProperty(prop_name, prop_value); }
    private int DecodeImage(byte[] pixels, int width, int height, int imgFormat) { return engine.decodeImage(pixels, width, height, imgFormat); }
    public int GetLength(int rs) { return engine.getLength(rs); }
    public int[] GetBounds(int rs) { return engine.getBounds(rs); }
    public byte[] GetResultByteData(int rs) { return engine.getResultByteData(rs); }
    public double GetDecodeTime(int rs) { return engine.getDecodeTime(rs); }
    public long[] GetSymIds(int resultIndex) { return engine.getSymIds(resultIndex); }
    private int LoadDecoder(Context context, String dllPath) { return engine.loadDecoder(context, dllPath); }
    private int ReleaseDecoder() { return engine.releaseDecoder(); }
    private int LocalFileActivation(Context context, byte[] ps, byte[] activationKey) { return engine.localFileActivation(context, ps, activationKey); }

    public static DecodeManager getInstance(Context context) {
        // The context is used only when no instance exists; later calls return the existing one
        // whatever context is passed.
        if (instance == null) {
            instance = new DecodeManager(context);
        }
        return instance;
    }

    public final String getSymbologyName(long id, long subId) {

        String name = new String("Undefined");

        // Primary ids are compared in order and the first match wins; an unmatched id keeps
        // "Undefined", e.g. 32776 (32768 + 8) is reported as RSS-14.
        if (id == 4) {
            name = new String("UPC/EAN/JAN");
        } else if (id == 8) {
            name = new String("Australia Post");
        } else if (id == 128) {
            name = new String("Planet");
        } else if (id == 8192) {
            name = new String("Postnet");
        } else if (id == 131072) {
            name = new String("Japan Post");
        } else if (id == 2097152) {
            name = new String("Royal Mail 4 State Customer Code(British Post)");
        } else if (id == 2097153) {
            name = new String("KIX Code");
        } else if (id == -2147483648) {
            name = new String("UPU");
        } else if (id == 32) {
            name = new String("Code 39");
        } else if (id == 64) {
            name = new String("Codabar");
        } else if (id == 16) {
            name = new String("Code 128");
        } else if (id == 262144) {
            name = new String("Code 93");
        } else if (id == 268435456) {
            name = new String("Code 11");
        } else if (id == 512) {
            name = new String("Interleaved 2 of 5");
        } else if (id == 4194304) {
            name = new String("Straight 2 of 5(with two bar start/stop codes)");
        } else if (id == 4194305) {
            name = new String("Straight 2 of 5(with three bar start/stop codes)");
        } else if (id == 67108864) {
            name = new String("Pharmacode");
        } else if (id == 8388608) {
            name = new String("MSI Plessey");
        } else if ((id == 32768) || (id == (32768 + 8))) {
            name = new String("RSS-14");
        } else if (id == (32768 + 16)) {
            name = new String("RSS-14 Stacked");
        } else if (id == (32768 + 1)) {
            name = new String("RSS Expanded");
        } else if (id == (32768 + 2)) {
            name = new String("RSS Expanded Stacked");
        } else if (id == (32768 + 4)) {
            name = new String("RSS Limited");
        } else if (id == 256) {
            name = new String("Data Matrix");
        } else if (id == 524288) {
            name = new String("Aztec Code");
        } else if (id == 16384) {
            name = new String("QR code");
        } else if (id == 2048) {
            name = new String("MaxiCode");
        } else if (id == 4096) {
            name = new String("PDF417");
        } else if (id == 33) {
            name = new String("Codablock A");
        } else if (id == 17) {
            name = new String("Codablock F");
        }

        // the secondary identifier is only consulted when no primary one is set
        if (id == 0 && subId == (int) subId) {
            switch ((int) subId) {
                case 1:
                    name = new String("Matrix 2 of 5");
                    break;
                case 2:
                    name = new String("Telepen");
                    break;
                case 4:
                    name = new String("NEC 2 of 5");
                    break;
                case 8:
                    name = new String("Trioptic");
                    break;
                case 16:
                    name = new String("OCR");
                    break;
                case 64:
                    name = new String("Hong Kong 2 of 5");
                    break;
                case 4096:
                    name = new String("Infomail");
                    break;
                case 16384:
                    name = new String("Korea Post");
                    break;
                case 32768:
                    name = new String("Han Xin Code");
                    break;
                case 65536:
                    name = new String("Canadian Post");
                    break;
                case 4194304:
                    name = new String("Grid Matrix");
                    break;
                case 8388608:
                    name = new String("DotCode");
                    break;
                default:
                    break;
            }
        }

        return name;
    }


    public int activateDecoder(String ps, byte[] activationKey) {
        try{
            // The string is copied with one extra zero byte as terminator, e.g. "ab" becomes the
            // three bytes 'a', 'b', 0; getBytes uses the platform default charset.
            byte[] psString = ps.getBytes();
            byte[] pspString = new byte[psString.length + 1];
            System.arraycopy(psString, 0, pspString, 0, psString.length);
            pspString[psString.length] = 0;
            resultCount = LocalFileActivation(context, pspString, activationKey);
            boolean result = false;
            try {
                int errCode = CreateDecoder(0, 0);
                // Creation counts as successful only when the engine returns exactly 1, and only
                // then are the default settings applied.
                result = (errCode == 1);
                if (result) {
                    // default decoder configuration
                    this.SetMaxResults(10);
                    this.SetProperty(0x1a003004, 0);

                    this.SetProperty(0x1a021002, 0x00000006);

                    byte[] prefix = new byte[7];
                    prefix[0] = 0x1;
                    prefix[1] = 0x3;
                    prefix[2] = 0x8;
                    prefix[3] = 0xf;
                    prefix[4] = 0x2;
                    prefix[5] = 0x14;
                    prefix[6] = 0x0;
                    this.SetStringProperty(0x9a02d002, prefix);

                    this.SetProperty(0x1b02d003, 0x1);
                    this.SetProperty(0x1a001011, 0x0);
                    this.SetProperty(0x1a001012, 0x0);
                }
            } catch (Exception ex) {
                ex.getMessage();
            }

            // 0 signals failure; an exception from CreateDecoder leaves result false, while one
            // thrown during the settings keeps it true and the activation value is returned.
            if (!result)
                return 0;

            return resultCount;
        }catch(Exception ex){
            ExceptionLogger.logException(ex);
            return 0;
        }
    }

    public BarcodeResult[] decode(byte[] image, int width, int height, int imageFormat) {

        BarcodeResult[] nativeResult = new BarcodeResult[0];

        try {
            if (!enabled) {
                return nativeResult;
            }

            // The engine returns the number of results; this local count shadows the field
            // resultCount, which stays unchanged.
            int resultCount = DecodeImage(image, width, height, imageFormat);
            nativeResult = new BarcodeResult[resultCount];

            for (int i = 0; i < resultCount; i++) {

                // Every getter is queried with the same result index i.
                final byte[] barcode = this.GetResultByteData(i);
                final int length = this.GetLength(i);
                final Double time = this.GetDecodeTime(i);
                final int[] position = this.GetBounds(i);
                final CornerQuad cq = new CornerQuad(position, width, height);
                // The id array is read at indexes 0 and 1 as primary and secondary id for the
                // name, and is also kept whole in the result.
                final long[] typeId = this.GetSymIds(i);
                String symbologyName = this.getSymbologyName(typeId[0], typeId[1]);

                nativeResult[i] = new BarcodeResult(barcode, length, symbologyName, time, cq, typeId);
            }

        }catch(Exception ex){

            // If any step throws, the array built so far is returned, so slots from the failing
            // index on stay null.
            ExceptionLogger.logException(ex);
        }

        return nativeResult;
    }

}
