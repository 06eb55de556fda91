/*
 * Shows a document question screen that resolves the model's document reference into either a
 * download URL or a local path. URLs are fetched into a cache file behind a progress dialog, with
 * this view passed as the DownloadTask.DownloadSource. The file is then rendered in an embedded
 * viewer with a thumbnail strip, page label, search toolbar and draggable share button, or handed
 * to an external PDF app when the internal cache is off. onFinish is the reset-and-reload entry
 * point, used by the constructor and by a click on the link text. Every cache or copy file is
 * recorded in tempFiles so onComplete can trim them and onDispose can delete them.
 */
package app.screen2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;
import com.zenlaro.client.android.ui.pdf.PDFThumbView;
import com.zenlaro.client.android.ui.pdf.PDFViewer;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.questions.QuestionView;
import app.ui3.Refreshable;
import app.ui3.ProgressDialog;
import app.dispatch.StartupDelegate;
import app.screen.AbstractScreen;
import app.files3.DownloadTask;
import app.files3.FileUtils;
import app.files3.ConcealFileCipher;
import app.error.AppException;
import app.ui2.StyleDrawables;
import app.ui.util.ViewStyles;
import app.ui.util.ScreenSize;
import app.style.Point2;
import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.util3.StringUtils2;
import app.imagecodec.ColorUtils;
import app.io.ConnectionInfo;
import logging.Logger;
import formdata.MapDataSource;
import lorvemex.ProxySetting;
import headerbar.SwitchViewListener;
import app.pdfview.LinkEvent;
import app.pdfview.PageTarget;
import app.pdfview.SearchState;
import app.pdfview.ViewController;
import app.pdfview.PageRenderer;
import listeners.FinishListener;
import listeners.TriggerListener;
import listeners.RunListener;
import app.pdfevents.PdfViewEventListener;
import ui.search.SearchBarLayout;
import ui.search.SearchBarListener;

public class PdfScreenView extends QuestionView implements FinishListener, TriggerListener, RunListener,
													 DownloadTask.DownloadSource, DialogInterface.OnCancelListener,
													 SearchBarListener, SwitchViewListener, PdfViewEventListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * Log tag for every Log.e call in this view.
	 */
	public static final String TAG = PdfScreenView.class.getSimpleName();

	/**
	 * Read once from the model in the constructor; when false, onFinish never removes the toolbar
	 * from the container.
	 */
	public final boolean showToolbar;
	/**
	 * Chooses the app's internal cache directory and the embedded viewer when true, or the
	 * external cache directory and an external viewer app when false.
	 */
	public final boolean useInternalCache;

	public final ProxySetting viewModel;
	public Document document;
	public PDFViewer pdfViewer;
	public PDFThumbView thumbView;
	public TextView pageInfo;
	public LinearLayout toolbar;
	public RelativeLayout pdfLayout;
	public TextView statusText;
	public TextView linkText;
	public TextView errorView;
	/**
	 * Kept so onCancel and onDispose can cancel a running download.
	 */
	public AsyncTask<DownloadTask.DownloadSource, Integer, Void> downloadTask;
	public ProgressDialog progressDialog;
	/**
	 * Base text of the progress dialog; onProgress appends the current amount below it.
	 */
	public String progressMessage;
	/**
	 * Path of the file to display, set from a local reference or from the cache file after a
	 * download; it may be rewritten to the decrypted copy in loadDocument.
	 */
	public String localPath;
	/**
	 * Last non-empty query from the search bar; focusSearch does nothing while it is empty.
	 */
	public String searchQuery;
	/**
	 * Null unless the document reference is a URL, which is what decides between downloading and
	 * loading directly.
	 */
	public URL downloadUrl;

	/**
	 * Handles the delayed hide message: onPageChanged and onTouch remove any pending code 2
	 * message and post a new one 3000 ms later, so the thumbnails and page label hide three
	 * seconds after the last activity.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				if (thumbView.isShown()) {
					thumbView.setVisibility(INVISIBLE);
					pageInfo.setVisibility(INVISIBLE);
				}
			}
		}
	};
	/**
	 * Every cache file and external copy this view created, in creation order; onComplete deletes
	 * the oldest and onCancel the newest.
	 */
	public List<File> tempFiles = new ArrayList<File>();

	public ViewGroup container;

	/**
	 * Copy of the document in the app's files directory, made for the email intent and deleted in
	 * onDispose.
	 */
	public File shareFile;
	public boolean emailEnabled;
	/**
	 * Raw screen position of the last ACTION_DOWN on the email button, used on ACTION_UP to tell a
	 * tap from a drag.
	 */
	public float touchDownX;
	public float touchDownY;
	/**
	 * Offset between the finger and the button's top-left margins at ACTION_DOWN, so during a drag
	 * the button keeps the same spot under the finger.
	 */
	public int deltaX;
	public int deltaY;
	public ImageView sendEmailButton;

	/**
	 * Builds the layout for the current orientation and then calls onFinish, which starts loading
	 * the document straight away.
	 */
	public PdfScreenView(View mainHeader, MapDataSource mainData, boolean multiLineAnswer, AbstractScreen screen, Refreshable parentPage, boolean useInternalCache, StartupDelegate initialData) {
		super(mainHeader, mainData, multiLineAnswer, screen, parentPage, initialData);

		viewModel = (ProxySetting) mainData;
		this.showToolbar = viewModel.isToolbarShown();
		this.useInternalCache = useInternalCache;
		if (this.useInternalCache) {
			// The PDF library is only initialised when the embedded viewer will be used.
			Global.Init(ClientProxy.getInstance().host);
		}

		// Enable/disable email button
		emailEnabled = viewModel.getSettingValue(7);

		// In portrait this view itself holds the content; in landscape a header bar goes first and
		// the content goes into a separate main layout below it.
		if (portrait) {
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
			setOrientation(LinearLayout.VERTICAL);
			container = this;
			addAttachmentBar(viewModel, this);
		} else {
			createHeaderBar(viewModel);
			container = StyleDrawables.createMainLayout(getContext());
			container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
			addView(container);
		}

		addQuestionText(viewModel.getQuestionText(), container);
		onFinish();
		this.setContentDescription("PDFScreenView");
	}

	@Override
	public void onComplete() {
		if (progressDialog!= null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			File cacheFile = getCacheFile();
			localPath = cacheFile.getAbsolutePath();
			loadDocument();
		} catch (Exception e) {
			reportError(e);
		}
		long tempSize = 0;
		for (File f : tempFiles) {
			tempSize += f.length();
		}
		// Only one file is deleted per completed download, the oldest in the list, once the total
		// exceeds 100 * 1024 * 1024 = 104857600 bytes; the size check runs after loadDocument, so
		// the file that was just loaded is already open.
		if (tempSize > 100 * 1024 * 1024 && tempFiles.size() > 0) {
			File firstFile = tempFiles.get(0);
			firstFile.delete();
			tempFiles.remove(firstFile);
		}
	}

	@Override
	public void onOpen() {}

	@Override
	public void onClose() {}

	@Override
	public void onTrigger() {}

	@Override
	public void onRun() {}

	/**
	 * Hides the thumbnail strip and page label whenever the screen size changes; both stay hidden
	 * until the viewer shows them again.
	 */
	@Override
	public void applyLayout(ScreenSize screenSize) {
		if (thumbView != null) {
			thumbView.setVisibility(INVISIBLE);
		}
		if (pageInfo != null) {
			pageInfo.setVisibility(INVISIBLE);
		}
	}

	@Override
	public void onFinish() {
		// Clears the previous source first, so a reference that fails to parse leaves no stale URL
		// or path behind.
		downloadUrl = null;
		localPath = null;
		if (pdfViewer != null) pdfViewer.release();
		if (thumbView != null && thumbView.renderer != null) thumbView.renderer.recycle();
		// Releases the viewer and thumbnail renderer and removes the library's temporary data
		// before any view is detached.
		Global.RemoveTmp();
		if (toolbar != null && showToolbar) {
			container.removeView(toolbar);
		}
		// Drops any pending hide message so it cannot reach views that are about to be removed.
		if (handler != null) handler.removeMessages(2);
		if (pdfLayout != null) {
			pdfLayout.removeAllViewsInLayout();
			container.removeView(pdfLayout);
			pdfLayout = null;
		}
		if (errorView!=null) {
			container.removeView(errorView);
			errorView=null;
		}
		if (statusText != null)
			container.removeView(statusText);
		if (linkText != null)
			container.removeView(linkText);
		if (viewModel.hasDocument()) {
			try {
				// A URL reference leaves localPath null until the download completes; only local
				// or copy-required references set it here.
				localPath = null;
				final String documentReference = viewModel.getDocumentReference();
				if (!StringUtils2.isEmpty(documentReference)) {
					if (viewModel.isUrl()) {
						downloadUrl = new URL(documentReference);
					} else if (viewModel.isLocalFile() || viewModel.isCopyRequired()) {
						localPath = documentReference;
					}
				}
			} catch (Exception e) {
				String message = "document-invalid-reference";
				String errorMessage = resources.getText(message)+": " + viewModel.getDocumentReference();
				showError(errorMessage);
				AppException exception = new AppException((short)294, "InvalidDocumentReference: " + e, null, (byte) 2);
				eventSink.reportException(exception);
			}
			// When the reference is a URL, an existing cache file is reused through onComplete
			// without downloading again; otherwise a progress dialog with a cancel command is
			// shown and the download runs on the thread pool executor.
			if (getDownloadURL() != null) {
				File file = null;
				try {
					file = getCacheFile();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
				}
				// A null file means getCacheFile threw, for example because no storage inside the
				// app's directories was available, and the download is attempted anyway.
				if (file == null || !file.exists()) {
					progressMessage = resources.getText("document-downloading");
					progressDialog = ProgressDialog.create(progressMessage+"\n ",
														   resources.getText("command-cancel"), this, viewModel);
					downloadTask = new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

				} else {
					onComplete();
				}
			} else {
				loadDocument();
			}
		}
	}

	/**
	 * Names the cache file after the URL's host plus the file name URLUtil guesses from its path,
	 * so the same URL always maps to the same file and a completed download is found again. The
	 * file is recorded in tempFiles even when the method then throws. If getExternalCacheDir
	 * returns null, the path is just the bare name without the package name, and the check below
	 * throws.
	 */
	public final File getCacheFile() throws Exception {
		String filename = getDownloadURL().getHost() + "." + URLUtil.guessFileName(getDownloadURL().getPath(), null, null);
		File file;
		if (!useInternalCache) {
			file = new File(getContext().getExternalCacheDir(), filename);
		} else {
			file = new File(getContext().getCacheDir(), filename);
		}
		if (!tempFiles.contains(file)) {
			tempFiles.add(file);
		}
		if (!file.getAbsolutePath().contains(getContext().getPackageName())) {
			throw new Exception("noPDF-Client requires external SDCARD to download external documents from the internet.");
		}
		return file;
	}

	/**
	 * Only external-cache mode reports download errors to the event sink; in internal-cache mode
	 * the exception is dropped here.
	 */
	public final void reportError(Exception e) {
		if (!useInternalCache) {
			AppException exception = new AppException((short)294, "Error on downloading file from " + viewModel.getDocumentReference()+": "+e.getMessage());
			eventSink.reportException(exception);
		}
	}

	/**
	 * Reuses a single error TextView; it is added to the container only when it has no parent yet,
	 * so repeated calls just replace the text.
	 */
	public final void showError(final String errorMessage) {
		removeView(pdfLayout);
		if (errorView == null) {
			errorView = StyleDrawables.createTextView();
			ViewStyles.setInnerPadding(errorView);
			ViewStyles.applyTextStyle(errorView, viewModel.getTextStyle());
		}
		errorView.setText(errorMessage);
		if (errorView.getParent() == null) {
			container.addView(errorView);
		}
	}

	/**
	 * An existing zero-length cache file counts as a failed download and shows an error; loading
	 * still goes on when localPath is set. Without a local path the method stops. In
	 * external-cache mode it shows a link that opens the file in an external app, and in landscape
	 * it opens that app at once.
	 */
	public final void loadDocument() {
		if (getDownloadURL() != null) {
			try {
				File cacheFile = getCacheFile();
				if (cacheFile.exists()) {
					if (cacheFile.length() == 0) {
						String errorMessage = "document-download-failed";
						showError(resources.getText(errorMessage)+": " + viewModel.getDocumentReference());
						throw new Exception("Error accessing temporary file: " + cacheFile.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				reportError(e);
			}
		}
		if (StringUtils2.isEmpty(localPath)) return;
		if (!useInternalCache) {
			showStatusAndLink("", viewModel.getPoint(), viewModel.getLinkLabel(), true);
			if (!portrait) {
				openExternally();
			}
			return;
		}
		if (document != null) document.a();
		document = new Document();
		// Starts at -3 so that if opening throws, the damaged-document message is shown.
		int errorCode = -3;
		File decryptedFile = null;
		try {
			// An encrypted ".enc" file is decrypted next to itself under the path with every
			// ".enc" removed, so "/cache/report.enc" becomes "/cache/report". The viewer opens
			// that copy, and the copy is deleted right after the open call.
			if (localPath.endsWith(".enc")) {
				File encryptedFile = new File(localPath);
				Context ctx = getContext();
				File targetFile = new File((encryptedFile).getAbsolutePath().replace(".enc", ""));
				ConcealFileCipher.decrypt(ctx, encryptedFile, targetFile, false);
				decryptedFile = targetFile;
				localPath = decryptedFile.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		try {
			errorCode = document.e(localPath, viewModel.getPassword());
			if (decryptedFile != null) decryptedFile.delete();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		String message = null;
		// Only the four listed codes produce a message; 0 goes on to build the viewer, and any
		// other code shows nothing and builds nothing.
		switch (errorCode) {
			case -10: message = resources.getText("document-access-denied"); break;
			case -3: message = resources.getText("document-invalid-damaged"); break;
			case -2: message = resources.getText("document-unknown-encryption"); break;
			case -1: message = resources.getText("document-password-invalid"); break;
			default: break;
		}
		if (message != null) {
			showError(message);
		}
		if (errorCode == 0) {
			if (showToolbar) {
				Context ctx = getContext();
				ViewGroup view = container;
				// The toolbar is built only once and kept across reloads, because onFinish only
				// detaches it; it holds a clear button, the search bar with its first child
				// removed, and a refresh button.
				if (toolbar == null) {
					toolbar = new LinearLayout(getContext());
					toolbar.setOrientation(LinearLayout.HORIZONTAL);
					toolbar.setGravity(Gravity.CENTER_VERTICAL);
					ZenlaroCompoundButton button = new ZenlaroCompoundButton(getContext());
					button.setBackground(
						StyleDrawables.createBitmapStates(
							(Bitmap) theme.getClearIcon(false),
							(Bitmap) theme.getClearIcon(true)
						)
					);
					button.setOnClickListener(new ClearButtonListener(this));
					toolbar.addView(button);
					LinearLayout layout = new LinearLayout(getContext());
					// A weight of 8 lets the search bar take most of the row between the two
					// fixed-size buttons.
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 8f);
					layout.setLayoutParams(params);
					SearchBarLayout searchBar = createSwitchView(ctx, this, false);
					searchBar.removeViewAt(0);
					layout.addView(searchBar);
					if (viewModel.isFocusOnOpen()) {
						searchBar.focusEditText();
					}
					toolbar.addView(layout);
					button = new ZenlaroCompoundButton(getContext());
					button.setBackground(
						StyleDrawables.createBitmapStates(
							(Bitmap) theme.getRefreshIcon(false),
							(Bitmap) theme.getRefreshIcon(true)
						)
					);
					button.setOnClickListener(new RefreshButtonListener(this));
					toolbar.addView(button);
				}
				view.addView(toolbar);
			}

			// A fresh layout is inflated on each successful load, because onFinish drops the
			// previous one.
			pdfLayout=(RelativeLayout)Logger.inflate(R.layout.pdf_relative_layout, null);
			pdfViewer=(PDFViewer)pdfLayout.findViewById(R.id.PDFView);
			pdfViewer.setPDFViewEventListener(this);

			//email Button
			sendEmailButton = (ImageView) pdfLayout.findViewById(R.id.sendEmailButton);
			Bitmap emailEnabledBitmap = (Bitmap) viewModel.getDelegate().getDrawable(false);
			Bitmap emailDisabledBitmap = (Bitmap) viewModel.getDelegate().getDrawable(true);
			sendEmailButton.setImageDrawable(StyleDrawables.createBitmapStates(emailEnabledBitmap, emailDisabledBitmap));
			// Masking with 0x7FFFFFFF clears the top bit of the ARGB alpha byte, so the button
			// background is at most half opaque.
			sendEmailButton.setBackgroundColor(viewModel.getStyle().getColor() & 0x7FFFFFFF);

			if (!emailEnabled) {
				sendEmailButton.setVisibility(View.INVISIBLE);
			} else {
				sendEmailButton.setVisibility(View.VISIBLE);

			}
			sendEmailButton.setOnTouchListener(this);

			thumbView=(PDFThumbView)pdfLayout.findViewById(R.id.PDFThumb);
			thumbView.setPDFViewEventListener(this);
			pageInfo = (TextView) pdfLayout.findViewById(R.id.PDFPageInfo);
			ViewStyles.setTextGravity(pageInfo, (byte) 2);
			ViewStyles.applyTextStyleWithColor(pageInfo, new Point2((byte) 1, (byte) 1), Color.WHITE);
			pageInfo.setTextColor(Color.WHITE);
			pageInfo.setBackgroundColor(0x60000000);
			thumbView.setOnTouchListener(this);
			container.addView(pdfLayout);
			// The thumbnail strip and page label start hidden and are shown only by viewer
			// activity.
			thumbView.setVisibility(INVISIBLE);
			pageInfo.setVisibility(INVISIBLE);
			if (document!=null) {
				PDFViewer viewer = pdfViewer;
				int pageIndex = viewModel.getPageIndex();
				// The viewer is released before the new document and start page are assigned, so
				// loading always starts from the page the model asks for.
				viewer.release();
				viewer.initialPage = pageIndex;
				viewer.document = document;
				viewer.load();
				PDFThumbView thumb = thumbView;
				// The thumbnail renderer opens the same document, gets this thumbnail view as its
				// listener and is sized to the view's current width and height before showing the
				// first page.
				thumb.renderer.open(document, 8, 0x60000000, thumb);
				PageRenderer renderer = thumb.renderer;
				renderer.listener = thumb;
				renderer.resize(thumb.getWidth(), thumb.getHeight());
				thumbView.setPage(0);
			}
		}
	}

	/**
	 * pageNo is zero-based, so index 4 is shown as "5/" followed by document.b.
	 */
	public final void updatePageInfo(int pageNo) {
		if (pageInfo != null) {
			String pageString = resources.getText("document-page") + " " + (pageNo+1) + "/" + document.b;
			pageInfo.setText(pageString);
			pageInfo.invalidate();
		}
	}

	public void focusSearch() {
		if (pdfViewer != null && !StringUtils2.isEmpty(searchQuery)) {
			// Switches the viewer to view mode 1 only when there is a query to search for.
			pdfViewer.setViewMode(1);
			pdfViewer.findFocus();
		}
	}

	/**
	 * Non-negative values are shown as a percentage. Negative values are divided by 102400, so
	 * -204800 becomes "2 kB".
	 */
	@Override
	public void onProgress(int value) {
		if (progressDialog != null && progressDialog.isShowing()) {
			String text;
			if (value >= 0) {
				text = value + " %";
			} else {
				text = (-value / (1024 * 100)) + " kB";
			}
			progressDialog.updateTitle(progressMessage+"\n"+text, null);
		}
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public void onAttached() {}

	/**
	 * Resets all four margins of the email button so that after a rotation it goes back to the
	 * position set by its layout rules instead of where it was dragged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (sendEmailButton != null) {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) sendEmailButton.getLayoutParams();
			lParams.leftMargin = 0;
			lParams.topMargin = 0;
			lParams.rightMargin = 0;
			lParams.bottomMargin = 0;
			sendEmailButton.setLayoutParams(lParams);
		}
	}

	@Override
	public boolean hasFocusedInput() {
		return false;
	}

	/**
	 * Keeps the thumbnails and page label in step with the viewer; the three-second hide timer is
	 * restarted only while the strip is visible.
	 */
	public void onPageChanged(int pageNo) {
		thumbView.setPage(pageNo);
		updatePageInfo(pageNo);
		if (thumbView.isShown()) {
			handler.removeMessages(2);
			Message msg = Message.obtain(handler, 2);
			handler.sendMessageDelayed(msg, 3000);
		}
	}

	/**
	 * A valid URL from the link is opened with ACTION_VIEW. Then, only while the viewer status is
	 * 100 and its render target carries a link, the pending target is resolved and the viewer
	 * jumps there when the result is non-negative; it is refreshed in either case.
	 */
	public void onLinkClicked(LinkEvent linkType, Page.a_2 link) {
		if (link != null) {
			String linkUrl = Page.p(link.b.a, link.a);
			if (!StringUtils2.isEmpty(linkUrl) && ColorUtils.isValidUrl(linkUrl)) {
				Intent openURI = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				ClientProxy.getInstance().host.startActivity(openURI);
			}
			PDFViewer pdfView = pdfViewer;
			if (pdfView.status == 100) {
				PageTarget pageTarget = pdfView.renderState.target;
				if ((pageTarget == null ? null : pageTarget.link) != null) {
					Page.a_2 destLink = pdfView.pendingTarget;
					if (destLink != null) {
						Document doc = destLink.b.a;
						int total = Page.o(doc, destLink.a);
						if (total >= 0) {
							pdfView.controller.goToPage(total);
						}
						pdfView.refresh();
					}
				}
			}
		}
	}

	@Override
	public boolean setSelectable(boolean selectable) {
		return true;
	}

	/* S	H	O   W   S	T	A	T	U	S	*/
	public final void showStatusAndLink(String text, Point2 point, String label, boolean clickable) {
		if (statusText == null) {
			statusText = StyleDrawables.createTextView();
			ViewStyles.setInnerPadding(statusText);
			ViewStyles.applyTextStyle(statusText, viewModel.getTextStyle());
		}
		statusText.setText(text);
		if (!StringUtils2.isEmpty(text)) {
			container.addView(statusText);
		}

		SpannableString spanText = new SpannableString(label);
		spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);

		if (linkText == null) {
			linkText = StyleDrawables.createTextView();
			ViewStyles.setInnerPadding(linkText);
			ViewStyles.applyTextStyleWithGravity(linkText, point, (byte) 0, point.color);
		}
		linkText.setText(spanText);
		if (clickable) {
			linkText.setOnClickListener(this);
		}
		container.addView(linkText);
	}
	/**
	 * With a copy required, the file goes to "tmpdocument.pdf" in the external cache and is
	 * recorded for deletion; if the copy fails, the intent still points at that file. Read
	 * permission is granted on the URI, and a toast is shown when no app can view PDFs.
	 */
	public final void openExternally() {
		if (StringUtils2.isEmpty(localPath)) return;
		File file;
		Uri uri;
		if (viewModel.isCopyRequired()) {
			file = new File(getContext().getExternalCacheDir(), "tmpdocument.pdf");
			try {
				FileUtils.copyFile(new File(localPath), file);
				tempFiles.add(file);
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		} else {
			file = new File(localPath);
		}
		uri = DrawableLoader.getUri(getContext(), file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/pdf");
		try {
			ClientProxy.getInstance().host.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public URL getDownloadURL() {
		return downloadUrl;
	}

	/**
	 * Replaces any earlier cache file with an empty one before the download writes into it;
	 * returns null after reporting when the file cannot be created.
	 */
	@Override
	public FileOutputStream getOutputFile() {
		try {
			File file = getCacheFile();
			if (file.exists()) file.delete();
			file.createNewFile();
			return new FileOutputStream(file);
		} catch (Exception e) {
			reportError(e);
			return null;
		}
	}

	@Override
	public ConnectionInfo getProxySettings() {
		return viewModel.getProxySettings();
	}

	/**
	 * Resets the search state for the new query, case-insensitive and not whole-word, starting at
	 * the page at view position (0, 0). Any previous page and finder are released, and the match
	 * index and count are set back to -1 and 0.
	 */
	@Override
	public void onSearchChanged(View searchBar, String query) {
		searchQuery = query;
		if (!StringUtils2.isEmpty(searchQuery) && pdfViewer != null) {
			ViewController controller = pdfViewer.controller;
			if (controller.pages != null) {
				int pageNo = controller.getPageAt(0, 0);
				controller.search.stop();
				SearchState search = controller.search;
				Document doc = controller.document;
				search.text = query;
				search.matchCase = false;
				search.wholeWord = false;
				search.document = doc;
				search.pageNo = pageNo;
				if (search.page != null) {
					Page.b_2 finder = search.finder;
					if (finder != null) {
						finder.a();
						search.finder = null;
					}
					search.page.a();
					search.page = null;
				}
				search.matchIndex = -1;
				search.matchCount = 0;
			}
			focusSearch();
		}
	}

	@Override
	public Object getEventData() {
		return null;
	}

	/**
	 * Relies on the download's cache file being the newest entry in tempFiles, since getCacheFile
	 * added it just before the download started; the partial file is deleted before the task is
	 * cancelled.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		File file = tempFiles.get(tempFiles.size() - 1);
		file.delete();
		tempFiles.remove(tempFiles.size() - 1);
		downloadTask.cancel(true);
		String statusMessage = resources.getText("document-download-cancelled");
		showStatusAndLink(statusMessage, viewModel.getPoint(), viewModel.getLinkLabel(), true);
	}

	/**
	 * The link text either reloads everything through onFinish, when the embedded viewer is used
	 * or no file exists yet, or reopens the local file in an external app.
	 */
	@Override
	public void onClick(View view) {
		if (view != null && view.equals(linkText)) {
			if (useInternalCache || StringUtils2.isEmpty(localPath)) {
				onFinish();
			} else {
				openExternally();
			}
		}
	}

	@Override
	public void onDispose() {
		try {
			if (shareFile != null && shareFile.exists()) {
				shareFile.delete();
			}
		} catch ( Exception e ) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		try {
			for (int i = 0; i < tempFiles.size(); i++) {
				File tempFile = tempFiles.get(i);
				tempFile.delete();
			}
		} catch ( Exception e ) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		// The view cleanup is posted to the view's message queue rather than run inline, so the
		// dialog and renderers are released on the UI thread after the current event.
		if (downloadTask != null) downloadTask.cancel(true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (thumbView != null && thumbView.renderer != null) thumbView.renderer.recycle();
				if (pdfViewer != null) pdfViewer.release();
				Global.RemoveTmp();
			}
		};
		post(task);
	}

	@Override
	public boolean onTouch(View button, MotionEvent motionEvent) {
		if (button == sendEmailButton) {
			final int x = (int) motionEvent.getRawX();
			final int y = (int) motionEvent.getRawY();
			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					float touchUpX = motionEvent.getRawX();
					float touchUpY = motionEvent.getRawY();
					button.setPressed(false);
					float xDistance = Math.abs(touchDownX - touchUpX);
					float yDistance = Math.abs(touchDownY - touchUpY);
					// a drag moved the button, so it is no tap
					if (xDistance > 15 || yDistance > 15) {
						break;
					}
					// The shared copy keeps the part of localPath after the last "/" as its name,
					// is stored in the app's files directory, and is copied only if it does not
					// exist yet.
					String filePath = localPath;
					final int trimmedTextCount = filePath.lastIndexOf("/");
					final String fileName = filePath.substring(trimmedTextCount + 1);
					shareFile = new File(getContext().getFilesDir() + "/" + fileName);
					if (!shareFile.exists()) {
						try {
							FileUtils.copyFile(new File(localPath), shareFile);
						} catch (IOException e) {
							Log.e(TAG, Log.getStackTraceString(e));
							break;
						}
					}
					try {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
						emailIntent.setType("plain/text");
						String fileProvider = ".fileprovider";
						// The FileProvider authority is the package name plus ".fileprovider",
						// which must match the provider declared for the app.
						String permission = getContext().getPackageName() + fileProvider;
						final Uri pdfUri = FileProvider.getUriForFile(getContext(), permission, shareFile);
						final ArrayList<Uri> uris = new ArrayList<Uri>();
						uris.add(pdfUri);
						String uriList = Intent.EXTRA_STREAM;
						emailIntent.putParcelableArrayListExtra(uriList, uris);
						Intent chooser = Intent.createChooser(emailIntent, "Email:");
						// NEW_TASK is added because the chooser is started from the host object
						// rather than from this view's own context.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ClientProxy.getInstance().host.startActivity(chooser);
					} catch (Exception e) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
					break;
				case MotionEvent.ACTION_DOWN:
					touchDownX = motionEvent.getRawX();
					touchDownY = motionEvent.getRawY();
					RelativeLayout.LayoutParams lParamsDown = (RelativeLayout.LayoutParams) button.getLayoutParams();
					deltaX = x - lParamsDown.leftMargin;
					deltaY = y - lParamsDown.topMargin;
					button.setPressed(true);
					break;
				case MotionEvent.ACTION_MOVE:
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
					lParams.leftMargin = x - deltaX;
					lParams.topMargin = y - deltaY;
					lParams.rightMargin = 0;
					lParams.bottomMargin = 0;
					button.setLayoutParams(lParams);
					break;
				default:
					break;
			}
			return true;
		}
		// Any other touch, which comes from the thumbnail strip, restarts the three-second hide
		// timer and is passed on to the strip.
		handler.removeMessages(2);
		Message msg = Message.obtain(handler, 2);
		handler.sendMessageDelayed(msg, 3000);
		return thumbView.onTouchEvent(motionEvent);
	}

    @Override
    public void onDetached() {
    }

	@Override
	public void onSwitchViewClicked() {
	}
}
