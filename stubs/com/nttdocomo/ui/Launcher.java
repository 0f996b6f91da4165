/*
 * Stand-in for the handset, not the phone's own code: reads the application descriptor (app.jam),
 * starts the application it names with its launch arguments, and shows the current screen in a
 * 240 x 240 window. Keys: arrows, Enter (SELECT) and the digits. Iconifying the window and
 * restoring it suspends and resumes the application.
 */
package com.nttdocomo.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Launcher
{
    static JFrame window;

    private static IApplication application;

    public static void main(String[] args) throws Exception
    {
        JPanel screen = new JPanel()
        {
            protected void paintComponent(java.awt.Graphics g)
            {
                if (Display.current instanceof Canvas)
                    g.drawImage(((Canvas) Display.current).image, 0, 0, null);
            }
        };
        screen.setPreferredSize(new java.awt.Dimension(240, 240));
        screen.setFocusable(true);
        screen.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                int key = -1;
                if (e.getKeyCode() == KeyEvent.VK_LEFT)
                    key = Display.KEY_LEFT;
                else if (e.getKeyCode() == KeyEvent.VK_UP)
                    key = Display.KEY_UP;
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                    key = Display.KEY_RIGHT;
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    key = Display.KEY_DOWN;
                else if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    key = Display.KEY_SELECT;
                else if (e.getKeyChar() >= '0' && e.getKeyChar() <= '9')
                    key = Display.KEY_0 + e.getKeyChar() - '0';
                if (key >= 0 && Display.current != null)
                    ((Canvas) Display.current).processEvent(Display.KEY_PRESSED_EVENT, key);
            }
        });
        window = new JFrame("Program");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.addWindowListener(new WindowAdapter()
        {
            public void windowDeiconified(WindowEvent e)
            {
                application.resume();
            }
        });
        window.add(screen);
        window.pack();
        window.setResizable(false);
        window.setVisible(true);
        screen.requestFocusInWindow();
        application = launch(args.length > 0 ? args[0] : "app.jam");
    }

    /**
     * Reads AppClass and AppParam (the launch arguments, separated by spaces) from the descriptor,
     * creates the application, hands it its arguments and source URL, and calls start().
     */
    public static IApplication launch(String descriptor) throws Exception
    {
        String appClass = null;
        String appParam = "";
        BufferedReader in = new BufferedReader(new FileReader(descriptor));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            int equals = line.indexOf('=');
            if (equals < 0)
                continue;
            String key = line.substring(0, equals).trim();
            if (key.equals("AppClass"))
                appClass = line.substring(equals + 1).trim();
            else if (key.equals("AppParam"))
                appParam = line.substring(equals + 1).trim();
        }
        in.close();
        IApplication app = (IApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        app.args = appParam.split(" +");
        app.sourceUrl = new File(descriptor).getAbsoluteFile().getParentFile().toURI().toString();
        app.start();
        return app;
    }
}
