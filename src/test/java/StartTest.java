/*
 * Checks how the application starts and resumes. With no script, the runner opens the text window,
 * shows "Hello." and closes it on SELECT. Launching through a descriptor whose argument list is
 * too short or not numeric fails inside start(). A resume() call made before any runner exists
 * leaves the music to be restarted by a later resume, once the runner is going.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;
import com.nttdocomo.ui.PhoneSystem;

/**
 * Jobs 1 and 2: start and resume.
 */
public class StartTest
{
    @Test
    public void startShowsMapZerosLineAndTheConfirmKeyClosesIt() throws Exception
    {
        Play.play(null, r -> {
            assertEquals("app", MainApplication.appId);
            assertEquals(30, MainApplication.timeout);
            // Six frames are enough for the window to finish opening, with windowFrame counting up
            // to 5; six more reveal the line.
            Play.frames(r, 6);
            assertTrue(r.windowOpen);
            assertEquals(5, r.windowFrame);
            Play.frames(r, 6);
            assertEquals("Hello.", r.script.textLines[0].trim());
            Play.press(r, Display.KEY_SELECT);
            Play.frames(r, 5);
            assertFalse(r.windowOpen);
            Play.frames(r, 1);
            assertFalse(r.script.isRunning());
        });
    }

    /**
     * Launcher.launch reads the temporary descriptor, splits AppParam on runs of spaces into
     * getArgs() and calls start(), so any exception start() throws reaches the caller and the
     * test's expected clause.
     */
    private static void launch(String param) throws Exception
    {
        File jam = File.createTempFile("app", ".jam");
        jam.deleteOnExit();
        FileWriter out = new FileWriter(jam);
        out.write("AppClass = MainApplication\nAppParam = " + param + "\n");
        out.close();
        Launcher.launch(jam.getPath());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void sevenArgumentsFail() throws Exception
    {
        // Seven values, one fewer than the eight the next test passes, make start() read past the
        // end of its argument array.
        launch("app 1 2 http://localhost/ 30 true false");
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericSecondArgumentFails() throws Exception
    {
        // Eight values, but "one" in the second place cannot be parsed as a number.
        launch("app one 2 http://localhost/ 30 true false 0");
    }

    @Test
    public void resumeRestartsTheMusicOnceTheRunnerHasStarted() throws Exception
    {
        // Clearing runner and resumed makes the resume() below run while no runner exists.
        MainApplication.runner = null;
        MainApplication.resumed = false;
        new MainApplication().resume();

        Play.play(Play.code(89, 1, 2, 0), r -> {
            // Blocks the runner's thread until resumed is true, then advances a frame so the later
            // resume meets a running runner.
            while (!MainApplication.resumed)
                Thread.sleep(1);
            r.frame();
            // Captures what the sound presenter prints from here on, which is one line per volume
            // change or play.
            ByteArrayOutputStream out = Play.listen();
            ApplicationRunner.owner.resume();
            // Carriage returns are removed so the check also holds where println ends lines with
            // CRLF.
            assertEquals("sound: volume 64\nsound: play resource:///bgm1.mld\n",
                out.toString().replace("\r", ""));
            // Attribute 0, the backlight in PhoneSystem, must still read 1 after the resume.
            assertEquals(1, PhoneSystem.getAttribute(0));
        });
    }
}
