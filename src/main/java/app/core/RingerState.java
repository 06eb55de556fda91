/*
 * Answers two questions about the ringer mode, read from AudioManager on each call; in vibrate
 * mode both methods return false.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;

public class RingerState
{
	public Context context;

	public RingerState(Context context)
	{
		this.context = context;
	}

	public boolean isRingerNormal()
	{
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}

	public boolean isSilentMode()
	{
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
	}
}
