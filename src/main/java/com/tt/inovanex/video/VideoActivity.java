package com.tt.inovanex.video;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.tt.inovanex.R;

public class VideoActivity extends Activity {

    private static final String TAG = "VideoActivity";

    // Extra name for the URL passed as parameter
    public static final String URL_VIDEO = "url_video";

    // Handler to set a delay
    private Handler handler;

    // The video URL
    private String urlVideo;

    // The VideoView from XML
    private VideoView videoView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initialize the handler
        handler = new Handler();

        // Get video URL from parameters
        urlVideo = getIntent().getExtras().getString(URL_VIDEO, "");

        // Get VideoView from resource
        videoView = findViewById(R.id.video);

        // Setup the close button
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish(); // Finish activity
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback starts in onResume, so the video restarts from the beginning each time the
        // activity comes back to the front.
        playVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopPlayback releases the player rather than pausing it, which is why onResume must set
        // the path again.
        pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseVideo();
    }

    /**
     * Plays the video from the URL
     */
    private void playVideo() {

        try {

            Log.e(TAG, "Loading...");

            // A translucent window format is set before the path is loaded so the video surface
            // displays over the layout.
            getWindow().setFormat(PixelFormat.TRANSLUCENT);

            videoView.setVideoPath(urlVideo);
            videoView.requestFocus();
            videoView.setVisibility(View.VISIBLE);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                    Log.e(TAG, "Error");
                    // Returning false lets VideoView run its default handling, which shows the
                    // error dialog and calls the completion listener.
                    return false;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    videoView.start();

                    // The loading view stays visible for 500 ms after start to cover the moment
                    // before the first frames appear.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            findViewById(R.id.loading_view).setVisibility(View.GONE);
                        }
                    }, 500);

                }
            });

        } catch (final Exception e) {
            Log.e(TAG, "Error playing video");
            e.printStackTrace();
            // Closes the screen when setup throws, because a video view that never loaded has
            // nothing to show.
            finish();
        }
    }

    /**
     * Stops the last played video
     */
    private void pauseVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
