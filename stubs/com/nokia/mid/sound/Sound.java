// Stand-in for the phone's Nokia UI API (no registry serves it): there is no audio device
// here, so a Sound keeps its data and whether it is playing.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private final byte[] data;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        // Plays nothing and ignores loops; state stays playing until stop is called.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
