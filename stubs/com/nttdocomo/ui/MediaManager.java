/*
 * Stand-in for the handset's runtime, not the phone's own code: hands out sounds by resource URL.
 */
package com.nttdocomo.ui;

public class MediaManager
{
    public static MediaSound getSound(String url)
    {
        return new MediaSound(url);
    }
}
