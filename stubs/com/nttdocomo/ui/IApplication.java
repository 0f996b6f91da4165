/*
 * Stand-in for the handset's runtime, not the phone's own code: the application base class, with
 * only what this program calls. The launcher hands it its arguments and source URL.
 */
package com.nttdocomo.ui;

public abstract class IApplication
{
    String[] args = new String[0];
    String sourceUrl;
    boolean terminated;

    public abstract void start();

    public abstract void resume();

    public String[] getArgs()
    {
        return args;
    }

    public String getSourceURL()
    {
        return sourceUrl;
    }

    /**
     * Closes the launcher's window and ends the process. Where no launcher runs (tests), it only
     * marks the application ended.
     */
    public void terminate()
    {
        terminated = true;
        if (Launcher.window != null)
        {
            Launcher.window.dispose();
            System.exit(0);
        }
    }
}
