/*
 * Question view that shows a video attachment: onFinish tears down any previous player and
 * resolves the document reference into either a playable Uri (a stream, or an existing local or
 * embedded file) or a remote URL. A remote URL is fetched by a DownloadTask that uses this view as
 * its DownloadSource, writing into the temp file from createDownloadFile and updating the dialog
 * through onProgress; onComplete then points videoUri at that file and calls startPlayback.
 * startPlayback inflates the player and controller, places them in a fresh centered container and
 * opens the media, and onPrepared starts it and resumes any position saved by onBeforeLoad.
 * Cancel, error and dispose paths dismiss the progress dialog and stop the player.
 */
package app.screen2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.video.FensterVideoView;
import com.zenlaro.client.android.ui.video.SimpleMediaFensterPlayerController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import app.client.ClientProxy;
import formdata.MapDataSource;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.files3.DownloadTask;
import app.files3.DownloadTask.DownloadSource;
import app.files3.FileUtils;
import app.io.ConnectionInfo;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import lorvemex.Proxied;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import media.control.EventSource;

public class VideoDocumentView extends QuestionView implements FinishListener,
        TriggerListener,
        RunListener,
        DownloadSource, DialogInterface.OnCancelListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, MediaPlayer.OnPreparedListener, EventSource {

    public static final String TAG = VideoDocumentView.class.getSimpleName();

    // the internally used player engine
    public FensterVideoView videoView;
    // the media controller
    public SimpleMediaFensterPlayerController videoController;
    public ViewGroup rootLayout;
    public TextView messageText;
    public TextView errorText;
    public TextView linkText;
    public ProgressDialog progressDialog;
    /**
     * Source handed to the player; null means there is nothing to play. Set by onFinish for direct
     * sources and by onComplete after a download.
     */
    public Uri videoUri = null;

    /**
     * Non-null only for remote references; startPlayback and createDownloadFile then treat the
     * video as a download and take the temp file's extension from this URL's path.
     */
    public URL downloadUrl = null;
    /**
     * Download status heading, kept so onProgress can put it above each new progress value.
     */
    public String statusText;

    /**
     * Running download, kept so onCancel and onDispose can cancel it.
     */
    public AsyncTask<DownloadSource, Integer, Void> downloadTask;
    public ScreenSize screenConfig;
    /**
     * Position saved by onBeforeLoad; -1 means none, and onPrepared seeks to it once and then
     * resets it.
     */
    public int resumePosition = -1;

    /**
     * The data source cast to Proxied; the constructor needs the passed data to implement it,
     * otherwise the cast throws ClassCastException.
     */
    public final Proxied proxied;
    /**
     * Wrapper holding the player and its controller; it is created by startPlayback and removed
     * again by onFinish.
     */
    public RelativeLayout videoContainer;

    public VideoDocumentView(
            View callbacks,
            MapDataSource data,
            boolean portrait,
            AbstractScreen parent,
            Refreshable refreshable,
            StartupDelegate startup,
            ScreenSize screenConfig) {
        super(callbacks, data, portrait, parent, refreshable, startup);
        this.proxied = (Proxied) data;
        this.screenConfig = screenConfig;

        // the default orientation is horizontal, since we need things to show in vertical order
        setOrientation(VERTICAL);

        rootLayout = this;

        // Portrait layouts get the attachment bar, other layouts the header bar instead.
        if (this.portrait) {
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // the attachment bar with the files
            addAttachmentBar(proxied, rootLayout);
        } else {
            // This sets the inherited rootView's params, not those of rootLayout.
            rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            createHeaderBar(proxied);
        }
        // question text
        addQuestionText(proxied.getQuestionText(), rootLayout);

        // Runs the same setup used for a retry, so the media is resolved and either started or
        // downloaded while the view is being constructed.
        onFinish();
        setContentDescription("VideoScreenView");
    }

    @Override
    public void onAttached() {
        // just ignore
    }

    @Override
    public void onComplete() {
        // now the file was downloaded, let's have a look
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // createDownloadFile yields the same path getOutputFile handed out, since both derive it
        // from downloadUrl; a failure here or while starting playback is reported as a download
        // error.
        try {
            videoUri = Uri.parse(createDownloadFile().getAbsolutePath());
            // from now on I am treated like a local file
            startPlayback();

        } catch (Exception e) {
            reportDownloadError(e);
        }
    }

    @Override
    public Object getEventData() {
        return null;
    }

    public void onBeforeLoad() {
        if (videoView != null) {
            // Saved so a later onPrepared can seek back to where playback was.
            resumePosition = videoView.getCurrentPosition();
            videoView.isPlaying();

        }
    }

    @Override
    public void applyLayout(ScreenSize screenConfig) {
        this.screenConfig = screenConfig;
        if (videoView != null) {
            // update layout part
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(params);
            invalidate();
        }

    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public void onOpen() {
        // nothing here
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDetached() {
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onFinish() {
        // Resetting first means a reference that fails to resolve leaves nothing to play or
        // download.
        videoUri = null;
        downloadUrl = null;
        resumePosition = -1;
        // closing active stuff
        if (videoContainer != null) {
            // The player is stopped and released only while it is playing, but it is always
            // detached and dropped here so the next startPlayback inflates a fresh one.
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                    videoView.releasePlayer(false);
                    videoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                    videoView.invalidate();
                }
                videoContainer.removeView(videoView);
                videoView = null;
                rootLayout.removeView(videoContainer);
            }
        }
        // These views are removed so showError and showMessageWithLink can add them again, since
        // addView rejects a view that already has a parent.
        if (messageText != null)
            rootLayout.removeView(messageText);
        if (errorText != null)
            rootLayout.removeView(errorText);
        if (linkText != null)
            rootLayout.removeView(linkText);
        // now check the state and the contents of the attachment
        if (proxied.hasDocument()) {
            try {
                String refer = proxied.getDocumentReference();
                if (!StringUtils2.isEmpty(refer)) {
                    // Stream URLs play directly, remote URLs are downloaded first, and local or
                    // embedded files play only if they exist; any other kind leaves both fields
                    // null, so startPlayback does nothing.
                    if (proxied.isStreamUrl())
                        videoUri = Uri.parse(refer);
                    else if (proxied.isRemoteUrl())
                        downloadUrl = new URL(refer);
                    else if (proxied.isLocalFile() || proxied.isEmbeddedFile()) {
                        // A missing file shows an error and reports an AppException instead of
                        // setting videoUri.
                        if (!FileUtils.fileExists(refer)) {
                            // file not found maybe it was deleted
                            showError(resources.getText("document-invalid-reference")
                                    + ": " + proxied.getDocumentReference());
                            // report exception
                            AppException e = new AppException(
                                    (short) 295,
                                    "InvalidDocumentReference: File " + proxied.getDocumentReference()
                                            + " not exists.", null, (byte) 2);
                            eventSink.reportException(e);
                        } else {
                            videoUri = Uri.parse(refer);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while resolving, such as a malformed remote URL, is shown and
                // reported the same way as a missing file.
                showError(resources.getText("document-invalid-reference")
                        + ": " + proxied.getDocumentReference());
                // report exception
                AppException ex = new AppException(
                        (short) 295,
                        "InvalidDocumentReference: " + e.getMessage(), null, (byte) 2);
                eventSink.reportException(ex);
            }

            // With a download URL a progress dialog with a cancel command is opened and the
            // download starts on the shared thread pool with this view as its source; otherwise
            // playback starts at once.
            if (this.getDownloadURL() != null) {
                statusText = resources.getText("document-downloading");

                progressDialog = ProgressDialog.create(
                        statusText + "\n ",
                        resources.getText("command-cancel"), this,
                        proxied);

                downloadTask = new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

            } else {
                startPlayback();
            }
        }
    }

    /**
     * Creates the message and link views on first use, then adds both to the root; callers must
     * make sure they are not attached yet, which onFinish does by removing them.
     */
    public final void showMessageWithLink(String message, String urlText, boolean enableCancel) {
        if (messageText == null) {
            messageText = StyleDrawables.createTextView();
            ViewStyles.setInnerPadding(messageText);
            ViewStyles.applyTextStyle(messageText, proxied.getTextStyle());
        }
        messageText.setText(message);
        rootLayout.addView(messageText);
        // create or update the link text
        SpannableString content = new SpannableString(urlText);
        // The underline spans the whole link text, from its first to its last character.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        if (linkText == null) {
            linkText = StyleDrawables.createTextView();
            ViewStyles.setInnerPadding(linkText);
            ViewStyles.applyTextStyle(linkText, proxied.getLinkStyle());
        }

        linkText.setText(content);
        // Only when enabled does tapping the link reach onClick, which reruns onFinish as a retry.
        if (enableCancel)
            linkText.setOnClickListener(this);
        rootLayout.addView(linkText);
    }

    /**
     * Builds the temp file name from the download URL's path: /media/Clip.MP4 gives tmpvideo.mp4,
     * while /a.b/clip gives plain tmpvideo because its last dot comes before the last slash.
     */
    public final File createDownloadFile() throws Exception {
        File cache = getContext().getExternalCacheDir();
        String name = "tmpvideo";
        String tmp = getDownloadURL().getPath();
        String extension = "";
        if (!StringUtils2.isEmpty(tmp)) {
            int index = tmp.lastIndexOf(".");
            // index > 0 also ignores a path whose only dot is its first character.
            if (index > 0 && index > tmp.lastIndexOf("/"))
                extension = tmp.substring(index, tmp.length())
                        .toLowerCase();
        }
        name += extension;
        File file = new File(cache, name);
        // Accepts only a path containing the app's package name, as the external cache path does;
        // otherwise it throws with a message asking for external storage.
        if (!file.getAbsolutePath().contains(getContext().getPackageName()))
            throw new Exception(
                    "Client requires external SDCARD to download external documents from the internet.");
        return file;
    }

    public final void reportDownloadError(Exception e) {
        // Wraps the failure together with the document reference and hands it to the event sink;
        // nothing is shown on screen here.
        AppException ex = new AppException(
                (short) 295,
                "Error on downloading file from " + proxied.getDocumentReference()
                        + ": " + e.getMessage());
        eventSink.reportException(ex);
    }

    public final void startPlayback() {
        // skip blocks playback when an earlier download left an empty temp file behind.
        boolean skip = false;
        if (this.getDownloadURL() != null) {
            try {
                File tmp = createDownloadFile();
                // An existing zero-byte file means the download produced nothing; the message
                // offers the reference as a retry link, and the exception thrown here is caught
                // just below so it is reported like any other download error.
                if (tmp.exists() && tmp.length() == 0) {
                    skip = true;
                    showMessageWithLink(
                            resources.getText("document-download-failed"),
                            proxied.getDocumentReference(), true);
                    throw new Exception("Error accessing temporary file: "
                            + tmp.getAbsolutePath());
                }
            } catch (Exception e) {
                reportDownloadError(e);
            }
        }

        if (videoUri != null && !StringUtils2.isEmpty(videoUri.toString())
                && !skip) {

            // The player is inflated only when none exists; onFinish clears it, so a retry builds
            // a new one.
            if (videoView == null) {
                try {
                    RelativeLayout relativeLayout = (RelativeLayout) ClientProxy
                            .getInstance()
                            .getLayoutInflater()
                            .inflate(R.layout.video_view_main, null);
                    videoView = (FensterVideoView) relativeLayout
                            .findViewById(R.id.play_video_texture);
                    videoController = (SimpleMediaFensterPlayerController) relativeLayout
                            .findViewById(R.id.play_video_controller);
                    videoController
                            .setCustomizationColors(proxied.getPlayerColors());

                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    videoView.setLayoutParams(params);

                    // The freshly inflated view has not been measured yet, so the listener below
                    // sizes the controller again once the video has real dimensions.
                    videoController.setLayoutParams(new RelativeLayout.LayoutParams(videoView.getMeasuredWidth(),
                            videoView.getMeasuredHeight()));
                    final FensterVideoView measuredView = videoView;
                    final SimpleMediaFensterPlayerController sizedController = videoController;
                    measuredView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Zero-size layout passes are ignored and the listener stays
                                    // registered until a positive size arrives, then it removes
                                    // itself so the resize happens once.
                                    if (measuredView.getMeasuredWidth() <= 0
                                            || measuredView.getMeasuredHeight() <= 0)
                                        return;
                                    measuredView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                    sizedController.setLayoutParams(new RelativeLayout.LayoutParams(
                                            measuredView.getMeasuredWidth(), measuredView.getMeasuredHeight()));
                                }
                            });
                    // The controller follows the view's play state, while key presses and taps go
                    // to KeyNavListener and VideoClickListener.
                    videoController.setVisibilityListener(this);
                    videoView.setMediaController(videoController);
                    videoView.setOnPlayStateListener(videoController);
                    videoView.setViewWidth(screenConfig.width);
                    videoView.setOnKeyListener(new KeyNavListener(this));
                    videoView.setOnClickListener(new VideoClickListener(this));

                } catch (Exception e) {
                    Log.e(TAG, "xception in _initVideo " + e.getMessage());
                }
            }
            try {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                videoView.setLayoutParams(params);

                videoContainer = new RelativeLayout(this.getContext());
                videoContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                videoContainer.setGravity(Gravity.CENTER);

                ((ViewGroup) videoView.getParent()).removeView(videoView);
                ((ViewGroup)videoController.getParent()).removeView(videoController);
                videoContainer.addView(videoView);
                videoContainer.addView(videoController);
                rootLayout.addView(videoContainer);

                videoView.setKeepScreenOn(true);
                videoUri.getPath();
                // hand the source over to the player and open it from the start
                videoView.mediaUri = videoUri;
                videoView.mediaHeaders = null;
                videoView.startPosition = 0;
                videoView.openMedia();
                videoView.requestLayout();
                videoView.invalidate();
                videoView.requestFocus();
                videoView.start();

            } catch (Exception e) {
                // Exceptions here are caught without showing or reporting anything.
                e.toString();
            }
        }
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    public final void showError(String message) {
        // One error view is reused; like the message views it has to be detached before it is
        // shown again, which onFinish takes care of.
        if (errorText == null) {
            errorText = StyleDrawables.createTextView();
            ViewStyles.setInnerPadding(errorText);
            ViewStyles.applyTextStyle(errorText, proxied.getTextStyle());
        }
        errorText.setText(message);
        rootLayout.addView(errorText);
    }

    @Override
    public void onProgress(int currentProgress) {
        // Updates only while the dialog is visible; a non-negative value is a percentage, so 42
        // shows the status text over "42 %", while a negative value is shown as a size with a kB
        // suffix.
        if (progressDialog != null && progressDialog.isShowing()) {

            String progressNowAsString = "";
            if (currentProgress >= 0) {
                progressNowAsString = currentProgress + " %";
            } else {
                if (currentProgress < 0) {
                    int fileSizeInKB = -currentProgress / 102400;
                    progressNowAsString = fileSizeInKB + " kB";
                }
            }

            progressDialog.updateTitle(
                    this.statusText + "\n" + progressNowAsString,
                    null);
        }
    }

    @Override
    public URL getDownloadURL() {
        return downloadUrl;
    }

    @Override
    public FileOutputStream getOutputFile() {
        // On success hands the downloader a new, empty temp file, deleting any earlier one first;
        // on failure it reports the error and returns null.
        try {
            File output = createDownloadFile();
            if (output.exists())
                output.delete();
            output.createNewFile();
            return new FileOutputStream(output);
        } catch (Exception e) {
            reportDownloadError(e);
            return null;
        }
    }

    @Override
    public ConnectionInfo getProxySettings() {
        return proxied.getProxySettings();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) also interrupts the download thread; the message's link lets the user
        // restart through onClick and onFinish.
        downloadTask.cancel(true);
        showMessageWithLink(resources.getText("document-download-cancelled"),
                proxied.getDocumentLabel(), true);
    }

    @Override
    public void onClick(View v) {
        // Only the link view triggers a retry; clicks on any other view sent here are ignored.
        if (v != null && v.equals(linkText)) {
            onFinish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoView != null) {
            // After a configuration change, waits for the next layout pass, sizes the controller
            // to the video's new measured size and removes the listener after that first run.
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            videoView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            videoController
                                    .setLayoutParams(new RelativeLayout.LayoutParams(videoView
                                            .getMeasuredWidth(), videoView.getMeasuredHeight()));
                        }
                    });
        }
    }

    @Override
    public void onDispose() {
        // dismiss layout and progress dialog if there is still something to do
        try {
            // Clears the whole external cache directory, which holds the temp video; failures are
            // ignored.
            FileUtils.clearDirectory(getContext().getExternalCacheDir());
        } catch (Exception e) {
            // cannot cleanup
        }
        if (downloadTask != null)
            downloadTask.cancel(true);
        // Dialog and player work is posted to the view's queue so it runs on the UI thread after
        // the current call returns.
        this.post(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (videoView != null && videoView.isPlaying()) {
                    videoView.stopPlayback();
                    videoView.releasePlayer(false);
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.releasePlayer(false);
        }
        mp.reset();
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
        videoView.invalidate();
        showError(resources.getText("video-error-playing"));
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.getVideoWidth();
        mp.getVideoHeight();
        // update layout part
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);
        // Size updated
        mp.setOnVideoSizeChangedListener((mediaPlayer, width1, height1) -> {
            // now dismiss the progress dialog
            if (progressDialog != null)
                progressDialog.dismiss();
        });
        // Playback starts only if not already running, and a saved position is applied once, then
        // reset to -1 so later prepares do not seek again.
        if (!mp.isPlaying()) {
            mp.start();
            // in case we have to forward the playback
            if (resumePosition != -1) {
                mp.seekTo(resumePosition);
                resumePosition = -1;
            }
        }
    }
}
