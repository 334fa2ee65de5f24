/*
 * Connects the home screen's controls to PlayerService and HomePresenter. onCreate finds the
 * views, registers the local broadcast receiver, requests the service binding, and only then
 * starts the presenter. Playback state comes back as local broadcasts whose action names the
 * event. The receiver hands each event to the presenter and redraws the play button and the
 * controls notification. The public show and on methods are not called here; they serve outside
 * code, such as the presenter that receives this activity. onDestroy undoes what onCreate set up.
 */
package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouritesActivity;
import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.utils.AudioRecorder;
import com.tt.inovanex.utils.NotificationUtils;

/**
 * The launcher screen: shows the station, what plays and its cover, and controls PlayerService,
 * which it binds to call and starts to play. HomePresenter drives the content.
 */
public class HomeActivity extends AppCompatActivity implements AudioRecorder.RecorderListener {

    /**
     * These are the actions put on the controls notification's play/pause and close buttons in
     * showPlaying. They are public so MyBroadcast and the tests can match the same strings.
     */
    public static final String NOTIFICATION_INTENT_PLAY_PAUSE = "com.tt.inovanex.NOTIFICATION_PLAY_PAUSE";
    public static final String NOTIFICATION_INTENT_CLOSE = "com.tt.inovanex.NOTIFICATION_CLOSE";

    private HomePresenter presenter;
    /**
     * Set only between onServiceConnected and onServiceDisconnected; the recordings click checks
     * it for null before asking whether the player plays.
     */
    private PlayerService playerService;
    private Config config;
    /**
     * The last loaded cover, reused as the notification image; it is null whenever the logo shows.
     */
    private Bitmap coverBitmap;
    /**
     * Non-null exactly while a recording runs, so the record button uses it as its on/off state.
     */
    private AudioRecorder audioRecorder;
    private RequestQueue requestQueue;

    private View root;
    private ImageView cover;
    private ImageButton playPause;
    private Button record;
    private TextView radioName;
    private TextView artist;
    private TextView song;
    private TextView liveView;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    /**
     * The player's state broadcasts, and "PLAY" and "CLOSE" that MyBroadcast relays from the
     * controls notification.
     */
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action handled here must also be added to the filter in onCreate, or it never
            // arrives.
            switch (intent.getAction()) {
                case "onStartPlaying":
                    presenter.onPlayerStartPlaying();
                    showPlaying(true);
                    break;
                case "onPlayerPause":
                    presenter.onPlayerPause();
                    showPlaying(false);
                    break;
                // Stop and error only reset the button; unlike pause, they do not redraw the
                // controls notification.
                case "onPlayerStop":
                    presenter.onPlayerStop();
                    playPause.setImageResource(R.drawable.botonplay);
                    break;
                case "onPlayerError":
                    presenter.onPlayerError();
                    playPause.setImageResource(R.drawable.botonplay);
                    break;
                case "PLAY":
                    togglePlayback();
                    break;
                case "CLOSE":
                    // Playback stops before the notification is cancelled and the screen finishes,
                    // so closing from the notification also silences the stream.
                    playerService.stopPlayer();
                    NotificationUtils.cancelControlNotification(HomeActivity.this);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        root = findViewById(R.id.home_root);
        cover = findViewById(R.id.cover);
        playPause = findViewById(R.id.play_pause);
        record = findViewById(R.id.record);
        radioName = findViewById(R.id.radio_name);
        artist = findViewById(R.id.artist);
        song = findViewById(R.id.song);
        liveView = findViewById(R.id.live_view);
        requestQueue = Volley.newRequestQueue(this);

        playPause.setOnClickListener(v -> togglePlayback());
        // The first click creates a recorder and starts it; the second stops it and drops the
        // reference, so the next click builds a fresh recorder.
        record.setOnClickListener(v -> {
            if (audioRecorder == null) {
                audioRecorder = new AudioRecorder(this, this, record);
                audioRecorder.startRecord();
            } else {
                audioRecorder.stopRecord();
                audioRecorder = null;
            }
        });
        // The recordings screen is told whether the stream plays right now; it gets false while
        // the service is not yet bound.
        findViewById(R.id.recordings).setOnClickListener(v -> startActivity(new Intent(this, DroidGarListAudio.class)
                .putExtra("playing", playerService != null && playerService.isPlayerPlaying())));
        findViewById(R.id.favourite).setOnClickListener(v -> {
            // Nothing is saved until a song is known; a Favourite stores only the artist and song
            // text.
            Song latest = presenter.getLatestSong();
            if (latest == null) return;
            new Favourite(latest.artist, latest.song).save();
            Toast.makeText(this, getString(R.string.favourite_saved), Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.favourites).setOnClickListener(v -> startActivity(new Intent(this, FavouritesActivity.class)));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"onStartPlaying", "onPlayerPause", "onPlayerStop", "onPlayerError", "PLAY", "CLOSE"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
        // BIND_AUTO_CREATE creates the service for this binding; startRadioPlayer also starts it
        // as a started service.
        bindService(new Intent(this, PlayerService.class), playerConnection, BIND_AUTO_CREATE);

        // The presenter is created last, after the views, receiver and binding request exist, so
        // its first callbacks find the screen ready.
        presenter = new HomePresenter(this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate in turn: presenter, receiver, binding, then the image queue, so no late
        // callback reaches a destroyed screen.
        presenter.stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        unbindService(playerConnection);
        requestQueue.stop();
        super.onDestroy();
    }

    public void onGetConfigReady(Config config) {
        // Kept for onImageUrlFound, which reads showImg and so needs this call to have happened
        // first.
        this.config = config;
        showRadioName(config.name);
        // The stream address goes into a static field of PlayerService, so it is shared with the
        // service without an intent extra.
        PlayerService.url = config.streamUrl;
        showLink(R.id.twitter, config.twitter);
        showLink(R.id.facebook, config.facebook);
        showLink(R.id.instagram, config.instagram);
        showLink(R.id.google_plus, config.google_plus);
        showLink(R.id.web, config.web);
    }

    private void showLink(int buttonId, String url) {
        View button = findViewById(buttonId);
        // A null or empty address hides the button; its click listener is set either way.
        button.setVisibility(url == null || url.isEmpty() ? View.GONE : View.VISIBLE);
        button.setOnClickListener(v -> startActivity(new Intent(this, MyWebView.class).putExtra("url", url)));
    }

    public void startRadioPlayer() {
        // Started in addition to the binding from onCreate, so the service is not tied only to
        // this screen's binding.
        startService(new Intent(this, PlayerService.class));
    }

    private void togglePlayback() {
        // Only the service is called here; the button and the notification change later, when the
        // resulting broadcast arrives.
        if (playerService.isPlayerPlaying()) {
            playerService.pausePlayer();
        } else {
            playerService.startPlayer();
        }
    }

    private void showPlaying(boolean playing) {
        playPause.setImageResource(playing ? R.drawable.iconopausa : R.drawable.botonplay);
        // Without a cover, the logo is decoded from resources on each call. The notification's
        // text is read back from the two labels, so it shows whatever they display.
        Bitmap image = coverBitmap != null ? coverBitmap : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_logo);
        NotificationUtils.showControlsNotification(this, image, radioName.getText().toString(), song.getText().toString(),
                playing, NOTIFICATION_INTENT_PLAY_PAUSE, NOTIFICATION_INTENT_CLOSE);
    }

    public void showArtist(String text) {
        artist.setText(text);
    }

    public void showSong(String text) {
        song.setText(text);
    }

    public void showRadioName(String name) {
        radioName.setText(name);
    }

    /**
     * Shown in place of artist and song when the stream's metadata can't be read.
     */
    public void showDefaultLiveStreaming24hs() {
        artist.setVisibility(View.GONE);
        song.setVisibility(View.GONE);
        liveView.setVisibility(View.VISIBLE);
    }

    public void hideErrorView() {
        artist.setVisibility(View.VISIBLE);
        song.setVisibility(View.VISIBLE);
        liveView.setVisibility(View.GONE);
    }

    /**
     * Loads the cover and its blur as the background; null (no cover found) shows the logo.
     */
    public void onImageUrlFound(String url) {
        // Example: with showImg false, even a found cover URL shows the logo.
        if (url == null || !config.showImg) {
            showLogo();
            return;
        }
        // A max width and height of 0 make Volley decode the image without scaling; a failed
        // request also falls back to the logo.
        requestQueue.add(new ImageRequest(url, bitmap -> {
            coverBitmap = bitmap;
            cover.setImageBitmap(bitmap);
            root.setBackground(new BitmapDrawable(getResources(), BlurBuilder.blur(this, bitmap)));
        }, 0, 0, null, error -> showLogo()));
    }

    private void showLogo() {
        // Cleared so the next notification uses the logo instead of an old cover; the background
        // keeps whatever blur it had.
        coverBitmap = null;
        cover.setImageResource(R.mipmap.ic_logo);
    }

    @Override
    public void onStartRecord(TextView textView) {
        textView.setText("Grabando...");
    }

    /**
     * Integer division rounds down: 5000 bytes shows as "Grabando 4 KB".
     */
    @Override
    public void onProgressRecord(int progress) {
        // The recorder reports the bytes saved.
        record.setText("Grabando " + progress / 1024 + " KB");
    }

    @Override
    public void onFinishRecord(TextView textView, String fileName) {
        // The saved file's name replaces the progress text; the test reads it back from the record
        // button.
        textView.setText(fileName);
    }
}
