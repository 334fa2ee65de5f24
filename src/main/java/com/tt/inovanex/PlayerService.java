/*
 * Plays the stream whose address sits in the static url and keeps the rest of the app informed
 * through broadcasts. Clients either bind through LocalBinder and call methods directly, or start
 * the service, which begins playback at once and publishes the instance for the static broadcast
 * receiver. startPlayer requests audio focus and hands the stream to the shared PlayerManager,
 * whose callbacks become named broadcasts. The focus listener pauses a playing player on any loss
 * and restarts it on gain only from that pause, and stopPlayer gives focus back. Recording goes
 * through the same PlayerManager, so it works only after a successful startPlayer.
 */
package com.tt.inovanex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tt.inovanex.interfaces.MediaRecorderListener;
import com.tt.inovanex.interfaces.PlayerListener;
import com.tt.inovanex.utils.AppUtility;

public class PlayerService extends Service {

    public PlayerManager mPlayerManager;
    /**
     * Static, so every instance shares it. setUrl must fill it before startPlayer, because an
     * empty value makes startPlayer broadcast "onPlayerStop" and return without playing.
     */
    static String url = "";
    private final String TAG = getClass().getSimpleName();
    private final IBinder mBinder = new LocalBinder();
    private final AudioPlayerBroadcastReceiver audioPlayerReceiver = new AudioPlayerBroadcastReceiver();

    /**
     * Null until the first start. The focus listener reads it: a loss pauses only when Playing and
     * leaves LostFocus, and gain restarts playback only from LostFocus, never from a user's pause.
     */
    private State mState;
    private AudioManager mAudioManager;

    /**
     * Set in onStartCommand, cleared in onDestroy and read by AudioPlayerBroadcastReceiver.
     * Broadcasts that arrive before the service was started through startService find it null.
     */
    private static PlayerService playerService;
    private static int lastState = 0;

    enum State {
        Stopped,
        Playing,
        Paused,
        LostFocus
    }

    /**
     * Every kind of focus loss pauses, including the duckable one. Regained focus restarts only
     * what a focus loss paused, so a stopped player or one the user paused stays so.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e(TAG, "focus_gain");
                    if (mState == State.LostFocus) {
                        startPlayer();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pauseForFocusLoss();
                    Log.e(TAG, "focus_loss");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    Log.e(TAG, "focus_loss_transient_can_duck");
                    pauseForFocusLoss();

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pauseForFocusLoss();
                    Log.e(TAG, "focus_loss_transient");
                    break;
            }
        }
    };

    public PlayerService() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        PlayerService.url = url;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The monitor runs alongside this service and is stopped again in onDestroy.
        startService(new Intent(this.getApplicationContext(), TaskKillMonitorService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command, including a repeated one, goes through startPlayer before the
        // instance is published for the receiver.
        startPlayer();
        playerService = this;
        // The receiver listens once the instance is published, and only once however often the
        // service is started.
        IntentFilter filter = new IntentFilter(getAction(".ACTION_PLAY"));
        filter.addAction(getAction(".ACTION_PAUSE"));
        filter.addAction(getAction(".ACTION_STOP"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioPlayerReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioPlayerReceiver, filter);

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes any notification that a foreground start had shown. The shared
        // player and the audio focus end with the service.
        stopForeground(true);
        stopPlayer();
        playerService = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioPlayerReceiver);
        stopService(new Intent(this.getApplicationContext(), TaskKillMonitorService.class));
        super.onDestroy();
    }


    /**
     * Handles play, pause and stop actions whose names getAction builds from the package name plus
     * a suffix. Stop also ends the service. It works on the static instance, so onStartCommand
     * must have run. Any other action is ignored.
     */
    public static class AudioPlayerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(getAction(".ACTION_PLAY"))) {
                playerService.startPlayer();
            } else if (action.equals(getAction(".ACTION_PAUSE"))) {
                playerService.pausePlayer();
            } else if (action.equals(getAction(".ACTION_STOP"))) {
                playerService.stopPlayer();
                playerService.stopSelf();
            }
        }
    }

    public void startPlayer() {

        // Guard for an unset url: listeners get the same "onPlayerStop" broadcast as a real stop,
        // and neither focus nor the player is touched.
        if (PlayerService.url.equals("")) {
            AppUtility.sendBroadCastMessages(
                    PlayerService.this.getApplicationContext(),
                    "onPlayerStop");
            return;
        }

        /**
         * Request focus Audio
         */
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested for music with full gain before every start. The listener stays
        // registered until stopPlayer abandons it.
        mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);


        // The shared PlayerManager owns the actual player. The callbacks below turn its events
        // into app-wide broadcasts named after each event, which is how other components learn the
        // playback state.
        mPlayerManager = PlayerManager.getInstance();
        mPlayerManager.startPlayer(PlayerService.this.getApplicationContext(), url, new PlayerListener() {
            @Override
            public void onStartPlaying() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onStartPlaying");

                updateNotificationWhenPlayerPlaying();
            }

            @Override
            public void onPlayerPause() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onPlayerPause");

                updateNotificationWhenPlayerPaused();

            }

            @Override
            public void onPlayerStop() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onPlayerStop");


            }

            @Override
            public void onPlayerError() {
                Log.e("ExoPlayerTesting", "PlayerService -> onPlayerError");

                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onPlayerError");


            }
        });
        // Set as soon as the start is requested, before onStartPlaying confirms it.
        mState = State.Playing;

    }

    public void pausePlayer() {

        // Needs mPlayerManager, which only startPlayer with a non-empty url assigns.
        mPlayerManager.pausePlayer();

        mState = State.Paused;


    }

    private void pauseForFocusLoss() {
        if (mState == State.Playing) {
            pausePlayer();
            mState = State.LostFocus;
        }
    }

    public void resumePlayerWhenNetConnectionAvailable() {
        if (mPlayerManager != null) {
            mPlayerManager.resumePlayerWhenNetConnectionAvailable(getApplicationContext());
        }
    }

    public void stopPlayer() {
        if (mPlayerManager != null) {
            // startPlayer assigns mPlayerManager and mAudioManager together, so a non-null manager
            // means focus was requested and can be abandoned here.
            mPlayerManager.stopPlayer();
            /**
             * Release focus Audio
             */
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
            mState = State.Stopped;
        }
    }

    /**
     * Reports false until a player manager exists.
     */
    public boolean isPlayerPlaying() {
        boolean rst = false;

        if (mPlayerManager != null) {
            rst = mPlayerManager.isPlayerPlaying();
        }

        return rst;
    }

    /**
     * Requires a prior startPlayer with a non-empty url, since mPlayerManager is used directly.
     * Recorder events are broadcast the same way as playback events.
     */
    public void startRecording(String microphone) {
        mPlayerManager.startMediaRecorder(microphone, new MediaRecorderListener() {
            @Override
            public void onRecordingStart() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onStartRecording");
            }

            @Override
            public void onRecordingStop() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onStopRecording");
            }

            @Override
            public void onRecordingError() {
                AppUtility.sendBroadCastMessages(
                        PlayerService.this.getApplicationContext(),
                        "onRecordingError");
            }
        });
    }

    public void stopRecording() {
        mPlayerManager.stopMediaRecorder();
    }

    public boolean isRecorderOn() {
        return mPlayerManager.isMediaRecorderOn();
    }

    /**
     * Example: with package name p, the suffix ".ACTION_PLAY" gives "p.ACTION_PLAY". It uses the
     * application context so that the static receiver can call it without a service instance.
     */
    public static String getAction(String action) {
        return InovanexApplication.getContext().getPackageName() + action;
    }

    /**
     * Returned from onBind, so clients in the same process get the service object and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    private void updateNotificationWhenPlayerPlaying() {
    }

    private void updateNotificationWhenPlayerPaused() {
    }
}
