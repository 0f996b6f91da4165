/*
 * Stand-in for the handset's runtime, not the phone's own code: plays a sound by printing one line
 * a play, stop or volume change to standard output.
 */
package com.nttdocomo.ui;

public class AudioPresenter
{
    public static final int ATTR_VOLUME = 1;

    private MediaSound sound;

    public static AudioPresenter getAudioPresenter()
    {
        return new AudioPresenter();
    }

    public void setSound(MediaSound sound)
    {
        this.sound = sound;
    }

    public void play()
    {
        System.out.println("sound: play " + sound.url);
    }

    public void stop()
    {
        System.out.println("sound: stop " + sound.url);
    }

    public void setAttribute(int attribute, int value)
    {
        if (attribute == ATTR_VOLUME)
            System.out.println("sound: volume " + value);
    }
}
