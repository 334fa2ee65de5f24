/*
 * Drives PlayerService against the local station server and checks the local broadcasts it sends
 * back for play, pause, stop, error and recording events. Before each test, listen starts the
 * server and registers a receiver that appends each matching action name to a shared list. The
 * start helper hosts the service, sets its url and only then issues a start command. The expect
 * helper waits up to five seconds for a name and removes it from the list, so one test can wait
 * for the same event twice.
 */
package com.tt.inovanex;

import static com.tt.inovanex.AppHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds action names in arrival order and keeps duplicates; remove(Object) in expect takes out
     * only the first match, so a second broadcast of the same action stays queued for a later
     * expect.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void listen() throws Exception {
        // The server has to be running before any test asks AppHost.server for a stream url.
        AppHost.startServer();
        IntentFilter filter = new IntentFilter();
        // Only these seven actions are recorded; any other broadcast is dropped by the filter and
        // can never satisfy expect.
        for (String action : new String[]{"onStartPlaying", "onPlayerPause", "onPlayerStop", "onPlayerError",
                "onStartRecording", "onStopRecording", "onRecordingError"}) {
            filter.addAction(action);
        }
        // Each test registers a fresh receiver on the application's LocalBroadcastManager, which
        // is the channel the service's events are expected on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    private PlayerService start(String url) {
        PlayerService service = AppHost.hostPlayerService();
        // The url is set before the start command, so the command sees it; with an empty url,
        // emptyUrlStopsWithoutPlaying expects a stop and no start.
        service.setUrl(url);
        AppHost.player.startCommand(0, 1);
        return service;
    }

    private void expect(String broadcast) {
        // The condition is true only when an entry was actually removed, so each expect consumes
        // exactly one broadcast; in focusLossPausesAndFocusGainPlaysAgain the second
        // expect("onStartPlaying") needs a new broadcast after the focus gain.
        waitFor(broadcast, 5000, () -> broadcasts.remove(broadcast));
    }

    @Test
    public void startPauseAndStopArriveAsBroadcasts() {
        PlayerService service = start(AppHost.server.url("/stream"));
        expect("onStartPlaying");
        assertTrue(service.isPlayerPlaying());
        service.pausePlayer();
        expect("onPlayerPause");
        assertFalse(service.isPlayerPlaying());
        service.stopPlayer();
        expect("onPlayerStop");
    }

    @Test
    public void playerErrorArrivesAsBroadcast() {
        String url = AppHost.server.url("/stream?broken");
        // The query gives this url its own data source, so ShadowMediaPlayer throws the
        // IOException only for it and the plain /stream used by other tests still plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        PlayerService service = start(url);
        expect("onPlayerError");
        assertFalse(service.isPlayerPlaying());
    }

    @Test
    public void emptyUrlStopsWithoutPlaying() {
        PlayerService service = start("");
        expect("onPlayerStop");
        // Lets pending work run before checking that no start broadcast came and nothing is
        // playing.
        AppHost.run(200);
        assertFalse(broadcasts.contains("onStartPlaying"));
        assertFalse(service.isPlayerPlaying());
    }

    @Test
    public void focusLossPausesAndFocusGainPlaysAgain() {
        PlayerService service = start(AppHost.server.url("/stream"));
        expect("onStartPlaying");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request; calling it by hand plays
        // the part of the system changing audio focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        expect("onPlayerPause");
        assertFalse(service.isPlayerPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        expect("onStartPlaying");
        assertTrue(service.isPlayerPlaying());
        // The user's own pause outlasts a passing focus loss.
        service.pausePlayer();
        // A transient loss and a gain after a user pause must leave playback off, unlike the first
        // loss and gain, which resumed it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.run(200);
        assertFalse(service.isPlayerPlaying());
    }

    @Test
    public void packageActionsPauseplayAndStopTheStartedService() {
        PlayerService service = start(AppHost.server.url("/stream"));
        expect("onStartPlaying");
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(app);
        // Control actions are the package name plus a suffix, sent on the same
        // LocalBroadcastManager the service reports its events on.
        broadcaster.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_PAUSE"));
        expect("onPlayerPause");
        broadcaster.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_PLAY"));
        expect("onStartPlaying");
        broadcaster.sendBroadcast(new Intent(app.getPackageName() + ".ACTION_STOP"));
        expect("onPlayerStop");
        // After ACTION_STOP the service is expected to have stopped itself, not merely stopped the
        // player.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recordsTheMicrophoneToTheNamedFile() {
        PlayerService service = start(AppHost.server.url("/stream"));
        expect("onStartPlaying");
        // Recording starts while the stream is playing and writes to a file in the app's private
        // files directory.
        service.startRecording(new File(app.getFilesDir(), "mic.m4a").getPath());
        expect("onStartRecording");
        assertTrue(service.isRecorderOn());
        service.stopRecording();
        expect("onStopRecording");
        assertFalse(service.isRecorderOn());
    }
}
