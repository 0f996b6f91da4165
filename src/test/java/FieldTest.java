/*
 * Runs small scripts through Play to check menus, leaving the field, events, random encounters,
 * scenes and map changes. Most checks read the mode and menu state that frame() leaves behind and
 * the flags the script sets. Keys go in through Play.press, which presses a key and then runs a
 * frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import com.nttdocomo.ui.Display;

/**
 * Jobs 7 to 9: menus and leaving the field, events, maps and scenes.
 */
public class FieldTest
{
    @Test
    public void menusWaitUntilClosedAndTheExitActionEndsTheApplication() throws Exception
    {
        // menu 0 (waits for state 0), menu 1 (waits for state 3), flag 1, exit
        Play.play(Play.code(3, 0, 3, 1, 5, 1, 3, 7), r -> {
            // Menu 0 stays open (state 1) until confirm, which gives state 3 for one frame. Menu 1
            // opens on the next frame, and its confirm lets the script set flag 1 and reach the
            // exit, putting mode 4; the frame after that ends the application.
            r.frame();
            assertEquals(1, r.getMenuState());
            Play.frames(r, 2);
            assertEquals(1, r.getMenuState());
            Play.press(r, Display.KEY_SELECT);
            assertEquals(3, r.getMenuState());
            r.frame();
            assertEquals(1, r.getMenuState());
            Play.press(r, Display.KEY_SELECT);
            assertEquals(1, r.script.flags[1]);
            assertEquals(4, r.getMode());
            assertFalse(r.ended);
            r.frame();
            assertTrue(r.ended);
        });
    }

    @Test
    public void theConfirmThatClosesAMenuIsNotSeenByTheScript() throws Exception
    {
        // The confirm that closes menu 1 is masked off, so opcode 21 starts with counters[0] still
        // 0.
        Play.play(Play.code(3, 1, 21, 2, 0), r -> {
            r.frame();
            Play.press(r, Display.KEY_SELECT);
            assertEquals(21, r.script.opcode);
            assertEquals(0, r.script.counters[0]);
        });
    }

    @Test
    public void anEventLeavesTheFieldAndTheScriptResumesAfterIt() throws Exception
    {
        // Event 1 puts mode 4 with pendingEvent 1. With exitMode 0, the next frame returns to mode
        // 0, and the script goes on to set flag 2 and halt.
        Play.play(Play.code(5, 1, 15, 1, 5, 2, 2, 0), r -> {
            r.frame();
            assertEquals(4, r.getMode());
            assertEquals(1, r.pendingEvent);
            r.frame();
            assertEquals(0, r.getMode());
            r.frame();
            assertEquals(1, r.script.flags[2]);
            assertFalse(r.script.isRunning());
            assertFalse(r.ended);
        });
    }

    /**
     * A Random whose nextInt always returns roll, so random(low, high) gives low + roll.
     */
    private static Random rolling(final int roll)
    {
        return new Random()
        {
            public int nextInt(int bound)
            {
                return roll;
            }
        };
    }

    @Test
    public void commandTwoFiresOnlyOnARollBelowTwenty() throws Exception
    {
        // A roll of 20 stays on the field; a roll of 19 raises event 2 and mode 4.
        Play.play(Play.code(15, 2, 2, 0), r -> {
            r.generator = rolling(20);
            r.frame();
            assertEquals(0, r.getMode());
            assertEquals(0, r.pendingEvent);
        });
        Play.play(Play.code(15, 2, 2, 0), r -> {
            r.generator = rolling(19);
            r.frame();
            assertEquals(4, r.getMode());
            assertEquals(2, r.pendingEvent);
        });
    }

    @Test
    public void aSceneRunsThenTheFieldGoesOnAndAMapChangeStartsTheNewMapFromItsStart() throws Exception
    {
        // scene 0 sets flag 2 and halts; then flag 1 and map 0, which shows its line
        Play.play(Play.code(16, 0, 5, 1, 52, 0), r -> {
            // Two frames reach mode 7. The scene sets flag 2 and halts, which returns to mode 0
            // before flag 1 is set; the map load then takes two more frames before mapReady is
            // true and the new map's line is shown.
            Play.frames(r, 2);
            assertEquals(7, r.getMode());
            r.frame();
            assertEquals(1, r.script.flags[2]);
            assertEquals(0, r.script.flags[1]);
            assertEquals(0, r.getMode());
            r.frame();
            assertEquals(1, r.script.flags[1]);
            assertFalse(r.mapReady);
            Play.frames(r, 2);
            assertTrue(r.mapReady);
            assertEquals("Hello.", r.script.textLines[0].trim());
        });
    }
}
