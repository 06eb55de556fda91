/*
 * Captures a result code from the input method manager and lets the caller poll for it with a
 * bounded wait. The code starts at -1, meaning none yet, and onReceiveResult overwrites it.
 * getResult sleeps on the calling thread until the code arrives or the time runs out.
 */
package com.zenlaro.client.android.ui.util;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Receives the result of InputMethodManager.showSoftInput, for instance RESULT_HIDDEN when the
 * keyboard stayed hidden.
 */
public class IMMResult extends ResultReceiver {
    public int result = -1;

    public IMMResult() {
        // With no Handler, onReceiveResult runs on whichever thread delivers the result, not on
        // the main looper. A main thread blocked in getResult can therefore still receive it.
        super(null);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        result = resultCode;
    }

    /**
     * Waits up to 500 ms for the result to arrive; -1 if none came.
     */
    public int getResult() {
        try {
            // It checks in 100 ms steps, up to five sleeps. A result arriving after 230 ms is seen
            // after the third sleep, at 300 ms.
            for (int waited = 0; result == -1 && waited < 500; waited += 100) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and whatever result is present, possibly -1, is
            // returned at once.
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
