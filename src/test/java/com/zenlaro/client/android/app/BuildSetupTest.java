package com.zenlaro.client.android.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.image.PcxEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's set-up: resources linked by aapt resolve through R, and the project's classes run. */
@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {

    @Test
    public void resourceResolvesAndProjectCodeRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Zenlaro", context.getString(R.string.app_name));

        byte[] pcx = PcxEncoder.encode(new byte[3 * 16 * 2], 16, 2);
        assertEquals(10, pcx[0]);
        assertEquals(16 - 1, pcx[8]);
    }
}
