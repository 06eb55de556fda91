/*
 * Checks, in a started client, that a question's exit script runs when the question is left. The
 * test opens synevel 130, presses OK, and waits for the main menu. It then builds a fresh
 * MainMenuMelRunner over the synevel read back from data access and reads the variable the script
 * set. Last, it syncs and checks that the question's preset answer is among the server's kept
 * replies.
 */
package app.dataaccess;

import static org.junit.Assert.assertEquals;

import app.manager.ServiceManager;
import app.masterdata.Synevel;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.script.CacheEntry;
import app.survey.SurveyItemListTest;

import cipher.NoDecryptResult;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.footer.FooterBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A question's script as its screen's runner (ScreenBase.scriptRunner) runs it: synevel 130 of the
 * stand-in server, whose question sets the synevel's variable seen = "yes" as it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class SynevelMelRunnerTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    @Test
    public void theExitScriptRunsWhenOkLeavesTheQuestion() throws Exception {
        SurveyItemListTest.open(start = ClientStart.toMainMenu(), 130);
        ((FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller).okButton.performClick();
        // Leaving the question does not finish within the click, so the test waits for the
        // category screen before it reads anything back.
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);

        ServiceManager services = start.activity.startup.manager;
        Synevel synevel = services.dataAccess.findSynevel(130).fileIo;
        // A new runner, not the screen's own one, so the value it reads must come from the synevel
        // held by data access.
        MainMenuMelRunner runner = new MainMenuMelRunner(services, new NoDecryptResult(), synevel, false);
        assertEquals("yes", CacheEntry.unwrap(runner.getGlobalVariable("seen")));
        // and the question's preset answer reaches the server
        start.syncFromMainMenu();
        // Replies are kept under the key "1/1", and the preset answer "Ann" must be stored there
        // after the sync.
        assertEquals("Ann", start.server.keptReplies(130).get("1/1"));
    }
}
