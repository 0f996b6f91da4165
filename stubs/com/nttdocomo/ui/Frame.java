/*
 * Stand-in for the handset's runtime, not the phone's own code: a screen that Display shows.
 */
package com.nttdocomo.ui;

public abstract class Frame
{
    public int getWidth()
    {
        return 240;
    }

    public int getHeight()
    {
        return 240;
    }
}
