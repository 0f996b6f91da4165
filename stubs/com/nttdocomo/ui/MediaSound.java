/*
 * Stand-in for the handset's runtime, not the phone's own code: a sound known by its URL. There is
 * no sound data; presenters print what would sound.
 */
package com.nttdocomo.ui;

public class MediaSound
{
    final String url;

    MediaSound(String url)
    {
        this.url = url;
    }

    /**
     * Would load the sound's data; there is none to load.
     */
    public void use()
    {
    }
}
