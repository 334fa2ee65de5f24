/*
 * Shows the audio files saved in an external-storage folder, newest first, and mutes or unmutes
 * the music stream as playback in the list starts or stops. The folder name comes from a stored
 * preference. onCreate reads the folder, measures each file's length with getDuration and hands
 * the list to DroidGarAudioAdapter. The adapter reports playback through isPlaying. The isPlaying
 * field keeps the value that a later onResume passes back to that callback.
 */
package com.tt.inovanex;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.tt.inovanex.utils.DroidGarAudioAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DroidGarListAudio extends AppCompatActivity implements DroidGarAudioAdapter.OnPlayListener {

    private String TAG = this.getClass().getSimpleName();
    private AudioManager am;
    private boolean isPlaying;
    /**
     * Skips the first onResume after onCreate, so the stream is only touched on later resumes.
     */
    private boolean ignore = true;
    private DroidGarAudioAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Defaults to true when the starting intent carries no "playing" extra.
        isPlaying = getIntent().getBooleanExtra("playing", true);
        setContentView(R.layout.activity_droidgar_list_audio);
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getSupportActionBar() != null){
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ListView lv = findViewById(R.id.lv);
        // The folder path is the external storage root plus the preference value stored under the
        // key named by the radioName string resource.
        File musicFolder = new File(Environment.getExternalStorageDirectory()+"/"+prefs.getString(getString(R.string.radioName),""));
        // listFiles returns null when the folder is missing or is not a directory. The list then
        // stays empty and the adapter gets no items.
        File[] listAllAudios = musicFolder.listFiles();
        List<AudioFile> audios = new ArrayList<>();
        if(listAllAudios!=null){
            // Newest recordings first
            Arrays.sort(listAllAudios, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Comparing f2 to f1 reverses the natural order of the timestamps, so larger,
                    // newer lastModified values sort first.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
            for (File audio : listAllAudios) {
                AudioFile audioFile = new AudioFile();
                audioFile.setName(audio.getName());
                // An unreadable file still gets a list entry, but with an empty time string.
                String time = "";
                try {
                    time = getDuration(audio.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioFile.setTime(time);
                audioFile.setPath(audio.getPath());
                audios.add(audioFile);
            }
        }
        adapter = new DroidGarAudioAdapter(this,audios,this);
        lv.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads the duration in milliseconds and formats it as minutes:seconds without zero padding.
     * For example, 125000 ms gives 125000/60000 = 2 and 125000%60000/1000 = 5, so the result is
     * "2:5". If no duration is stored, Long.parseLong receives null and throws. onCreate catches
     * that.
     */
    public String getDuration(String path) throws IOException {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // The retriever is released whether or not the duration could be read.
        try {
            mediaMetadataRetriever.setDataSource(path);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = Long.parseLong(durationStr);
            return (duration / 60000) + ":" + (duration % 60000 / 1000);
        } finally {
            mediaMetadataRetriever.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume after the first, the value stored by the last isPlaying call is fed back
        // into isPlaying, repeating the mute or unmute it selects.
        if (!ignore) {
            isPlaying(isPlaying);
        }
        ignore = false;
    }

    @Override
    public void isPlaying(boolean isPlaying) {
        if(isPlaying) {
            // From API 23 the mute goes through adjustStreamVolume. Older releases use
            // setStreamMute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
        // Stores the opposite of the argument. After isPlaying(true) mutes the stream, the field
        // is false, so the next onResume unmutes it.
        this.isPlaying = !isPlaying;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                adapter.stop();
                finish();
                break;
        }
        return true;
    }
}
