/*
 * Makes the shadowed AudioTrack's playback head follow Robolectric's uptime clock. play() records
 * the start time, and pause keeps the frames reached so far. flush sets the count to zero and
 * restarts the clock only if it was playing. The head position adds the elapsed frames to the kept
 * count, capped at what the base shadow reports as written.
 */
package com.elreVex;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The tests' audio output plays what is written as Robolectric's clock runs (Robolectric's own counts
 * every written frame as played at once), so a video lasts its length on that clock.
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private int played;
    private long playingSince = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        played = getPlaybackHeadPosition();
        playingSince = -1;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
        playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        // Elapsed frames are milliseconds times the sample rate over 1000; at 44100 Hz, 250 ms
        // gives 11025 frames. While paused (playingSince is -1), only the kept count is used.
        long frames = played + (playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000);
        return (int) Math.min(super.getPlaybackHeadPosition(), frames);
    }
}
