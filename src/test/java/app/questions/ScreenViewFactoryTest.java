/*
 * Builds each question screen kind from a numbered synevel and checks the view class that
 * ScreenViewFactory chose. For many kinds it then drives input on the view: taps, text, touch
 * strokes, or results handed in as a scanner, GPS thread or camera screen would. It then presses
 * OK, syncs from the main menu and reads what the server kept. open() starts the client and sets
 * the shared start and activity fields, so every other helper must run after it; the @After method
 * stops the client. Server replies are read back as maps whose keys take the form question/answer,
 * as the shared-page test's "2/1" for the second question shows.
 */
package app.questions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.listitem.DetailListItemView;
import app.chart2.BaseChart;
import app.listitem.ListItemView;
import app.location.GpsCoordinate;
import app.maps.MapScreen;
import app.menu.SynevelQuestionState;
import app.questionstate.ScreenBase;
import app.screen.AbstractScreen;
import app.screen.BaseScreen;
import app.screen.SynevelComplexLinearScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.CaptureBarcodeScreen;
import app.screen2.CaptureImageScreenView;
import app.screen2.CaptureLocationScreenView;
import app.screen2.FullTextScreenView;
import app.screen2.ImageMenuScreenView;
import app.screen2.LinkItemMenuScreenView;
import app.screen2.ListTileMenuScreenView;
import app.screen2.ManualBarcodeScreen;
import app.screen2.MultiSelectScreenView;
import app.screen2.PdfScreenView;
import app.screen2.RowScreenView;
import app.screen2.SignatureScreenView;
import app.screen2.SingleSelectScreen;
import app.screen2.TableScreenView;
import app.screen2.TableScreenView2;
import app.screen2.VideoDocumentView;
import app.screen2.WebContainerView;
import app.screen2.WebViewScreen;
import app.ui.selection.SelectionItemView;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.footer.FooterBar;
import navigation.PreparedReply;

/**
 * Each question screen kind that ScreenViewFactory builds, from a synevel of the stand-in server
 * (stubs/server/standin/screens.txt: synevel 100 + n holds one question of the n-th kind) that the
 * client synced and opened from its main menu; then an answer given on the view reaching its
 * question state, and, after OK and a sync from the main menu, the stand-in. The calendar (111)
 * opens in MonthCalendarViewTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenViewFactoryTest {

    private ClientStart start;
    /**
     * The running activity from start, through which the helpers reach the screen manager, the
     * current page and the state runner.
     */
    private ZenlaroClientMain43 activity;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /**
     * Returns null until a question view exists, so that await in open() keeps polling instead of
     * failing.
     */
    private QuestionView shownView() {
        BaseScreen page = activity.screenManager.currentPage;
        if (page instanceof SynevelLinearScreen) {
            // A page with one question holds its view in view2.
            return ((SynevelLinearScreen) page).view2;
        }
        // A page with several questions holds them in a list. The emptiness check keeps get(0)
        // from throwing while the page is still filling its list.
        if (page instanceof SynevelComplexLinearScreen && !((SynevelComplexLinearScreen) page).views.isEmpty()) {
            return ((SynevelComplexLinearScreen) page).views.get(0);
        }
        return null;
    }

    /** Starts the client on the stand-in server, opens the synevel from the main menu and returns its question's view. */
    private QuestionView open(int synevel) throws Exception {
        start = ClientStart.toMainMenu();
        activity = start.activity;
        // An Integer payload of event 100 starts that synevel over the current category.
        ClientStart.tapEntry(activity, synevel);
        // Opening the synevel runs asynchronously, so the test polls until a question page with a
        // view is current.
        ClientStart.await(() -> shownView() != null);
        QuestionView view = shownView();
        // A view without a parent was built but never placed on the page.
        assertNotNull("shown on its page", view.getParent());
        return view;
    }

    private void assertBuilds(int synevel, Class<?> view) throws Exception {
        // Compares classes exactly, so a subclass of the expected view would fail the check.
        assertEquals(view, open(synevel).getClass());
    }

    /** A tap on a view, as a user gives it once the screen has taken the one before. */
    private void tap(View view) throws Exception {
        view.performClick();
        // Waits until the screen's queue is empty, so the next tap or assertion sees this tap
        // already handled.
        ClientStart.await(() -> ((AbstractScreen) activity.screenManager.currentPage).queue.isEmpty());
    }

    /** A tap on the footer's OK. */
    private void ok() {
        ((FooterBar) ((AbstractScreen) activity.screenManager.currentPage).controller).okButton.performClick();
    }

    /** Waits until the synevel's question is left, syncs from the main menu and gives what the server kept of it. */
    private Map<String, String> leaveAndSync(int synevel) throws Exception {
        // Waits until the state runner has left the question. Only then are the replies final, and
        // a sync started earlier could miss them.
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        start.syncFromMainMenu();
        // The server is asked for the replies kept for this synevel after the sync.
        return start.server.keptReplies(synevel);
    }

    @Test
    public void basicQuestion() throws Exception {
        assertBuilds(100, CallbackBasicView.class);
    }

    @Test
    public void timeQuestion() throws Exception {
        assertBuilds(101, CallbackTimeView.class);
    }

    @Test
    public void singleChoiceQuestion() throws Exception {
        assertBuilds(102, CallbackRadioView.class);
    }

    @Test
    public void fullTextQuestion() throws Exception {
        assertBuilds(103, FullTextScreenView.class);
    }

    @Test
    public void switchQuestion() throws Exception {
        assertBuilds(104, CallbackSwitchView.class);
    }

    @Test
    public void dateQuestion() throws Exception {
        assertBuilds(105, CallbackDateView.class);
    }

    @Test
    public void sliderQuestion() throws Exception {
        assertBuilds(106, CallbackSliderView.class);
    }

    @Test
    public void tableQuestion() throws Exception {
        assertBuilds(107, TableScreenView2.class);
    }

    @Test
    public void plainTableQuestion() throws Exception {
        assertBuilds(108, TableScreenView.class);
    }

    @Test
    public void signatureQuestion() throws Exception {
        assertBuilds(109, SignatureScreenView.class);
    }

    @Test
    public void photoQuestion() throws Exception {
        assertBuilds(110, CaptureImageScreenView.class);
    }

    @Test
    public void webPageQuestion() throws Exception {
        final WebViewScreen view = (WebViewScreen) open(112);
        // the answer's address, a page that the stand-in serves (the view checks it first), loads
        // in the web view, and the loading dialog closes once the page is finished
        ClientStart.await(() -> view.webView != null && !view.dialog.isShowing());
        // The expected address is built from the server's port at run time, because the port is
        // chosen when the server starts.
        assertEquals("http://127.0.0.1:" + start.server.getPort() + "/content/page.html",
                shadowOf(view.webView).getLastLoadedUrl());
    }

    @Test
    public void mapQuestion() throws Exception {
        assertBuilds(113, MapScreen.class);
    }

    @Test
    public void linkMenuQuestion() throws Exception {
        assertBuilds(114, LinkItemMenuScreenView.class);
    }

    @Test
    public void captionRowsQuestionLeavesOnOk() throws Exception {
        // The first child is the caption row for the question's one answer, showing its text and
        // then its value.
        final CallbackRatingView view = (CallbackRatingView) open(115);
        // a caption row shows the answer's text and value; OK leaves the question with it
        assertEquals("Stars  4", ((TextView) view.childViews.get(0)).getText().toString());
        ok();
        // The shown value 4 is what reaches the server for answer 1 of question 1.
        assertEquals("4", leaveAndSync(115).get("1/1"));
    }

    @Test
    public void tileMenuQuestion() throws Exception {
        assertBuilds(116, ListTileMenuScreenView.class);
    }

    @Test
    public void locationQuestion() throws Exception {
        assertBuilds(117, CaptureLocationScreenView.class);
    }

    @Test
    public void barcodeByHandQuestion() throws Exception {
        assertBuilds(118, ManualBarcodeScreen.class);
    }

    @Test
    public void barcodeScanQuestion() throws Exception {
        assertBuilds(119, CaptureBarcodeScreen.class);
    }

    @Test
    public void pdfQuestion() throws Exception {
        // The view must not use its internal renderer, so the document takes the download-and-link
        // path.
        final PdfScreenView view = (PdfScreenView) open(120);
        // No licence keys are shipped, so the document is not rendered in the view: it is
        // downloaded from the stand-in and its link opens it in a PDF viewer.
        assertFalse(view.useInternalCache);
        // The link appears only after the download has finished.
        ClientStart.await(() -> view.linkText != null && view.linkText.isShown());
        // The file at the view's local path must equal the file the server serves, byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/standin/content/document.pdf")),
                Files.readAllBytes(Paths.get(view.localPath)));
        view.linkText.performClick();
        // Tapping the link starts an activity for the PDF type rather than showing the file in
        // place.
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void videoQuestion() throws Exception {
        final VideoDocumentView view = (VideoDocumentView) open(121);
        // the video is downloaded from the stand-in, and the player gets the downloaded file
        ClientStart.await(() -> view.videoView != null);
        // The test relies on createDownloadFile giving the same file the view downloaded into. The
        // player's URI must be that file's absolute path.
        File file = view.createDownloadFile();
        assertEquals(file.getAbsolutePath(), view.videoView.mediaUri.toString());
        // The downloaded file must equal the server's video byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/standin/content/video.mp4")),
                Files.readAllBytes(file.toPath()));
    }

    /** The footer's OK leaves the shown question: the app runs on after a failed download. */
    private void leavesOnOk() throws Exception {
        ok();
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        // After a failed download, OK must move the runner on without the activity finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aMissingDocumentShowsTheDownloadMessage() throws Exception {
        final PdfScreenView view = (PdfScreenView) open(311);
        // the stand-in has no such file (404)
        ClientStart.await(() -> view.errorView != null && view.errorView.isShown());
        // The message ends with the address that failed, which again depends on the server's port.
        assertEquals("The document could not be downloaded: http://127.0.0.1:" + start.server.getPort()
                + "/content/missing.pdf", view.errorView.getText().toString());
        leavesOnOk();
    }

    @Test
    public void aMissingVideoShowsTheDownloadMessage() throws Exception {
        final VideoDocumentView view = (VideoDocumentView) open(312);
        ClientStart.await(() -> view.messageText != null && view.messageText.isShown());
        assertEquals("The document could not be downloaded", view.messageText.getText().toString());
        leavesOnOk();
    }

    @Test
    public void webContainerQuestion() throws Exception {
        assertBuilds(122, WebContainerView.class);
    }

    @Test
    public void imageMenuQuestion() throws Exception {
        assertBuilds(123, ImageMenuScreenView.class);
    }

    @Test
    public void chartQuestionShowsTheServersValuesAndLeavesOnOk() throws Exception {
        // the chart question: a bar chart of the stand-in's two values
        final CallbackPlainView view = (CallbackPlainView) open(124);
        // under the question's text
        final BaseChart container = (BaseChart) view.m_ContentInnerView.getChildAt(1);
        // The chart has no size until it is laid out. The drawing bitmap and the touch positions
        // below are derived from its width and height.
        ClientStart.await(() -> container.chart.getWidth() > 0);
        assertEquals(2, container.chart.getData().getSet(0).getEntryCount());
        // The server's two values arrive in order: 30 for the first bar, 10 for the second.
        assertEquals(30f, container.chart.getData().getSet(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(10f, container.chart.getData().getSet(0).getEntryForIndex(1).getY(), 0f);
        // drawn as on a device, a tap on the second bar highlights its value
        container.chart.draw(new Canvas(Bitmap.createBitmap(container.chart.getWidth(), container.chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // With two bars each taking half the width, x at 0.75 of the width falls in the second
        // bar; y is mid-height.
        touch(container.chart, MotionEvent.ACTION_DOWN, container.chart.getWidth() * 0.75f, container.chart.getHeight() / 2f);
        touch(container.chart, MotionEvent.ACTION_UP, container.chart.getWidth() * 0.75f, container.chart.getHeight() / 2f);
        // The highlight lands on the second bar, whose value is 10.
        assertEquals(10f, container.chart.getHighlighted()[0].getY(), 0f);
        ok();
        // Only that the question is left and the sync goes through is checked; the kept replies
        // are not looked at.
        leaveAndSync(124);
    }

    @Test
    public void rowsQuestion() throws Exception {
        assertBuilds(125, RowScreenView.class);
    }

    @Test
    public void eachAnswerOfATileTypeShowsATile() throws Exception {
        final RowScreenView view = (RowScreenView) open(125);
        // the first layout pass builds one tile for each answer of a tile type (105, a detail tile)
        ClientStart.await(() -> view.rowViews.size() == 2);
        assertTrue(view.rowViews.get(0).isShown());
        assertTrue(view.rowViews.get(1).isShown());
    }

    @Test
    public void tappedTilesAreRedrawnInTheirCellsAndReachTheServer() throws Exception {
        final RowScreenView view = (RowScreenView) open(125);
        ClientStart.await(() -> view.rowViews.size() == 2 && view.rowViews.get(1).isShown());
        final ListItemView tile = (ListItemView) view.rowViews.get(1);
        // each tile shows its value; a tap posts it to the question
        assertEquals("5", ((DetailListItemView) tile).detailView.currValTextView.getText().toString());
        // Tapping both tiles posts both values; the kept replies below show 3 for answer 1 and 5
        // for answer 2.
        tap(view.rowViews.get(0));
        tap(tile);
        // the question takes it and the screen redraws the placed tile in its grid cell, at its own width
        ClientStart.await(() -> tile.getLayoutParams().width == tile.measuredWidth);
        assertTrue(tile.getParent() instanceof GridLayout);
        assertTrue(tile.isShown());
        ok();
        Map<String, String> kept = leaveAndSync(125);
        assertEquals("3", kept.get("1/1"));
        assertEquals("5", kept.get("1/2"));
    }

    @Test
    public void typeWithoutAViewGetsTheFallbackThatLeavesOnOk() throws Exception {
        // Exactly the base ScreenView, not a subclass, is used for a question type with no view of
        // its own.
        assertEquals(ScreenView.class, open(126).getClass());
        ok();
        // The fallback's reply for answer 1 is the text "Answer".
        assertEquals("Answer", leaveAndSync(126).get("1/1"));
    }

    /** The reply text of the given answer of the shown question, as the question hands it on. */
    private String replyOf(int answerId) {
        // Reads from the question that is current now, so it must be called before OK moves the
        // runner on.
        return replyOf(shownQuestion(), answerId);
    }

    private ScreenBase shownQuestion() {
        // The cast throws once the runner has left the question state. Tests that poll after
        // leaving therefore capture the question first with this method.
        return ((SynevelQuestionState) activity.startup.runner.currentState).questions[0];
    }

    /** The reply text of the given answer of the question, also after OK moved on from it. */
    private static String replyOf(ScreenBase question, int answerId) {
        // Goes through the question's replies and returns the first whose answerId matches. It
        // returns null when none does, which keeps the await loops polling.
        for (PreparedReply reply : question.getReplies()) {
            if (reply.answerId == answerId) {
                return reply.getReplyText();
            }
        }
        return null;
    }

    /** The footer's OK, as the user taps it. */
    private static void ok(QuestionView view) {
        // Clicks OK on the view's own footer bar rather than on the controller of the current
        // page.
        view.getFooterBar().okButton.performClick();
    }

    /** Waits until the synevel is left, syncs from the main menu and gives what the stand-in kept of it. */
    private Map<String, String> keptAfterSync(int synevel) throws Exception {
        // Like leaveAndSync: wait until the question state is left, sync from the main menu, then
        // return what the server kept for the synevel.
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        start.syncFromMainMenu();
        return start.server.keptReplies(synevel);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; the event is recycled back to the pool right after
        // being dispatched.
        MotionEvent event = MotionEvent.obtain(0L, 0L, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tappedItemsReachTheServer() throws Exception {
        final MultiSelectScreenView view = (MultiSelectScreenView) open(102);
        // a tap on a row turns its item on and hands on the item's text; a second tap turns it off
        tap(view.itemViews.get(0));
        tap(view.itemViews.get(0));
        tap(view.itemViews.get(1));
        assertFalse(((SelectionItemView) view.itemViews.get(0)).isSelected());
        ok();
        Map<String, String> kept = leaveAndSync(102);
        // The row that was turned off still reaches the server, with an empty reply; the row that
        // was on sends its text.
        assertEquals("", kept.get("1/1"));
        assertEquals("Green", kept.get("1/2"));
    }

    @Test
    public void aChosenTileReachesItsQuestion() throws Exception {
        final ListTileMenuScreenView view = (ListTileMenuScreenView) open(116);
        final ScreenBase question = shownQuestion();
        // a tap on the second tile chooses its answer (2, a mark): the synevel's one question is done
        view.childViews.get(1).performClick();
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        // The first answer, which was not tapped, must not be selected on the captured question.
        assertFalse(question.answerTable.getByName(PreparedReply.makeKey((short) 1, null)).isSelected());
        // the chosen tile's mark reaches the server with the next sync
        Map<String, String> kept = keptAfterSync(116);
        assertEquals("X", kept.get("1/2"));
        // Only the chosen tile's answer is kept; the first answer sends nothing at all.
        assertFalse(kept.containsKey("1/1"));
    }

    @Test
    public void aChosenDayReachesItsQuestion() throws Exception {
        final CallbackDateView view = (CallbackDateView) open(105);
        final ScreenBase question = shownQuestion();
        // OK with nothing chosen: the menu stays
        assertTrue(view.getFooterBar().okButton.isShown());
        // OK with no day chosen must not leave the question.
        ok();
        // The loop idles the main looper in 100 ms steps while also sleeping 50 ms of real time.
        // This lets any delayed or background reaction to OK run before the test checks that
        // nothing moved.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50L);
        }
        ClientStart.await(() -> !activity.startup.runner.busy);
        // The runner is idle and still shows the same question, so OK alone did not end it.
        assertTrue(activity.startup.runner.currentState instanceof SynevelQuestionState && shownQuestion() == question);
        assertTrue(view.isShown());
        // a tap on the second item hands on its answer (2, "Next day"): the synevel's one question is done
        view.childViews.get(1).performClick();
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        assertEquals("Next day", question.answerTable.getByName(PreparedReply.makeKey((short) 2, null)).getReplyText());
        assertEquals("Next day", keptAfterSync(105).get("1/2"));
    }

    @Test
    public void aChosenAmountReachesItsQuestion() throws Exception {
        final CallbackSliderView view = (CallbackSliderView) open(106);
        final ScreenBase question = shownQuestion();
        // a tap on the second button hands on its answer (2, "More")
        view.childViews.get(1).performClick();
        ClientStart.await(() -> !(activity.startup.runner.currentState instanceof SynevelQuestionState));
        assertEquals("More", question.answerTable.getByName(PreparedReply.makeKey((short) 2, null)).getReplyText());
        assertEquals("More", keptAfterSync(106).get("1/2"));
    }

    @Test
    public void aTappedPictureReachesTheServer() throws Exception {
        final ImageMenuScreenView view = (ImageMenuScreenView) open(123);
        // the item views over the menu, each at its picture's place, pass a tap on to the menu image
        ClientStart.await(() -> view.dummyViews.get(1).getWidth() > 0);
        tap(view.dummyViews.get(1));
        // the menu keeps the tapped picture (its answers are marks) and shows its text
        assertEquals("Second picture", view.menuTextView.getText().toString());
        assertTrue(view.menuTextView.isShown());
        ok();
        Map<String, String> kept = leaveAndSync(123);
        assertEquals("X", kept.get("1/2"));
        // Exactly one reply is kept: the mark of the tapped picture.
        assertEquals(1, kept.size());
    }

    // The other ways an answer reaches its question: each as the view hands it on.

    @Test
    public void aChosenItemReplacesTheOneChosenBefore() throws Exception {
        final SingleSelectScreen view = (SingleSelectScreen) open(104);
        // a tap on a row chooses its item; a tap on another row chooses that one instead
        tap(view.itemViews.get(0));
        // The second tap moves the choice, so only the second row stays selected.
        tap(view.itemViews.get(1));
        assertFalse(((SelectionItemView) view.itemViews.get(0)).isSelected());
        assertTrue(((SelectionItemView) view.itemViews.get(1)).isSelected());
        ok();
        // the question keeps only the chosen item, marked
        Map<String, String> kept = leaveAndSync(104);
        assertEquals("X", kept.get("1/2"));
        // The row that was chosen first and then replaced sends nothing, unlike on the
        // multi-select screen.
        assertEquals(1, kept.size());
    }

    @Test
    public void bothQuestionsOfASharedPageTakeTheirAnswers() throws Exception {
        open(127);
        final SynevelComplexLinearScreen page = (SynevelComplexLinearScreen) activity.screenManager.currentPage;
        // The shared page holds one view per question; the first question's second row is chosen.
        tap(((MultiSelectScreenView) page.complexViews[0]).itemViews.get(1));
        // the second question's answer is required: while it is empty the page shows no OK
        assertFalse(((FooterBar) page.controller).okButton.isShown());
        // a tap on the second question's menu hands on its answer and leaves the page
        tap(((CallbackSliderView) page.complexViews[1]).childViews.get(0));
        // The tap on the second question's menu leaves the page with no OK, since its OK was never
        // shown.
        Map<String, String> kept = leaveAndSync(127);
        assertEquals("Coffee", kept.get("1/2"));
        // The second question's first answer is keyed 2/1 and keeps the text "Amount".
        assertEquals("Amount", kept.get("2/1"));
    }

    @Test
    public void aScannedCodeReachesItsQuestion() throws Exception {
        final CaptureBarcodeScreen view = (CaptureBarcodeScreen) open(119);
        // the scanner hands its result to the view
        view.onResult("4006381333931", null);
        // The reply is set asynchronously, so the test polls until answer 1 carries the scanned
        // code.
        ClientStart.await(() -> "4006381333931".equals(replyOf(1)));
        ok(view);
        assertEquals("4006381333931", keptAfterSync(119).get("1/1"));
    }

    @Test
    public void aCapturedPositionReachesItsQuestion() throws Exception {
        final CaptureLocationScreenView view = (CaptureLocationScreenView) open(117);
        // the capture thread hands its fix to the view's handler
        Message fix = new Message();
        // A fix of 48.137 and 11.575 is handed to the view as the capture thread would, through
        // its handler.
        fix.obj = new GpsCoordinate(48.137, 11.575);
        view.resultHandler.sendMessage(fix);
        // The reply writes both numbers with four decimals and joins them with a colon:
        // 48.1370:11.5750.
        ClientStart.await(() -> "48.1370:11.5750".equals(replyOf(1)));
        ok(view);
        assertEquals("48.1370:11.5750", keptAfterSync(117).get("1/1"));
    }

    @Test
    public void aTakenPhotoReachesItsQuestion() throws Exception {
        final CaptureImageScreenView view = (CaptureImageScreenView) open(110);
        // the capture button opens the camera screen, which saves its picture and hands back its name
        view.performAction();
        // The camera screen is started for a result; its intent is kept so that the result can be
        // delivered back to it.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera screen's work is played by the test, which writes an 8 by 8 JPEG to the app
        // file whose name the result then carries.
        try (OutputStream out = activity.openFileOutput("CaptureTempImage.jpg", 0)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result names the saved file and the photo name; the reply becomes the photo name.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("imageData", "CaptureTempImage.jpg").putExtra("imageFileName", "photo.jpg"));
        ClientStart.await(() -> "photo.jpg".equals(replyOf(1)));
        ok(view);
        assertEquals("photo.jpg", keptAfterSync(110).get("1/1"));
        // the picture's bytes go with its name
        byte[] picture = start.server.keptData(110).get("1/1");
        assertEquals(8, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignatureReachesItsQuestion() throws Exception {
        final SignatureScreenView view = (SignatureScreenView) open(109);
        final ScreenBase question = shownQuestion();
        // two strokes on the drawing area, then OK: the view hands on the signature's image by name
        touch(view.m_SignatureView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view.m_SignatureView, MotionEvent.ACTION_MOVE, 60, 40);
        touch(view.m_SignatureView, MotionEvent.ACTION_UP, 90, 50);
        touch(view.m_SignatureView, MotionEvent.ACTION_DOWN, 20, 60);
        touch(view.m_SignatureView, MotionEvent.ACTION_MOVE, 80, 20);
        touch(view.m_SignatureView, MotionEvent.ACTION_UP, 100, 30);
        FooterBar footer = view.getFooterBar();
        footer.onClick(footer.okButton);
        // The reply is a generated file name, so only its .png ending is checked while polling.
        ClientStart.await(() -> replyOf(question, 1) != null && replyOf(question, 1).endsWith(".png"));
        assertEquals(replyOf(question, 1), keptAfterSync(109).get("1/1"));
        // and the image itself with its name: the theme's ink (0x333333, opaque) on each stroke,
        // white between them and beyond
        byte[] kept = start.server.keptData(109).get("1/1");
        Bitmap image = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        // (35,25) lies on the straight line from (10,10) to (60,40), and (26,55) lies close to the
        // line from (20,60) to (80,20). These checks need the image's pixels to line up with the
        // view's touch coordinates.
        assertEquals(0xFF333333, image.getPixel(35, 25));
        assertEquals(0xFF333333, image.getPixel(26, 55));
        // (35,37) falls between the two strokes, and (100,60) falls beyond both, so both must stay
        // white.
        assertEquals(Color.WHITE, image.getPixel(35, 37));
        assertEquals(Color.WHITE, image.getPixel(100, 60));
    }

    @Test
    public void aTypedTextReachesItsQuestion() throws Exception {
        final FullTextScreenView view = (FullTextScreenView) open(103);
        // its answer is required: while it is empty the screen shows no OK
        final FooterBar footer = view.getFooterBar();
        // The answer is required, so OK stays hidden while the field is empty.
        assertFalse(footer.okButton.isShown());
        // the empty answer's field takes the focus, and its text watcher hands on what is typed
        assertTrue(view.textEdit.requestFocus());
        view.textEdit.setText("Read it all");
        // The text watcher hands the text to answer 1 asynchronously; the OK button shows only
        // after that.
        ClientStart.await(() -> "Read it all".equals(replyOf(1)));
        ClientStart.await(() -> footer.okButton.isShown());
        // a later edit, once the screen has shown the first, goes to the same answer
        Thread.sleep(500L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.textEdit.setText("Read it twice");
        ClientStart.await(() -> "Read it twice".equals(replyOf(1)));
        // typed, then OK at once: the text goes with OK, and nothing of the left screen follows it
        view.textEdit.setText("Read it all twice");
        ok(view);
        assertEquals("Read it all twice", keptAfterSync(103).get("1/1"));
    }

    @Test
    public void aCodeTypedByHandReachesItsQuestion() throws Exception {
        final ManualBarcodeScreen view = (ManualBarcodeScreen) open(118);
        final ScreenBase question = shownQuestion();
        // the field takes the focus and the code; OK hands on what it holds
        assertTrue(view.inputEditText.requestFocus());
        view.inputEditText.setText("4006381333931");
        FooterBar footer = view.getFooterBar();
        footer.onClick(footer.okButton);
        ClientStart.await(() -> "4006381333931".equals(replyOf(question, 1)));
        assertEquals("4006381333931", keptAfterSync(118).get("1/1"));
    }

    @Test
    public void aTappedLinkMovesOn() throws Exception {
        final LinkItemMenuScreenView view = (LinkItemMenuScreenView) open(114);
        // a tap on the second item hands on its answer: the synevel's one question is done
        View item = view.childViews.get(1);
        // The item is driven by raw down and up events at (1,1), inside it, rather than by
        // performClick.
        touch(item, MotionEvent.ACTION_DOWN, 1, 1);
        touch(item, MotionEvent.ACTION_UP, 1, 1);
        // the chosen link's mark reaches the server with the next sync
        assertEquals("X", keptAfterSync(114).get("1/2"));
    }
}
