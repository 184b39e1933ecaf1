/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It hands the WAV bytes on to
 * the host's javax.microedition.media player, a new one for each play since the host's player
 * closes itself when it stops. Where the host has no audio line the Sound stays silent, while its
 * state still follows play, stop and release.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound
{
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private Player player;
    private int gain = 255;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int format)
    {
        this.data = data;
    }

    /** Gain 0..255, handed on to the player's volume as a level 0..100. */
    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loops)
    {
        if (state == SOUND_UNINITIALIZED)
            return;
        stop();
        state = SOUND_PLAYING;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
                volume.setLevel(Math.min(255, Math.max(0, gain)) * 100 / 255);
            player.start();
        }
        catch (Exception noAudioLine)
        {
            player = null;
        }
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
            state = SOUND_STOPPED;
        if (player == null)
            return;
        try
        {
            player.stop();
            player.close();
        }
        catch (Exception e) { }
        player = null;
    }

    public void release()
    {
        stop();
        state = SOUND_UNINITIALIZED;
    }

    public int getState()
    {
        return state;
    }
}
