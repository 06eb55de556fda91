/*
 * Shows a configured link as an underlined message and hands the link to an external app for
 * YouTube, video and PDF links. The constructor builds a layout that depends on orientation and
 * then calls onFinish. onFinish clears old views, resolves the link with resolveUrl and picks a
 * branch by link kind. In portrait those three kinds are only shown as text, while in landscape
 * they open right away through openExternal. Tapping the underlined text runs onClick, which
 * clears the message and calls openExternal. The url and urlValid fields carry the resolved link
 * between these methods.
 */
package app.questions;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.files3.FileUtils;
import app.imagecodec.ColorUtils;
import app.screen.AbstractScreen;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import lorvemex.Named;
import links.LinkUtils;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import formdata.MapDataSource;

public abstract class WebScreenView extends QuestionView implements FinishListener, TriggerListener, RunListener, DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * The question cast to Named, whose name holds the link text. The cast throws
     * ClassCastException for a source that is not Named.
     */
    public final Named data;
    public final AbstractScreen callbacks;
    /**
     * Set by resolveUrl to the link after rewriting or local path resolution. It is never null
     * once resolveUrl has run.
     */
    public String url;
    public boolean urlValid = false;
    public ViewGroup container;
    public TextView errorView;
    public TextView messageView;
    public TextView urlView;
    public ProgressDialog dialog;

    public WebScreenView(android.view.View parent, MapDataSource data, boolean createHeader, AbstractScreen parentScreen, Refreshable statusBar, StartupDelegate eventSink, AbstractScreen containerScreen) {
        super(parent, data, createHeader, parentScreen, statusBar, eventSink);
        this.data = (Named) data;
        this.callbacks = containerScreen;
        // portrait is inherited. In portrait the attachment bar goes inside the new container; in
        // landscape the header bar is added before the container.
        if (portrait) {
            addView(container = app.ui2.StyleDrawables.createMainLayout(getContext()));
            addAttachmentBar(this.data, container);            
        } else {
            createHeaderBar(this.data);
            addView(container = app.ui2.StyleDrawables.createSimpleContentLayout());
        }
        
        // Runs the first resolve-and-show pass so the link appears as soon as the view is built.
        // container must already exist here, because every message branch adds views to it.
        onFinish();
        setContentDescription("WebScreenView");
    }
    
    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onFinish() {
        // Clears any previous message so that a repeated onFinish call does not stack views.
        removeViews();
        
        if (data.isConfigured()) {
            resolveUrl();
            
            // The YouTube test comes first, so a YouTube link that also looks like a video or PDF
            // link takes this branch.
            if (urlValid && url.contains("youtube")) {
                showMessage("Youtube", true);
                if (!portrait) openExternal();
            } else if (urlValid && LinkUtils.isVideoLink(url)) {
                if (LinkUtils.isLocalFile(url) && FileUtils.fileExists(url.substring(7))) {
                    showMessage("Video", true);
                    if (!portrait) openExternal();
                } else {
                    showMessage("The provided link is pointing to a file that does not exist.", false);
                }
            } else if (urlValid && LinkUtils.isPdfLink(url)) {
                // PDF links pass when they are remote, or when they are local and the file exists.
                if (!LinkUtils.isLocalFile(url) || FileUtils.fileExists(url.substring(7))) {
                    showMessage("PDF", true);
                    if (!portrait) openExternal();
                } else {
                    showMessage("The provided link is pointing to a file that does not exist.", false);
                }
            } else if (!urlValid) {
                // An empty link shows nothing. Only a non-empty link that failed validation gets
                // the validation message.
                if (!StringUtils2.isEmpty(url)) {
                    showMessage(resources.getText("validation-error-url"), true);
                }
            } else {
                // What remains is a valid link of another kind. openExternal launches nothing for
                // such a link and returns false.
                openExternal();
            }
        }
    }

    @Override
    public void applyLayout(ScreenSize size) { }
    
    @Override
    public void onAttached() {
    }
    
    public void showNotice(String msg) {
        // The notice view is built only on the first call. removeViews detaches errorView but
        // keeps the reference, so later calls add no view and keep the first text.
        if (errorView == null) {
            errorView = new TextView(getContext());
            errorView.setText(msg);
            ViewStyles.setInnerPadding(errorView);
            ViewStyles.applyTextStyle(errorView, data.getTextStyle());
            container.addView(errorView);
        }
    }
    
    public void showMessage(String msg, boolean clickable) {
        removeViews();
        
        messageView = app.ui2.StyleDrawables.createTextView();
        ViewStyles.setInnerPadding(messageView); 
        ViewStyles.applyTextStyle(messageView, data.getTextStyle());
        messageView.setText(msg);
        container.addView(messageView);
        
        SpannableString content = null;
	    
	    if (LinkUtils.isLocalFile(url)) {
	        content = new SpannableString(url.replace("file://mnt/", "file://"));
	    } else {
	        content = new SpannableString(url);
	    }
	    
        // Underlines the whole link text. An empty url gives a zero-length span.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        
        urlView = app.ui2.StyleDrawables.createTextView();
        urlView.setText(content);
        ViewStyles.setInnerPadding(urlView); 
        ViewStyles.applyTextStyle(urlView, data.getTextStyle());
        // Without clickable, the link is shown but tapping it does nothing, as for the
        // file-not-found messages.
        if (clickable) {
            urlView.setOnClickListener(this);
        }
        container.addView(urlView);
    }
    
    @Override
    public Object getEventData() { return null; }
    @Override
    public void onClose() { }
    @Override
    public void onOpen() { }
    @Override
    public void onRefresh() { }
    public boolean isLoading() {
        return false;
    }
    @Override
    public void onCancel(DialogInterface dialog) { 
        // Cancelling the dialog leaves a clickable link, so the link can still be opened
        // externally.
        showMessage(resources.getText("webview-canceled-loading"), true);
    }
    
    public boolean openExternal() {
        // Returns true for an empty link and for every handled kind, even when no app was found.
        // false means the link matched none of YouTube, video or PDF.
        if (StringUtils2.isEmpty(url)) {
            return true;
        } else if (url.contains("youtube")) {
            Intent browserIntent0 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ClientProxy.getInstance().host.startActivity(browserIntent0);
            } catch (ActivityNotFoundException e) {
                showNotice("The current media format is not supported on your device, please download and install the Youtube app.");
            }
            return true;
        } else if (LinkUtils.isVideoLink(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only MP4 and 3GP get an explicit data URI and MIME type. For other video links the
            // intent carries neither.
            if (LinkUtils.isMp4(url)) {
                intent.setDataAndType(Uri.parse(url), "video/mp4");
            } else if (LinkUtils.is3gp(url)) {
                intent.setDataAndType(Uri.parse(url), "video/3gp");
            }
            
            // A missing handler app is caught and shown as a notice instead of propagating.
            try {
                ClientProxy.getInstance().host.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showNotice("The current media format is not supported on your device, please download and install a suitable app to play videos.");
            }
            return true;
        } else if (LinkUtils.isPdfLink(url)) {
            Intent browserIntent0 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ClientProxy.getInstance().host.startActivity(browserIntent0);
            } catch (ActivityNotFoundException e) {
                showNotice("The current media format is not supported on your device, please download and install a suitable PDFViewer app.");
            }
            return true;
        }
        return false;
    }
    
    @Override
    public void onClick(View v) {
        // Only taps on the link view react, because the message and notice views have no listener.
        if (v != null) {
            if (v.equals(urlView)) {
                removeViews();
                openExternal();
            }
        }
    }

    public void resolveUrl() {
        // A null or empty name becomes "", which later marks the link invalid without showing any
        // message.
        url = data.getName();
        if (StringUtils2.isEmpty(url)) url = "";
        String link = url;
        // Remote office documents are shown through the Google Docs viewer
        if (!StringUtils2.isEmpty(link) 
                && ((link.startsWith("http://") || link.startsWith("https://"))
                && (
                        link.endsWith("pdf") || 
                        link.endsWith("ppt") || 
                        link.endsWith("doc") || 
                        link.endsWith("docx")
                ))) {
                url = "https://docs.google.com/viewer?url=" + url;     
        } else if (LinkUtils.isLocalFile(url)) {
            try {
                url = LinkUtils.resolveLocalPath(url);
            } catch (Exception ioe) {
                // If resolving fails, url keeps its unresolved form. The failure is reported as
                // error 297 for screen type 12 and 298 for type 32, and is not reported for any
                // other type.
                byte type = (byte) data.getScreenType();
                if (type == 12) {
                    eventSink.reportException(new AppException((short) 297, ioe.getMessage(), (byte) 2, data.getId()));
                } else if (type == 32) {
                    eventSink.reportException(new AppException((short) 298, ioe.getMessage(), (byte) 2, data.getId()));
                }
            }
        }
        
        try {
            // Any exception from the check counts as invalid, so validation never throws out of
            // resolveUrl.
            if (!StringUtils2.isEmpty(url) && isLoadableUrl(url)) {
                urlValid = true;
            } else {
                urlValid = false;
            }
        } catch (Exception ex) {
            urlValid = false;
        }
    }
    
    public boolean isLoadableUrl(String url3) {
        // File URLs are accepted without checking that the file exists. http and https links
        // depend on ColorUtils.isReachable, and every other scheme is rejected.
        if (URLUtil.isFileUrl(url3)) {
            return true;
        } else if (URLUtil.isHttpUrl(url3) || URLUtil.isHttpsUrl(url3)) {
            return ColorUtils.isReachable(url3);
        }
        return false;
    }
    
    public void removeViews() {
        // A view may not exist yet, hence the null checks. The references are kept after removal.
        if (errorView != null) {
            container.removeView(errorView);
        }
        if (messageView != null) {
            container.removeView(messageView);
        }
        if (urlView != null) {
            container.removeView(urlView);
        }
    }
    
    public void dismissDialog() {
        // Posting runs the dismissal on the UI thread through the view's message queue, so this
        // method can be called from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
