/*
 * Drives main-menu events of the running client under Robolectric and checks which controller
 * state and which page ScreenManager ends on for each. Every test starts through startAtMainMenu
 * and sends an event number to the current page (optionSelected, send or sendWith). It then polls
 * with ClientStart.await until manager.currentScreen, the state, and manager.currentPage, the page
 * shown, both have the expected types, since states and pages change asynchronously. Texts are
 * then read from the page's views by resource id, either with collectTexts or with findViewById.
 * The start field holds the running client, and stop() ends it after each test.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dispatch.EventMessage;
import app.masterdata.Validation;
import app.screen.DialogScreen;
import app.screen.ErrorScreen;
import app.screen.InfoScreen;
import app.screen.MainMenuCategoryScreen;
import app.screen.ScreenManager;
import app.screen.SyncScreen;
import app.screen.SyncStatusScreen;
import app.screen.SynevelLinearScreen;
import app.script.ScriptInterpreter;
import app.table.ErrorInfo;
import app.ui3.ActionDialog;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

/**
 * The flow from the main menu's tool bar to the info screen (event 201) and through a sync (200)
 * and back (241), to the error screen of a failing state and to the dialog screen of a question's
 * validation, through the EventProcessor, the controller states and ScreenManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {

    /**
     * Kept in a field so that stop() can end the client even when a test fails.
     */
    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /**
     * Starts the client and returns its ScreenManager; the start field is set here because the
     * tests reach the server and the activity's startup through it.
     */
    private ScreenManager startAtMainMenu() throws Exception {
        start = ClientStart.toMainMenu();
        return start.activity.screenManager;
    }

    /**
     * A depth-first walk that adds, in layout order, the text of each TextView with the given id;
     * list rows reuse one id, so one call gathers all of them. Views with other ids are still
     * searched below.
     */
    private static void collectTexts(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The info screen (event 201) lists the rows of ControllerStateMenuInfo under their labels. */
    @Test
    public void infoScreenShowsTheInfoRows() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(201);
        // Both the state and the page are awaited, so the page that is read belongs to the info
        // state and not to the one before.
        ClientStart.await(() -> manager.currentScreen instanceof ControllerStateMenuInfo && manager.currentPage instanceof InfoScreen);
        List<String> labels = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.InfoScreenItemLabel, labels);
        // Only two labels are required, so extra info rows do not break the test; the whole list
        // is the failure message.
        assertTrue(labels.toString(), labels.contains("Vendor") && labels.contains("Version"));
    }

    /**
     * A sync (event 200) runs against the stand-in server and, with the option to show its result
     * on, ends on the sync screen, which shows the sync manager's result text; back (241) returns
     * to the main menu.
     */
    @Test
    public void syncEndsOnTheSyncScreenWithItsResult() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        // the option to show the result of a sync (key 68), as the options screen sets it
        start.activity.startup.manager.syncHelper.syncSilentShowResult = true;
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(200);
        ClientStart.await(() -> manager.currentScreen instanceof SyncDoneState && manager.currentPage instanceof SyncScreen);
        List<String> status = new ArrayList<String>();
        collectTexts(manager.currentPage.getView(), R.id.SyncScreenSyncStatusTextView, status);
        // The status text must equal the state's own label, so the page shows this sync's result
        // text.
        assertEquals(((SyncDoneState) manager.currentScreen).getLabel(), status.get(0));

        manager.currentPage.send(241);
        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen);
    }

    /**
     * While a sync (event 200, not silent) runs, ScreenManager shows its state on the sync status
     * screen (type 4) under the state's title; against a server that was stopped the sync fails
     * and the flow returns to the main menu.
     */
    @Test
    public void syncShowsItsStatusAndAFailedOneReturnsToTheMainMenu() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        // Stopping the server before the sync makes it fail, and that failure is the path back to
        // the main menu tested here.
        start.server.stop();
        ((MainMenuCategoryScreen) manager.currentPage).optionSelected(200);
        // The status page is checked while the sync still runs, before the failure sends the flow
        // back.
        ClientStart.await(() -> manager.currentScreen instanceof SyncState2 && manager.currentPage instanceof SyncStatusScreen);
        HeaderBar header = (HeaderBar) manager.currentPage.getView().findViewById(R.id.SyncScreenHeaderBar);
        assertEquals(((SyncState2) manager.currentScreen).getTitle(), header.titleView.getText().toString());

        ClientStart.await(() -> manager.currentScreen instanceof MainMenuCategory && manager.currentPage instanceof MainMenuCategoryScreen);
        // Only a lower bound on syncManager.state is checked, so any value of 276 or more passes.
        assertTrue(start.activity.startup.manager.syncManager.state >= 276);
    }

    /**
     * A state that fails on an event (a hotkey event whose data is no HotkeyEventData) ends on
     * the error screen (type 9999), which shows the event, the state and the failure's message.
     */
    @Test
    public void aFailingStateEndsOnTheErrorScreen() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        // Event 243 is sent with a plain EventMessage as its data, which the main-menu state does
        // not accept, so the state fails and the error screen follows.
        manager.currentPage.sendWith(243, new EventMessage("F"));
        ClientStart.await(() -> manager.currentScreen instanceof ErrorInfo && manager.currentPage instanceof ErrorScreen);
        ViewGroup content = (ViewGroup) manager.currentPage.getView().findViewById(R.id.ErrorScreenContentLayout);
        // The error text is the last child of the content layout; the assertions fix its start
        // (the event number, then the state's name) and look for the failure message anywhere in
        // it.
        String text = ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString();
        assertTrue(text, text.startsWith("Event: 243\nState: ControllerStateMainMenuAndCategory"));
        assertTrue(text, text.contains("EVT_HOTKEY only process HotkeyEventDataCallback objects"));
    }

    /**
     * A question whose validation matches as the user goes on (OK) leads to ValidationState, which
     * ScreenManager shows on the dialog screen (type 21): the validation's title and text.
     */
    @Test
    public void aMatchingValidationOpensTheDialogScreen() throws Exception {
        final ScreenManager manager = startAtMainMenu();
        // Entry 100 is a question screen; the wait needs both SynevelQuestionState and a drawn
        // view2, so the footer used below exists.
        ClientStart.tapEntry(start.activity, 100);
        ClientStart.await(() -> start.activity.startup.runner.currentState instanceof SynevelQuestionState
                && manager.currentPage instanceof SynevelLinearScreen && ((SynevelLinearScreen) manager.currentPage).view2 != null);
        // The stand-in serves no validations: the question gets one as its synevel would hold
        // it, an error whose condition is always true.
        Validation validation = new Validation();
        // A condition of a single TRUE byte matches whenever it is evaluated, and type 1 makes the
        // validation an error.
        validation.cond = new byte[] {ScriptInterpreter.TRUE};
        validation.text = "Name is missing";
        validation.type = 1;
        ((SynevelQuestionState) start.activity.startup.runner.currentState).questions[0].question.validations = new Validation[] {validation};

        FooterBar footer = ((SynevelLinearScreen) manager.currentPage).view2.getFooterBar();
        // onClick is called with the OK button itself, going through the footer's own listener as
        // a tap would.
        footer.onClick(footer.okButton);
        // The dialog is made after the page is shown, so dialog != null is awaited as well.
        ClientStart.await(() -> manager.currentScreen instanceof ValidationState && manager.currentPage instanceof DialogScreen
                && ((DialogScreen) manager.currentPage).dialog != null);
        ActionDialog dialog = ((DialogScreen) manager.currentPage).dialog;
        assertTrue(dialog.isShowing());
        // an error (type 1) is titled with its text, not its key (validation-error)
        assertEquals("Error", dialog.titleView.getText().toString());
        assertEquals("Name is missing", dialog.textView.getText().toString());
    }
}
