/*
 * Click listener for the video surface that, when a player exists, refreshes the controller, sizes
 * it to the video's measured bounds and shows it for 1500 milliseconds.
 */
package app.screen2;

import android.view.View;
import android.widget.RelativeLayout;

public class VideoClickListener implements View.OnClickListener {
    public final VideoDocumentView videoScreen;

    public VideoClickListener(VideoDocumentView videoView) {
        this.videoScreen = videoView;
    }
    public void onClick(View v) {
        if (videoScreen.videoController.getFensterPlayerObject() != null) {
            videoScreen.videoController.updateControls();
            // Sizing on each tap keeps the overlay aligned with the video even if its layout
            // changed since the last tap.
            videoScreen.videoController.setLayoutParams(new RelativeLayout.LayoutParams(videoScreen.videoView.getMeasuredWidth(),
                    videoScreen.videoView.getMeasuredHeight()));

            videoScreen.videoController.showFor(1500);
        }
    }
}
