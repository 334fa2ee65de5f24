/*
 * PlayerManager calls onStartPlaying only after the stream is prepared and started.
 */
package com.tt.inovanex.interfaces;

/**
 * Playback events of PlayerManager.
 */
public interface PlayerListener {
    void onStartPlaying();

    void onPlayerPause();

    void onPlayerStop();

    void onPlayerError();
}
