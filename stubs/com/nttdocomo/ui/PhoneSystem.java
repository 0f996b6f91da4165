/*
 * Stand-in for the handset's runtime, not the phone's own code: device attributes in a small
 * table. Attribute 0 is the backlight, 1 on, and starts on.
 */
package com.nttdocomo.ui;

public class PhoneSystem
{
    private static final int[] attributes = { 1, 0, 0, 0 };

    public static int getAttribute(int id)
    {
        return attributes[id];
    }

    public static void setAttribute(int id, int value)
    {
        attributes[id] = value;
    }
}
