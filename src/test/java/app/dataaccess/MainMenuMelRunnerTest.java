/*
 * Runs MEL code through a MainMenuMelRunner built for a fresh synevel inside a client started up
 * to the main menu under Robolectric. Scripts are assembled by code(), which writes each part in
 * DataOutputStream's big-endian form chosen by its boxed type, and function() prefixes a body with
 * the FUNCTION op and its length. Each test stores the started client in the start field so that
 * the @After method can stop it. The tests check return values, globals, masterdata writes,
 * branches that are skipped, and the errors raised for bad code.
 */
package app.dataaccess;

import static app.script.ScriptInterpreter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.core.AppContext;
import app.masterdata.MasterdataCbo;
import app.masterdata.Synevel;
import app.script.CacheEntry;

import cipher.NoDecryptResult;

import com.zenlaro.client.android.app.ClientStart;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MEL scripts as a synevel's runner runs them: functions, variables, tables, loops and built-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuMelRunnerTest {

    /**
     * stop() dereferences this field, so every test must assign it before anything can fail.
     */
    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    /** A runner of a synevel of the running client, as the main menu makes it. */
    static MainMenuMelRunner runner(ClientStart start) {
        // Each call builds a new synevel, so runners made in different tests never share one.
        Synevel synevel = new Synevel();
        synevel.muid = 7;
        synevel.name = "test";
        return new MainMenuMelRunner(start.activity.startup.manager, new NoDecryptResult(), synevel, true);
    }

    /** MEL code: bytes as they stand, numbers and texts in the stream's own forms. */
    static byte[] code(Object... parts) throws IOException {
        // Dispatch follows the boxed class, so each literal must carry its exact type: (short) 0
        // writes two bytes, a bare 0 writes four as an Integer, and 1L writes eight. Any other
        // type is cast to byte[] and throws ClassCastException if it is not one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object part : parts) {
            if (part instanceof Byte) out.writeByte((Byte) part);
            else if (part instanceof Short) out.writeShort((Short) part);
            else if (part instanceof Integer) out.writeInt((Integer) part);
            else if (part instanceof Long) out.writeLong((Long) part);
            else if (part instanceof Double) out.writeDouble((Double) part);
            else if (part instanceof String) out.writeUTF((String) part);
            else out.write((byte[]) part);
        }
        return bytes.toByteArray();
    }

    static byte[] function(byte[] body) throws IOException {
        // body.length is an Integer, so writeInt puts it in four bytes ahead of the body.
        return code(FUNCTION, body.length, body);
    }

    @Test
    public void runsAScriptWithFunctionsTablesLoopsAndBuiltIns() throws Exception {
        MainMenuMelRunner runner = runner(start = ClientStart.toMainMenu());
        // In prefix order this computes slot0 * slot1 + 1, so called with 6 and 7 it returns 43.
        byte[] multiplyAddOne = code(RETURN, ADD, MUL, SLOT, (short) 0, SLOT, (short) 1, LONG, 1L);
        // SEQ with a count of 5 runs five statements, and the final RETURN's value becomes the
        // result of run.
        byte[] script = code(SEQ, (short) 5,
                ASSIGN, SLOT, (short) 0, function(multiplyAddOne), (byte) 0,
                ASSIGN, SLOT, (short) 1, CALL, SLOT, (short) 0, (byte) 2, LONG, 6L, LONG, 7L, (byte) 0,
                ASSIGN, GLOBAL, "order", SLOT, (short) 1, (byte) 2, STRING, "items", STRING, "count",
                WHILE, LT, SLOT, (short) 1, LONG, 46L,
                        ASSIGN, SLOT, (short) 1, ADD, SLOT, (short) 1, LONG, 1L, (byte) 0,
                RETURN, ADD, ADD, ADD, ADD, STRING, "n=", GET, GLOBAL, "order", (byte) 2, STRING, "items", STRING, "count",
                        STRING, "/", SLOT, (short) 1,
                        NATIVE, "nthSegment", (byte) 3, STRING, "a_b_c", STRING, "_", LONG, 1L);

        // Trace: slot 1 becomes 6*7+1 = 43 and is stored in order.items.count, the loop then
        // raises slot 1 to 46, and nthSegment of "a_b_c" split on "_" at index 1 gives "b",
        // producing "n=" + 43 + "/" + 46 + "b".
        assertEquals("n=43/46b", runner.run(script, new Object[0]));
        // The global keeps the value from the moment of assignment, so the loop's later increments
        // of slot 1 leave count at 43.
        Hashtable order = (Hashtable) CacheEntry.unwrap(runner.getGlobalVariable("order"));
        assertEquals(43L, ((Hashtable) order.get("items")).get("count"));
    }

    @Test
    public void aLargeNumberReachesTheMasterdataWithItsOwnDigits() throws Exception {
        MainMenuMelRunner runner = runner(start = ClientStart.toMainMenu());
        // The first two statements set the key and group entries of the global row;
        // updateMasterdata then writes that row for id 1.
        runner.run(code(SEQ, (short) 3,
                ASSIGN, GLOBAL, "row", STRING, "red", (byte) 1, STRING, "key",
                ASSIGN, GLOBAL, "row", DOUBLE, 4006381333931.0, (byte) 1, STRING, "group",
                NATIVE, "updateMasterdata", (byte) 5, LONG, 1L, GLOBAL, "row", FALSE, FALSE, FALSE), null);
        MasterdataCbo red = ((AppContext) start.activity.startup.manager.spiFactory).getEngine().getStoreStatus().readMasterdata(1L, "red");
        // The expected text keeps every digit and the ".0", not the exponent form
        // 4.006381333931E12 that Double.toString would give.
        assertEquals("4006381333931.0", red.poolGroup);
    }

    @Test
    public void skipsTheBranchNotTakenAndReportsBadCode() throws Exception {
        MainMenuMelRunner runner = runner(start = ClientStart.toMainMenu());
        // The branch not taken is only read past: calling a number there would fail.
        assertEquals(2L, runner.run(code(IF, FALSE, CALL, LONG, 1L, (byte) 0, LONG, 2L), null));
        // AND stops at FALSE, so the CALL on its right is read past and never run.
        assertFalse(runner.evaluateCondition(code(AND, FALSE, CALL, LONG, 1L, (byte) 0)));
        // EQ treats 1L and 1.0 as equal, so the text "1" of the taken branch is returned.
        assertEquals("1", runner.evaluateText(code(IF, EQ, LONG, 1L, DOUBLE, 1.0, STRING, "1", STRING, "0")));
        // The runners are lenient: a built-in that this version lacks gives null.
        assertNull(runner.run(code(NATIVE, "noSuchBuiltIn", (byte) 0), null));
        try {
            // Run directly, calling a number throws IllegalStateException, unlike the skipped
            // calls above.
            runner.run(code(CALL, LONG, 1L, (byte) 0), null);
            fail("a number is no function");
        } catch (IllegalStateException expected) {
        }
        try {
            // runScript reports an unknown op code as an IOException, a different type from the
            // error for a bad call.
            runner.runScript(code((byte) 99));
            fail("99 is no op code");
        } catch (IOException expected) {
        }
    }
}
