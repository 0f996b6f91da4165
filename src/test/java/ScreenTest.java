/*
 * Checks audio, settings, screen effects and the party through small scripts. Sound calls are read
 * from the text collected by Play.listen, and everything else from the runner's fields. Frame
 * counts follow when each opcode finishes, so each assertion reads the state after a known frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.nttdocomo.ui.Graphics;

/**
 * Jobs 13 to 15: sound and settings, the screen, and the party.
 */
public class ScreenTest
{
    @Test
    public void musicPlaysOnceSoundsPlayAndSettingsTurnOnAndBack() throws Exception
    {
        // The second 89, 1 prints nothing more. The first frame prints the volume, bgm1 and se4
        // and sets setting 2; two frames later bgm1 stops and the setting is back to 0.
        byte[] script = Play.code(89, 1, 89, 1, 88, 4, 68, 2, 29, 0, 0, 90, 92, 2, 0);
        Play.play(script, r -> {
            ByteArrayOutputStream out = Play.listen();
            r.frame();
            assertEquals(1, r.getSetting(2));
            assertEquals("sound: volume 64\nsound: play resource:///bgm1.mld\n"
                + "sound: play resource:///se4.mld\n", out.toString().replace("\r", ""));
            out.reset();
            Play.frames(r, 2);
            assertEquals("sound: stop resource:///bgm1.mld\n", out.toString().replace("\r", ""));
            assertEquals(0, r.getSetting(2));
            assertFalse(r.isMusicPlaying(1));
        });
    }

    @Test
    public void musicIsSilentAtVolumeZero() throws Exception
    {
        Play.play(Play.code(89, 2, 2, 0), r -> {
            // With volume set to 0 before the frame, the track is started and its volume is then
            // turned to 0.
            r.setParam(0, 0);
            ByteArrayOutputStream out = Play.listen();
            r.frame();
            assertTrue(out.toString().replace("\r", "").endsWith(
                "sound: play resource:///bgm2.mld\nsound: volume 0\n"));
        });
    }

    @Test
    public void paletteMovingPointLetterboxParticlesPicturesAndStatusShow() throws Exception
    {
        byte[] script = Play.code(
            64, 3,                              // 0: palette 3
            72, 0, 0, 0, 0, 0, 23, 0, 10,       // 2: a point from (0, 0) to (23, 10)
            74, 16, 32,                         // 11: palette blend
            29, 0, 3,                           // 14
            78, 0, 20, 0, 200,                  // 17: letterbox rows 20..200
            103, 5, 0, 2, 0, 96, 1, 112, 2, 60, 65,
            29, 0, 0,
            79, 2, 0);
        Play.play(script, r -> {
            // Palette 3 is grey (3, 3, 3), and the point takes its first step, to x 4, in the same
            // frame. Its x then reaches 16 after four steps and 23 on the fifth; eight frames of
            // particles later, particleMode and effectType are back to 0.
            r.frame();
            assertEquals(Graphics.getColorOfRGB(3, 3, 3), r.background);
            assertEquals(4, r.effectParams[2]);
            r.frame();
            assertEquals(Graphics.getColorOfRGB(16, 32, 0), r.background);
            Play.frames(r, 2);
            assertEquals(16, r.effectParams[2]);
            assertEquals(8, r.effectParams[3]);
            r.frame();
            assertEquals(23, r.effectParams[2]);
            assertEquals(10, r.effectParams[3]);
            r.frame();
            assertEquals(2, r.effectType);
            assertEquals(200, r.effectParams[1]);
            assertEquals(1, r.particleMode);
            assertTrue(r.particlePositions[0][0] != r.particlePositions[9][0]);
            assertEquals(1, r.image);
            assertEquals(2, r.overlay);
            assertTrue(r.statusShown);
            Play.frames(r, 8);
            assertEquals(0, r.particleMode);
            assertEquals(0, r.effectType);
        });
    }

    @Test
    public void thePartysFirstMemberLeadsAndSaveAndRestoreBringItBack() throws Exception
    {
        byte[] script = Play.code(
            83, 67, 1, 67, 2,                   // 0: clear, add characters 1 and 2
            11, 1, 0, 0, 1, 0, 16, 0, 0,        // 5: if the lead is character 1
            5, 1,                               // 14
            14,                                 // 16: end
            66, 2, 29, 0, 0,                    // 17: character 2 leads
            93, 83, 94, 2, 0);                  // 22: save, clear, restore
        Play.play(script, r -> {
            // Character 1 leads at first, so the test sets flag 1. Character 2 then leads, with
            // sprite 2 * 14 = 28. After save, clear and restore, slots 0 and 1 hold 1 and 2, slot
            // 2 is empty (255), and the lead's sprite is back to 1 * 14 = 14.
            r.frame();
            assertEquals(1, r.script.flags[1]);
            assertEquals(28, r.playerSprite);
            Play.frames(r, 2);
            assertEquals(1, r.getMember(0));
            assertEquals(2, r.getMember(1));
            assertEquals(255, r.getMember(2));
            assertEquals(14, r.playerSprite);
            assertEquals(0, r.partySlot);
        });
    }
}
