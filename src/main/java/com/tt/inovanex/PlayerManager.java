/*
 * The one shared player of the app. It plays a stream with the framework's MediaPlayer, prepared
 * asynchronously and started once prepared, and records the microphone with MediaRecorder. Each
 * change is told to the listener handed in with the start.
 */
package com.tt.inovanex;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;

public class PlayerManager {

    /**
     * Created lazily on the first getInstance call, which is synchronized so two threads cannot
     * each create one.
     */
    private static PlayerManager instance;

    private MediaPlayer mediaPlayer;
    /**
     * Kept after a start so resumePlayerWhenNetConnectionAvailable can restart with the same
     * address and listener.
     */
    private PlayerListener playerListener;
    private String streamUrl;

    private MediaRecorder mediaRecorder;
    private MediaRecorderListener mediaRecorderListener;

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * A live stream is not resumed where it stopped: each start releases the previous player and
     * prepares the stream anew.
     */
    public void startPlayer(Context context, String url, PlayerListener listener) {
        // Releasing first keeps at most one MediaPlayer alive, even when start is called while one
        // plays.
        releasePlayer();
        streamUrl = url;
        playerListener = listener;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync returns before the stream is ready, so playback starts here, and
        // isPlayerPlaying stays false until then.
        player.setOnPreparedListener(mp -> {
            mp.start();
            listener.onStartPlaying();
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            releasePlayer();
            listener.onPlayerError();
            return true;
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            listener.onPlayerError();
        }
    }

    /**
     * The listener hears of the pause even when nothing was playing.
     */
    public void pausePlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (playerListener != null) {
            playerListener.onPlayerPause();
        }
    }

    public void stopPlayer() {
        if (mediaPlayer != null) {
            // stop is called only on a playing player; the player is released in any case.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            releasePlayer();
        }
        if (playerListener != null) {
            playerListener.onPlayerStop();
        }
    }

    public boolean isPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void resumePlayerWhenNetConnectionAvailable(Context context) {
        // Does nothing if no stream was ever started or if one already plays.
        if (streamUrl != null && !isPlayerPlaying()) {
            startPlayer(context, streamUrl, playerListener);
        }
    }

    public void startMediaRecorder(String fileName, MediaRecorderListener listener) {
        mediaRecorderListener = listener;
        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, output format, encoder, file, prepare, start.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            listener.onRecordingError();
            return;
        }
        // Stored only after start succeeded, so isMediaRecorderOn stays false when setup failed.
        mediaRecorder = recorder;
        listener.onRecordingStart();
    }

    public void stopMediaRecorder() {
        if (mediaRecorder == null) return;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            mediaRecorderListener.onRecordingError();
        }
        mediaRecorder.release();
        mediaRecorder = null;
        mediaRecorderListener.onRecordingStop();
    }

    public boolean isMediaRecorderOn() {
        return mediaRecorder != null;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
