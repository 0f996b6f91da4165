import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;

/**
 * Starts the program from app.jam through the stand-in launcher and drives its frames from the
 * test. The test holds the runner, so the runner's own thread waits until the test has ended it.
 */
class Play
{
    private static final PrintStream STDOUT = System.out;

    interface Body
    {
        void run(ApplicationRunner r) throws Exception;
    }

    /**
     * Loads map 0 and puts script in its place (null keeps map 0), runs body, then ends the
     * application as the exit menu action does.
     */
    static void play(byte[] script, Body body) throws Exception
    {
        Launcher.launch("app.jam");
        ApplicationRunner r = MainApplication.runner;
        synchronized (r)
        {
            while (!r.mapReady)
                r.frame();
            if (script != null)
                r.script.code = script;
            try
            {
                body.run(r);
            }
            finally
            {
                System.setOut(STDOUT);
                r.exitMode = 1;
                r.changeState(4);
                r.frame();
            }
        }
    }

    /**
     * Collects what is printed, the stand-in's sounds among it, until the play ends.
     */
    static ByteArrayOutputStream listen()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    static void frames(ApplicationRunner r, int n)
    {
        for (int i = 0; i < n; i++)
            r.frame();
    }

    static void press(ApplicationRunner r, int key)
    {
        r.processEvent(Display.KEY_PRESSED_EVENT, key);
        r.frame();
    }

    /**
     * Opcode and operand bytes; a String stands for its bytes and the two zero bytes that end it.
     */
    static byte[] code(Object... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts)
        {
            if (part instanceof String)
            {
                byte[] text = ((String) part).getBytes();
                out.write(text, 0, text.length);
                out.write(0);
                out.write(0);
            }
            else
                out.write((Integer) part);
        }
        return out.toByteArray();
    }
}
