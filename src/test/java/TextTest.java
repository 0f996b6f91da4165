/*
 * Runs byte scripts built by Play.code, with string arguments after the bytes, through the runner
 * frame by frame and key by key. The tests then check the runner's window state and the
 * interpreter's label, face, text lines, opcode, counters, flags, call depth and narration
 * entries. They cover the text window, narration, the two-choice question, if/else-if/else, call
 * and return, jump, wait, halt, stop, the input mask and auto-advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nttdocomo.ui.Display;

/**
 * Jobs 3 to 6: the text window, narration, the two-choice question and script flow.
 */
public class TextTest
{
    @Test
    public void theWindowOpensRevealsTheLineAndTheConfirmKeyCompletesAndClosesIt() throws Exception
    {
        // label "Ann", face 3, text "Hi!", wait for the key and close, halt
        byte[] script = Play.code(20, 0, 11, 32, 3, 4, 0, 16, 31, 2, 0, "Ann", "Hi!");
        Play.play(script, r -> {
            r.frame();
            assertTrue(r.windowOpen);
            assertEquals("Ann", r.script.label.trim());
            assertEquals(3, r.script.face);
            // One frame plus five more leave the opening animation at its last frame, 5.
            Play.frames(r, 5);
            assertEquals(5, r.windowFrame);
            r.frame();
            assertEquals(1, r.script.counters[2]);
            // The first SELECT shows the whole line at once and moves on to opcode 31, which waits
            // for a key.
            Play.press(r, Display.KEY_SELECT);
            assertEquals("Hi!", r.script.textLines[0].trim());
            assertEquals(31, r.script.opcode);
            // While opcode 31 waits, the window stays open however many frames pass.
            Play.frames(r, 3);
            assertTrue(r.windowOpen);
            // The second SELECT starts the close, which takes five frames and resets face to 255.
            Play.press(r, Display.KEY_SELECT);
            Play.frames(r, 5);
            assertFalse(r.windowOpen);
            assertEquals(255, r.script.face);
            r.frame();
            assertFalse(r.script.isRunning());
        });
    }

    @Test
    public void settingTwoMakesTextFinishAtOnce() throws Exception
    {
        // A single frame is enough both to open the window fully and to halt the script.
        Play.play(Play.code(68, 2, 4, 0, 7, 2, 0, "Hi!"), r -> {
            r.frame();
            assertEquals(5, r.windowFrame);
            assertFalse(r.script.isRunning());
        });
    }

    @Test
    public void narrationLinesKeepTheirLeadingValues() throws Exception
    {
        // Three narration entries, each with a leading value, 40, 8 and 60, and the strings "Ab",
        // "Cd" and "Ef".
        byte[] script = Play.code(7, 0, 40, 0, 17, 26, 0, 8, 0, 21, 27, 0, 60, 0, 25, 2, 0,
            "Ab", "Cd", "Ef");
        Play.play(script, r -> {
            Play.frames(r, 4);
            assertEquals(26, r.script.opcode);
            Play.frames(r, 5);
            assertFalse(r.script.isRunning());
            assertEquals(3, r.script.entryCount);
            assertEquals("Ef", r.script.textLines[2].trim());
            // entryValues keeps the leading values in script order.
            assertEquals(40, r.script.entryValues[0]);
            assertEquals(8, r.script.entryValues[1]);
            assertEquals(60, r.script.entryValues[2]);
            assertFalse(r.windowOpen);
        });
    }

    @Test
    public void theQuestionsCursorMovesAndConfirmJumpsToTheChosenTarget() throws Exception
    {
        // choice 0 sets flag 1, choice 1 sets flag 2
        byte[] script = Play.code(59, 0, 5, 0, 9, 5, 1, 2, 0, 5, 2, 2, 0);
        Play.play(script, r -> {
            Play.frames(r, 6);
            // DOWN moves the cursor to 1, UP back to 0 and DOWN to 1 again, so SELECT picks choice
            // 1 and only flag 2 is set.
            Play.press(r, Display.KEY_DOWN);
            assertEquals(1, r.menuCursor[0]);
            Play.press(r, Display.KEY_UP);
            Play.press(r, Display.KEY_DOWN);
            Play.press(r, Display.KEY_SELECT);
            Play.frames(r, 6);
            assertEquals(0, r.script.flags[1]);
            assertEquals(1, r.script.flags[2]);
            assertFalse(r.windowOpen);
        });
    }

    @Test
    public void flagsCallsJumpsWaitsAndHaltTakeTheScriptWhereTheySay() throws Exception
    {
        byte[] script = Play.code(
            30, 0, 20,                      // 0: frame delay 20
            33, 0, 0,                       // 3: window at the top
            113,                            // 6
            5, 1,                           // 7: flag 1 on
            11, 0, 1, 0, 0, 0, 21, 0, 0,    // 9: if flag 1
            18, 0, 33,                      // 18: call 33
            14,                             // 21: end
            29, 0, 2,                       // 22: wait 2 frames
            17, 0, 30,                      // 25: jump 30
            5, 9,                           // 28: skipped
            2, 0,                           // 30: halt
            6,                              // 32
            5, 3,                           // 33: flag 3 on
            19);                            // 35: return
        Play.play(script, r -> {
            // Offsets 0 to 21 run within this frame: flag 1 is on, so the if block calls 33, which
            // sets flag 3 and returns; depth -1 shows that no call is left open.
            r.frame();
            assertEquals(20, r.script.delay);
            assertEquals(0, r.script.windowY);
            assertTrue(r.script.hasStarted);
            assertEquals(1, r.script.flags[3]);
            assertEquals(-1, r.script.depth);
            // The two-frame wait at offset 22 keeps the script running through these frames; the
            // next frame jumps to 30 and halts.
            Play.frames(r, 2);
            assertTrue(r.script.isRunning());
            r.frame();
            assertFalse(r.script.isRunning());
            // The jump to 30 passes over offset 28, so flag 9 is never set.
            assertEquals(0, r.script.flags[9]);
        });
    }

    @Test
    public void ifElseIfAndElseTakeOneBranchOfTheChain() throws Exception
    {
        // flags[4], [5] or [6] tell which branch ran
        int[][] cases = { { 1, 4 }, { 2, 5 }, { 0, 6 } };
        for (final int[] c : cases)
        {
            // The false targets 13 and 24 lead to the next test in the chain, and 29 is the end
            // that a taken branch jumps to.
            byte[] script = Play.code(
                5, c[0],                        // 0
                11, 0, 1, 0, 0, 0, 13, 0, 0,    // 2: if flag 1
                5, 4,                           // 11
                12, 0, 2, 0, 0, 0, 24, 0, 29,   // 13: else if flag 2
                5, 5,                           // 22
                13, 0, 29,                      // 24: else
                5, 6,                           // 27
                14,                             // 29: end
                2, 0);
            Play.play(script, r -> {
                r.frame();
                assertFalse(r.script.isRunning());
                for (int f = 4; f <= 6; f++)
                    assertEquals(f == c[1] ? 1 : 0, r.script.flags[f]);
            });
        }
    }

    @Test
    public void stopHoldsTheScript() throws Exception
    {
        // After three frames the interpreter still has not reached "5, 1", so flag 1 stays 0 and
        // the script keeps running.
        Play.play(Play.code(45, 5, 1, 2, 0), r -> {
            Play.frames(r, 3);
            assertEquals(0, r.script.flags[1]);
            assertTrue(r.script.isRunning());
        });
    }

    @Test
    public void theInputMaskHidesKeysFromTheScript() throws Exception
    {
        // Neither SELECT nor KEY_5 changes counter 0 while the mask is set.
        Play.play(Play.code(82, 0, 1, 21, 2, 0), r -> {
            r.frame();
            Play.press(r, Display.KEY_SELECT);
            Play.press(r, Display.KEY_5);
            assertEquals(0, r.script.counters[0]);
        });
    }

    @Test
    public void autoAdvancePassesKeyWaitsButStopsAtTheQuestion() throws Exception
    {
        // Within four frames the key wait at 21 is passed without a press, but twenty more frames
        // leave the script on the question.
        Play.play(Play.code(108, 21, 59, 0, 0, 0, 0), r -> {
            Play.frames(r, 4);
            assertEquals(59, r.script.opcode);
            Play.frames(r, 20);
            assertEquals(59, r.script.opcode);
            assertEquals(2, r.script.counters[0]);
        });
    }
}
