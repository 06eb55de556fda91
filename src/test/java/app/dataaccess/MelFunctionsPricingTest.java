/*
 * Runs the pricing procedures of a MEL script on a two-item document through a MainMenuMelRunner.
 * The test stores two condition tables and an exit script as global variables, registers the
 * document usage, and then prices the document. It checks that the exit was asked only about the
 * item that had no CMPGN_ID, and what the pricing wrote back into each item and into the header.
 */
package app.dataaccess;

import static app.script.ScriptInterpreter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.script.CacheEntry;

import com.zenlaro.client.android.app.ClientStart;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pricing procedures that a MEL script registers and runs on a document. */
@RunWith(RobolectricTestRunner.class)
public class MelFunctionsPricingTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    /**
     * Builds a Hashtable from alternating keys and values, so table("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count of arguments throws ArrayIndexOutOfBoundsException on the last key. A
     * null key or value throws from Hashtable.put.
     */
    static Hashtable table(Object... pairs) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }

    @Test
    public void campaignDeterminationAsksTheExitScriptForEachOpenItem() throws Exception {
        MainMenuMelRunner runner = MainMenuMelRunnerTest.runner(start = ClientStart.toMainMenu());
        // mpe_kalsm maps step "010" to a row that names KSCHL CP01 and ACCESS_MODE "C". mpe_kschl
        // gives CP01 its own row, so the step's condition type can be found in both tables.
        runner.setGlobalVariable("mpe_kalsm", table("010", table("STUNR", "010", "KSCHL", "CP01", "ACCESS_MODE", "C")));
        runner.setGlobalVariable("mpe_kschl", table("CP01", table("KSCHL", "CP01")));
        // The exit notes each item that it is asked about and refuses access.
        byte[] exit = MainMenuMelRunnerTest.code(SEQ, (short) 2,
                ASSIGN, GLOBAL, "asked", ADD, GLOBAL, "asked", ADD, SLOT, (short) 0, STRING, ";", (byte) 0,
                RETURN, FALSE);
        // The compiled exit is stored as a global under this name so that the pricing can find and
        // call it.
        runner.setGlobalVariable("mpe_cbCondAccessRequired", exit);

        // Registers empty usage tables under the same "A", "CMP", "1" keys that isDocumentMatching
        // is given next.
        runner.registerDocumentItemsUsage("A", "CMP", "1", new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable());
        // Item 000010 already carries a campaign and item 000020 has none, so only 000020 should
        // reach the exit.
        Hashtable items = table("000010", table("CMPGN_ID", "C1"), "000020", table("MGAME", 2.0));
        Hashtable header = new Hashtable();
        boolean priced = runner.isDocumentMatching("TA", "A", "CMP", "1", header, items, new Hashtable(), new Hashtable());

        assertTrue(priced);
        // A single "000020;" shows that the exit ran exactly once, for the item that lacked
        // CMPGN_ID.
        assertEquals("000020;", CacheEntry.unwrap(runner.getGlobalVariable("asked")));
        assertEquals("C1", ((Hashtable) items.get("000010")).get("CMPGN_ID"));
        assertEquals(";", ((Hashtable) items.get("000020")).get("CMPGN_ID"));
        // The header receives an empty table under CMPGN_ID rather than being left without the
        // key.
        assertEquals(new Hashtable(), header.get("CMPGN_ID"));
    }
}
