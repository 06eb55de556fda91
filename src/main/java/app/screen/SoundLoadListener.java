/*
 * Load-complete listener that ScreenManager sets on its sound pool before loading its five sounds.
 */
package app.screen;

import android.media.SoundPool;

public class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public SoundLoadListener(final ScreenManager host) {
    }

    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }
}
