package com.radaee.pdf;

import android.content.Context;

/**
 * Stand-in for the Radaee PDF library's global state (the library is a renderer and not served):
 * nothing to set up, and no temporary files to remove.
 */
public class Global {

    public static boolean initialized;

    public static void Init(Context context) {
        initialized = true;
    }

    public static void RemoveTmp() {
    }
}
