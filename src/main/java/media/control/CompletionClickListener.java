/*
 * Adapts a MediaPlayer completion callback to dialog clicks: any button press calls the stored
 * listener's onCompletion with the stored player, and does nothing if listener is null.
 */
package media.control;

import android.content.DialogInterface;
import android.media.MediaPlayer;

public class CompletionClickListener implements DialogInterface.OnClickListener {
    public final MediaPlayer.OnCompletionListener listener;
    public final MediaPlayer player;

    public CompletionClickListener(MediaPlayer.OnCompletionListener listener, MediaPlayer player) {
        this.listener = listener;
        this.player = player;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCompletion(player);
        }
    }
}
