/*
 * Stand-in for the handset's runtime, not the phone's own code: the current screen and the key
 * codes.
 */
package com.nttdocomo.ui;

public class Display
{
    public static final int KEY_PRESSED_EVENT = 0;

    public static final int KEY_0 = 0;
    public static final int KEY_1 = 1;
    public static final int KEY_2 = 2;
    public static final int KEY_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;
    public static final int KEY_6 = 6;
    public static final int KEY_7 = 7;
    public static final int KEY_8 = 8;
    public static final int KEY_9 = 9;
    public static final int KEY_LEFT = 16;
    public static final int KEY_UP = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_DOWN = 19;
    public static final int KEY_SELECT = 20;

    static Frame current;

    public static void setCurrent(Frame frame)
    {
        current = frame;
    }
}
