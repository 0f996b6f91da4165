/*
 * Runs small hand-made scripts through Play and checks interpreter and runner state after set
 * numbers of frames. The cases cover where people, zones, ticks and regions land, what clearing
 * removes, walking with alternating and mirrored frames, idle frame swaps, fading, gliding, and
 * the camera following the player, being freed and panning. Each test's bytes from Play.code
 * replace the loaded map's code before the first frame, and frame counts are chosen so each
 * assertion reads the state after a known frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 10 to 12: map objects, actors, the player and the camera.
 */
public class ActorTest
{
    @Test
    public void aPersonOnATakenSpotIsShiftedRightUntilFree() throws Exception
    {
        // People on one spot: the second is placed 16 pixels right of the first (x 56 against 40),
        // and the region becomes a third list entry with spans[2][0] equal to 3.
        byte[] script = Play.code(
            0, 2, 1, 0, 7, 0, 0, 0,     // 0: person at column 2, row 1
            0, 2, 1, 0, 8, 0, 0, 0,     // 8: another on the same spot
            62, 3, 3, 1, 0, 0,          // 16: zone
            69, 0, 9,                   // 22: its value
            99, 1, 2, 5,                // 25: tick
            58, 0, 0, 0, 0, 0, 3, 0, 4, 0, 0,   // 29: region
            2, 0);
        Play.play(script, r -> {
            r.frame();
            assertEquals(3, r.script.listCount);
            assertEquals(40, r.script.rects[0][0]);
            assertEquals(56, r.script.rects[1][0]);
            assertEquals(40, r.script.rects[1][1]);
            assertEquals(9, r.script.zoneValues[0]);
            assertEquals(16, r.script.tickRanges[0][0]);
            assertEquals(5, r.script.tickValues[0]);
            assertEquals(3, r.script.spans[2][0]);
        });
    }

    @Test
    public void clearingRemovesActorsZonesAndTicksButNotPeople() throws Exception
    {
        // Clearing (57) leaves the single person in the list and empties actors, zones and ticks.
        Play.play(Play.code(0, 2, 1, 0, 7, 0, 0, 0, 1, 0, 0, 0, 0, 62, 3, 3, 1, 0, 0, 99, 1, 2, 5,
            57, 2, 0), r -> {
            r.frame();
            assertEquals(1, r.script.listCount);
            assertEquals(0, r.script.actorCount + r.script.zoneCount + r.script.tickCount);
        });
    }

    @Test
    public void anActorWalksRightWithAlternatingFramesAndRestsFacingRight() throws Exception
    {
        // actor at (0, 0); walk to column 2 at 4 pixels a frame with base frame 0
        Play.play(Play.code(1, 0, 0, 0, 0, 46, 0, 0, 2, 4, 2, 0), r -> {
            r.frame();
            r.frame();
            assertEquals(3, r.script.targets[0]);
            // At 4 pixels a frame, the actor is at x 20 after six frames and at column 2 (x 32)
            // after nine, when it rests on frame 2; the next frame finds the script halted.
            Play.frames(r, 4);
            assertEquals(4, r.script.targets[0]);
            assertEquals(20, r.script.currentValues[0][0]);
            Play.frames(r, 3);
            assertEquals(32, r.script.currentValues[0][0]);
            assertEquals(2, r.script.targets[0]);
            r.frame();
            assertTrue(!r.script.isRunning());
        });
    }

    @Test
    public void walkingLeftUsesTheMirroredFramesAndSnapsOnOvershoot() throws Exception
    {
        // actor at (37, 0) walks to column 0 at 16 a frame with base frame 7
        Play.play(Play.code(53, 2, 5, 0, 0, 0, 0, 54, 0, 7, 0, 0, 16, 2, 0), r -> {
            Play.frames(r, 2);
            // At 16 a frame, x goes from 37 to 21 after two frames. A further step after 5 would
            // pass 0, so the walk ends with x at 0 and the resting frame 7 + 32770.
            assertEquals(7 + 32771, r.script.targets[0]);
            assertEquals(21, r.script.currentValues[0][0]);
            r.frame();
            assertEquals(7 + 32772, r.script.targets[0]);
            r.frame();
            assertEquals(0, r.script.currentValues[0][0]);
            assertEquals(7 + 32770, r.script.targets[0]);
        });
    }

    @Test
    public void anIdleFramePairSwapsEveryPeriod() throws Exception
    {
        // Period 2 with frames 10 and 11: 10 after one frame, 11 after two, and 10 again after
        // four.
        Play.play(Play.code(1, 0, 0, 0, 0, 51, 0, 10, 0, 11, 2, 2, 0), r -> {
            r.frame();
            assertEquals(10, r.script.targets[0]);
            r.frame();
            assertEquals(11, r.script.targets[0]);
            Play.frames(r, 2);
            assertEquals(10, r.script.targets[0]);
        });
    }

    @Test
    public void aFadeShrinksTheActorThenHidesIt() throws Exception
    {
        // actor with frame 5 fades out from its full width (type 1), two pixels a frame
        Play.play(Play.code(1, 0, 0, 0, 0, 39, 0, 5, 73, 1, 2, 0), r -> {
            r.frame();
            assertEquals(65536 | 5, r.script.targets[0]);
            assertEquals(16, r.script.ranges[0][1]);
            // The width starts at the full 16 and loses 2 a frame, reaching 0 after eight more
            // frames. The actor keeps the fade bit for seven frames after that, then its target
            // becomes 255 while the script still runs.
            Play.frames(r, 8);
            assertEquals(0, r.script.ranges[0][1]);
            assertEquals(2, r.script.ranges[0][0]);
            Play.frames(r, 7);
            assertEquals(65536 | 5, r.script.targets[0]);
            r.frame();
            assertEquals(255, r.script.targets[0]);
            assertTrue(r.script.running);
        });
    }

    @Test
    public void anActorGlidesOntoItsEndPoint() throws Exception
    {
        // from (0, 0) to (10, 16) over 3 frames
        Play.play(Play.code(1, 0, 0, 0, 0, 75, 0, 10, 1, 0, 3, 2, 0), r -> {
            // Three frames leave x at 6, and the fourth lands exactly on (10, 16).
            Play.frames(r, 3);
            assertEquals(6, r.script.currentValues[0][0]);
            r.frame();
            assertEquals(10, r.script.currentValues[0][0]);
            assertEquals(16, r.script.currentValues[0][1]);
        });
    }

    @Test
    public void theCameraFollowsThePlayerUntilFreedThenPansAndFollowsAgain() throws Exception
    {
        // player at column 3, row 2; a frame later free the camera, pan it to x 32, follow again
        Play.play(Play.code(48, 3, 2, 61, 0, 3, 29, 0, 0, 76, 49, 2, 8, 77, 2, 0), r -> {
            // Column 3, row 2 puts the player at (56, 48), and centring puts the camera 112 pixels
            // back on each axis, at (-56, -64). After the camera is freed, the pan reaches 24
            // after twelve frames and 32 on the next; following again returns it to -56.
            r.frame();
            assertEquals(56, r.playerX);
            assertEquals(48, r.playerY);
            assertEquals(3, r.playerFrame);
            assertEquals(-56, r.cameraX);
            assertEquals(-64, r.cameraY);
            Play.frames(r, 12);
            assertEquals(24, r.cameraX);
            r.frame();
            assertEquals(32, r.cameraX);
            r.frame();
            assertEquals(-56, r.cameraX);
        });
    }

    @Test
    public void aPanAlreadyOnItsTargetLeavesTheNextMultiFrameOpcodeItsStart() throws Exception
    {
        // scroll to (32, 0), pan x to 32, pan y to 0, then wait 3 frames and set flag 1
        Play.play(Play.code(76, 35, 2, 0, 49, 2, 8, 50, 0, 8, 29, 0, 3, 5, 1, 2, 0), r -> {
            // The pan is already on target, so after five frames the wait (29) is the current
            // opcode; flag 1 is still clear after eight frames and set after nine.
            Play.frames(r, 5);
            assertEquals(29, r.script.opcode);
            Play.frames(r, 3);
            assertEquals(0, r.script.flags[1]);
            r.frame();
            assertEquals(1, r.script.flags[1]);
        });
    }
}
