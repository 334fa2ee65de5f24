package com.tt.inovanex.interfaces;

/**
 * Microphone recording events of PlayerManager.
 */
public interface MediaRecorderListener {
    void onRecordingStart();

    void onRecordingStop();

    void onRecordingError();
}
